// Stand-in for the QQ SDK's UiError (sign-in service not here).
package com.tencent.tauth;

/** A failed QQ request; callers read nothing from it. */
public class UiError {
}

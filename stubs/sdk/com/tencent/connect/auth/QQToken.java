// Stand-in for the QQ SDK's QQToken (sign-in service not here).
package com.tencent.connect.auth;

/** The QQ session's token, handed from Tencent to UserInfo. */
public class QQToken {
}

// Stand-in for the WeChat SDK's BaseReq (sign-in/share service not here).
package com.tencent.mm.sdk.modelbase;

/** A request to WeChat. */
public abstract class BaseReq {
}

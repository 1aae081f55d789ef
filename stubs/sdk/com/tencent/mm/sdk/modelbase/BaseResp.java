// Stand-in for the WeChat SDK's BaseResp (sign-in/share service not here).
package com.tencent.mm.sdk.modelbase;

/** A response from WeChat, with its error code. */
public abstract class BaseResp {
	public int errCode;

	public interface ErrCode {
		int ERR_OK = 0;
	}
}

// Stand-in for the WeChat SDK's SendMessageToWX (share service not here).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** WeChat share; only its response type is used. */
public final class SendMessageToWX {

	public static class Resp extends BaseResp {
	}
}

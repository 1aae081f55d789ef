// Stand-in for the WeChat SDK's PayReq (payment service not here).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** A WeChat payment request. */
public class PayReq extends BaseReq {
	public String appId;
}

/*
 * Starts a WeChat login. The constructor saves the app id and secret to preferences for
 * WXEntryActivity and registers the app. toLogin saves a random state under "WX_STATE" and sends a
 * snsapi_userinfo request; the reply is accepted only if its state matches.
 */
package com.ralbevia.thirdlogin;

import android.app.Activity;

import java.security.SecureRandom;

import com.ralbevia.main.SharePreferences;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXLogin {

	Activity activity;
	private String openid;
	private String WX_STATE = "";
	private IWXAPI mIWXAPI;

	private SharePreferences isPreferences;

	public WXLogin(Activity activity, String APP_ID, String APP_SECRET) {
		this.activity = activity;
		isPreferences = new SharePreferences(activity);
		isPreferences.updateSp("WXAPP_ID", APP_ID);
		isPreferences.updateSp("WXAPP_SECRET", APP_SECRET);
		if (mIWXAPI == null) {
			mIWXAPI = WXAPIFactory.createWXAPI(activity, null);
		}
		mIWXAPI.registerApp(APP_ID);
	}

	public void toLogin() {

		openid = "";
		// Long.toHexString treats the value as unsigned, so 255 gives "ff" and any negative value
		// gives 16 hex digits.
		WX_STATE = Long.toHexString(new SecureRandom().nextLong());
		isPreferences.updateSp("WX_STATE", WX_STATE);

		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = WX_STATE;

		mIWXAPI.sendReq(req);
	}

}

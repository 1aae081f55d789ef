/*
 * Builds a WeChat web-page message and sends it either to moments or to a single chat.
 */
package com.calvobex.wgt.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.calvobex.main.R;
import com.ralbevia.main.SharePreferences;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Shares a web page link to WeChat moments or a WeChat friend; toasts when WeChat does not take it.
 */
public class WechatShare {
	private final Context context;
	private final IWXAPI api;

	public WechatShare(Context context) {
		this.context = context;
		// The WeChat app id is read from the library preferences store, with an empty default when
		// none is saved.
		String appId = new SharePreferences(context).getSp().getString("WXAPP_ID", "");
		api = WXAPIFactory.createWXAPI(context, appId);
		api.registerApp(appId);
	}

	public void shareToWXQ(String title, String url, Bitmap thumb) {
		// The timeline scene posts to moments.
		share(title, url, thumb, SendMessageToWX.Req.WXSceneTimeline);
	}

	public void shareToWXF(String title, String url, Bitmap thumb) {
		// The session scene sends to a single chat.
		share(title, url, thumb, SendMessageToWX.Req.WXSceneSession);
	}

	private void share(String title, String url, Bitmap thumb, int scene) {
		WXWebpageObject page = new WXWebpageObject();
		page.webpageUrl = url;
		WXMediaMessage message = new WXMediaMessage(page);
		message.title = title;
		// The thumbnail is always scaled to 100 by 100 pixels before it is attached.
		message.setThumbImage(Bitmap.createScaledBitmap(thumb, 100, 100, true));
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = message;
		req.scene = scene;
		// A false result from sendReq only shows a toast, and nothing is retried.
		if (!api.sendReq(req))
			Toast.makeText(context, R.string.err_share_fail, Toast.LENGTH_SHORT).show();
	}
}

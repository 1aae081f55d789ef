/*
 * Handles WeChat SDK callbacks for both login and share results. onCreate and onNewIntent pass the
 * incoming intent to an API built with the app id stored in preferences, and the SDK then calls
 * onResp. A login response whose state matches the stored WX_STATE starts AccessTokenTask, which
 * trades the code for access_token and openId. Its onPostExecute then starts UserinfoTask, which
 * saves nickname, openid, sex and avatar URL to preferences and closes the activity. The two tasks
 * pass data through the activity fields code, access_token, openId and nickname. A share response
 * shows a toast on success and finishes.
 */
package com.ralbevia.main.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.ralbevia.main.Function;
import com.ralbevia.main.R;
import com.ralbevia.main.SharePreferences;
import com.ralbevia.net.HttpUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;
	private SharePreferences isPreferences;
	private AccessTokenTask iAccessTokenTask;
	private UserinfoTask iUserinfoTask;
	private String access_token;
	private String openId, nickname;

	private String code;
	/**
	 * Set to 1 when a matching login response arrives and to 2 once a share response is handled;
	 * if it is still 0 at the end of onResp, the activity closes at once.
	 */
	private int dotype = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isPreferences = new SharePreferences(this);
		// The app id is the one WXLogin saved under "WXAPP_ID"; the lookup returns an empty string
		// if nothing was saved.
		api = WXAPIFactory.createWXAPI(this,
				isPreferences.getSp().getString("WXAPP_ID", ""));
		api.handleIntent(getIntent(), this);
		
		Log.i("", "tag sss 0 000 =000  ");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return the new intent rather
		// than the launch intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		Log.i("", "tag sss 0 000 =  ");
		try {
			// The cast throws for any response that is not a SendAuth.Resp, and the empty catch
			// means share responses simply skip this block.
			if (isPreferences.getSp().getString("WX_STATE", "")
					.equals(((SendAuth.Resp) resp).state)) {// 判断回调的授权请求是否是app发出去的
				dotype = 1;
				code = ((SendAuth.Resp) resp).code;
				Log.i("", "tag sss 0 000 code received");
				// Because the task clears this field in onPostExecute, this guard lets only one
				// token request run at a time.
				if (iAccessTokenTask == null) {
					iAccessTokenTask = new AccessTokenTask();
					iAccessTokenTask.execute();
				}
			}
		} catch (Exception e) {

		}

		try {
			// This cast fails for anything other than a SendMessageToWX.Resp, so a login response
			// skips the toast, dotype = 2 and finish, and stays open while its tasks run.
			switch (((SendMessageToWX.Resp) resp).errCode) {
			case BaseResp.ErrCode.ERR_OK:
				Function.toastMsg(this,
						getString(R.string.cu_wx_share_sus));
				break;
			default:
				break;
			}
			// This runs whatever the errCode was, so a cancelled or failed share also finishes the
			// activity.
			dotype = 2;
			finish();
		} catch (Exception e) {

		}

		if (dotype == 0) {
			finish();
		}
	}

	private class AccessTokenTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(WXEntryActivity.this);
		String url;
		String errorString;
		JSONObject jobj = null;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.cu_data_getting));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			// The URL is built on the UI thread from the code captured in onResp, before
			// doInBackground runs.
			url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
					+ isPreferences.getSp().getString("WXAPP_ID", "")
					+ "&secret="
					+ isPreferences.getSp().getString("WXAPP_SECRET", "")
					+ "&code=" + code + "&grant_type=authorization_code";
		}

		@Override
		protected String doInBackground(String... params) {
			String requery = HttpUtil.queryStringForGet(url);
			Log.i("", "tag sss 0 000 = 1 ");
			// A reply equal to "601" is treated as an error and is not parsed.
			if (requery.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);
					// A successful reply has no errmsg field, so getString throws and control
					// passes to the catch, which reads the token fields. If a field is missing
					// there, the value is left as it was and errorString stays null.
					errorString = jobj.getString("errmsg");
				} catch (Exception e) {
					errorString = null;

					try {
						jobj = new JSONObject(requery);
						access_token = jobj.getString("access_token");
						openId = jobj.getString("openid");

					} catch (Exception e1) {
					}

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Clearing the field lets a later login response start a new token task.
			iAccessTokenTask = null;
			try {
				if (pd.isShowing())
					pd.dismiss();
				// The user info request depends on the access_token and openId that doInBackground
				// has just set.
				if (errorString == null) {
					if (iUserinfoTask == null) {
						iUserinfoTask = new UserinfoTask();
						iUserinfoTask.execute();
					}
				} else {
					errorString = null;
					finish();
				}
			} catch (Exception e) {
			}
		}

	}

	private class UserinfoTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(WXEntryActivity.this);
		String url;
		String errorString;
		JSONObject jobj = null;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.cu_data_getting));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			url = "https://api.weixin.qq.com/sns/userinfo?access_token="
					+ access_token + "&openid=" + openId;
		}

		/**
		 * These values are kept on the task only until onPostExecute writes them to preferences.
		 */
		String sex, headimgurl;

		@Override
		protected String doInBackground(String... params) {
			String requery = HttpUtil.queryStringForGet(url);
			Log.i("", "tag sss 0 000 =  " + requery);
			if (requery.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);
					errorString = jobj.getString("errmsg");
				} catch (Exception e) {
					errorString = null;

					try {
						jobj = new JSONObject(requery);
						nickname = jobj.getString("nickname");
						sex = jobj.getString("sex");
						headimgurl = jobj.getString("headimgurl");

					} catch (Exception e1) {
					}

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iUserinfoTask = null;
			try {
				if (pd.isShowing())
					pd.dismiss();
				if (errorString == null) {
					// Concatenating with "" turns a null value into the text "null", so a reply
					// with no nickname field stores "null".
					isPreferences.updateSp("wx_nickname", "" + nickname);
					isPreferences.updateSp("wx_openid", "" + openId);
					isPreferences.updateSp("wx_sex", "" + sex);
					isPreferences.updateSp("wx_logo", "" + headimgurl);
					finish();
				} else {
					errorString = null;
					finish();
				}
			} catch (Exception e) {
			}
		}

	}
}

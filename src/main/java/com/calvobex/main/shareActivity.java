/*
 * Shows a share screen whose body is HTML fetched from the server's "get_tjshare" endpoint, with
 * buttons that send the share title and link to one of two WeChat targets or to an SMS composer.
 * onCreate configures the WebView, then getShare starts a GetShareTask when a network is present
 * and no task is running. The task shows a progress dialog, sends the member id and token, and in
 * the background parses the reply's "data" object into the title, link, share code and HTML
 * content. onPostExecute closes the dialog and then either loads the content or shows an error
 * toast. The share buttons read share_title and share_url, which are null until the task has set
 * them.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.share.WechatShare;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class shareActivity extends Activity implements OnClickListener {
	private WebView mWebView;
	private TextView tv_share_wxgf, tv_share_wxp, tv_share_mail, tv_back,
			tv_title, tv_tjcode;
	private GetShareTask iGetShareTask;
	private WechatShare mWechatShare;
	private SharePreferences isPreferences;
	/**
	 * Written on the background thread and read by the click handlers; before a successful load
	 * both are null, and string concatenation then yields the text "null".
	 */
	private String share_title,share_url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		isPreferences = new SharePreferences(this);
		tv_back = (TextView) (findViewById(R.id.tv_back));
		tv_title = (TextView) (findViewById(R.id.tv_title));
		tv_title.setText(getString(R.string.tv_share));
		tv_back.setOnClickListener(this);
		tv_share_wxgf = (TextView) (findViewById(R.id.tv_share_wxgf));
		tv_share_wxgf.setOnClickListener(this);
		tv_share_wxp = (TextView) (findViewById(R.id.tv_share_wxp));
		tv_share_wxp.setOnClickListener(this);
		tv_share_mail = (TextView) (findViewById(R.id.tv_share_mail));
		tv_share_mail.setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.web_context);
		initWeb();
		getShare();	
	}
	/**
	 * Turns on JavaScript and turns off caching, so the content is fetched fresh each time; before
	 * KITKAT images are held back until the page has finished loading.
	 */
	private void initWeb() {
		WebSettings ws = mWebView.getSettings();
		ws.setBlockNetworkImage(false);
		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccess(true);
		ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);
		ws.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		ws.setDefaultTextEncodingName("utf-8");
		ws.setAppCacheEnabled(false);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 旧版本先不加载图片，页面加载完成后再开启
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			ws.setLoadsImagesAutomatically(true);
		}else{
			    ws.setLoadsImagesAutomatically(false);
		}
		mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
		mWebView.setAnimationCacheEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebViewClient(new WebViewClientDemo());
		mWebView.setWebChromeClient(new WebViewChromeClientDemo());			
	}
	private void getShare() {
		// With no network only a toast is shown; if a task is already running nothing happens.
		// Nothing in this class retries later.
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		} else if (iGetShareTask == null) {
			iGetShareTask = new GetShareTask();
			iGetShareTask.execute();
		}
	}
	private class GetShareTask extends AsyncTask<String, Void, String> {
		String errorString, qr_content, share_code;
		List<NameValuePair> paramsList;
		/**
		 * Each task has its own dialog; it can be cancelled, but that only closes the dialog and
		 * the request keeps running.
		 */
		final ProgressDialog pd = new ProgressDialog(shareActivity.this);
		JSONObject jobj = null;
		String qr_map = "";
		int errcode = 0;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences
					.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences
					.getSp().getString("mtoken", "")));
		}

		@Override
		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost("get_tjshare",
					paramsList);
			Log.i("", "tag sss123=" + requery);
			if ("601".equals(requery)) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);
					// A state of 0 is handled as in the order list: the code is kept for toastMsg,
					// and "err" is replaced with a localized message for five known codes.
					if (jobj.getInt("state") == 0) {
						errcode = jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code") == 201) {
							errorString = getString(R.string.err_201);
						}
						if (jobj.getInt("code") == 130) {
							errorString = getString(R.string.err_130);
						}
						if (jobj.getInt("code") == 102) {
							errorString = getString(R.string.err_102);
						}
						if (jobj.getInt("code") == 350) {
							errorString = getString(R.string.err_350);
						}
						if (jobj.getInt("code") == 250) {
							errorString = getString(R.string.err_250);
						}
					}
					// The "data" value is read as a string and parsed again as an object. replace
					// removes every "null" substring, so a JSON null, which getString returns as
					// "null", becomes "".
					jobj = new JSONObject(jobj.getString("data"));
					share_title = jobj.getString("title").replace("null", "");
					share_code = jobj.getString("share_code").replace("null",
							"");
					share_url = jobj.getString("share_url").replace("null", "");
					qr_content = jobj.getString("content").replace("null", "");
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Clearing the field lets getShare start a task again.
			iGetShareTask = null;
			try {
				if (pd.isShowing())
					pd.dismiss();
				if (errorString == null) {
					// When parsing failed inside the empty catch, qr_content stays null, so
					// nothing is loaded and no message is shown.
					if (qr_content != null)
						mWebView.loadDataWithBaseURL(null, "<html><body>"
								+ qr_content + "</body></html>", "text/html",
								"UTF-8", null);
				} else {
					comFunction.toastMsg(errorString, shareActivity.this,
							errcode);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		// The wxgf button passes 1, which calls shareToWXF; wxp passes 0, which calls shareToWXQ.
		// Any other flag does nothing.
		case R.id.tv_share_wxgf:
			shareWeixin(1);
			break;
		case R.id.tv_share_wxp:
			shareWeixin(0);
			break;
		case R.id.tv_share_mail:
			doSendSMSTo(share_title + "   " + share_url);
			break;		
		}
	}

	private void shareWeixin(int flag) {
		if (flag == 0) {
			// Creates a new WechatShare on each tap and decodes the launcher icon as the
			// thumbnail.
			mWechatShare = new WechatShare(this);
			mWechatShare.shareToWXQ(share_title, share_url,
					BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
		} else if (flag == 1) {
			mWechatShare = new WechatShare(this);
			mWechatShare.shareToWXF(share_title, share_url,
					BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
		}
	}
	public void doSendSMSTo(String msg) {
		// "smsto:" with no number opens an SMS composer with no recipient, and "sms_body" fills in
		// the message text.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", msg);
		startActivity(intent);
	}
	private class WebViewClientDemo extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from following any link tapped in the content, so
			// the fetched page stays on screen.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Turns images back on once the page is done, which matches the deferred setting
			// initWeb uses before KITKAT.
			if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
				mWebView.getSettings().setLoadsImagesAutomatically(true);
			}
			super.onPageFinished(view, url);
		}
	}

	/**
	 * Progress and title updates are ignored, and JavaScript alert, confirm and prompt fall back
	 * to the default WebChromeClient handling.
	 */
	private class WebViewChromeClientDemo extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, final JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
		}
	}
}

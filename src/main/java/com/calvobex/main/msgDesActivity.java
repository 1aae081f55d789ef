/*
 * Shows one system message. The title from the launching intent appears at once, and a background
 * POST carrying the stored member id and token fetches the title, time and text, which replace the
 * views on success. Network availability is checked only in onCreate; with no link a toast appears
 * and no request is made. GetDesTask sets its result fields off the UI thread and applies them in
 * onPostExecute.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * One system message (extras n_id, n_title), its text fetched by message_des.
 */
public class msgDesActivity extends Activity implements View.OnClickListener {

	private TextView tv_v_d_title, tv_naddtime, tv_v_d_content;
	private String n_id;
	private SharePreferences isPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgdes);
		isPreferences = new SharePreferences(this);
		// getExtras() must be non-null and carry n_id; the value is read once and sent unchanged.
		n_id = getIntent().getExtras().getString("n_id");

		findViewById(R.id.tv_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.tv_msg_des));
		tv_v_d_title = (TextView) findViewById(R.id.tv_v_d_title);
		// The passed-in title shows while loading; a successful reply overwrites it with the
		// server's n_title.
		tv_v_d_title.setText(getIntent().getExtras().getString("n_title"));
		tv_naddtime = (TextView) findViewById(R.id.tv_naddtime);
		tv_v_d_content = (TextView) findViewById(R.id.tv_v_d_content);

		// Nothing retries later, so without a link the screen keeps only the intent's title.
		if (!comFunction.isWiFi_3G(this))
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		else
			new GetDesTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
		}
	}

	private class GetDesTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(msgDesActivity.this);
		List<NameValuePair> paramsList;
		String errorString, title, time, content;
		int errcode = 0;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			// The member id and token saved by loggedIn authenticate this request.
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("n_id", n_id));
		}

		@Override
		protected String doInBackground(String... params) {
			String result = httpUtil.queryStringForPost("message_des", paramsList);
			// "601" is not parsed; it is shown as the toast text.
			if (result.equals("601"))
				errorString = "601";
			else {
				try {
					JSONObject jobj = new JSONObject(result);
					// On state 0, codes 130 and 202 map to their string resources and any other
					// code shows "err"; errcode also goes to toastMsg.
					if (jobj.getInt("state") == 0) {
						errcode = jobj.getInt("code");
						errorString = "err";
						if (errcode == 130)
							errorString = getString(R.string.err_130);
						if (errcode == 202)
							errorString = getString(R.string.err_202);
					} else {
						// A missing key in data throws, and the whole reply becomes the generic
						// "err" with the views left as they were.
						JSONObject data = jobj.getJSONObject("data");
						title = data.getString("n_title");
						time = data.getString("n_addtime");
						content = data.getString("n_content");
					}
				} catch (Exception e) {
					errorString = "err";
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed before either outcome is shown.
			pd.dismiss();
			if (errorString == null) {
				tv_v_d_title.setText(title);
				tv_naddtime.setText(time);
				tv_v_d_content.setText(content);
			} else
				comFunction.toastMsg(errorString, msgDesActivity.this, errcode);
		}
	}
}

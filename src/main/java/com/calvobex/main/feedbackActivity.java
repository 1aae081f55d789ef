/*
 * Sends the text typed in et_content to the server's feedback endpoint, together with the member
 * id and token from shared preferences. onClick rejects empty text and a missing network with
 * toasts, and starts only one FeedbackTask at a time. The task builds its parameters in its
 * constructor, shows a progress dialog and posts. On the UI thread it either thanks the member and
 * closes the screen or toasts the error.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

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
 * Sends the member's feedback text to the server, thanks them and closes.
 */
public class feedbackActivity extends Activity implements View.OnClickListener {

	private SharePreferences isPreferences;
	private EditText et_content;
	/**
	 * Non-null while feedback is being sent, so a second tap on submit starts nothing.
	 */
	private FeedbackTask iFeedbackTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		isPreferences = new SharePreferences(this);
		et_content = (EditText) findViewById(R.id.et_content);
		findViewById(R.id.tv_back).setOnClickListener(this);
		findViewById(R.id.tv_submit).setOnClickListener(this);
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
		case R.id.tv_submit:
			// Trimmed, so text made only of whitespace counts as empty and is never sent.
			String content = et_content.getText().toString().trim();
			if (content.equals(""))
				comFunction.toastMsg(getString(R.string.err_feedback_null), this, 0);
			else if (!comFunction.isWiFi_3G(this))
				comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
			else if (iFeedbackTask == null) {
				iFeedbackTask = new FeedbackTask(content);
				iFeedbackTask.execute();
			}
			break;
		default:
			break;
		}
	}

	private class FeedbackTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(feedbackActivity.this);
		String errorString;
		int errcode = 0;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

		/**
		 * Parameters are built here, on the UI thread, from the text onClick passes in, so
		 * doInBackground needs no access to views.
		 */
		FeedbackTask(String content) {
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("content", content));
		}

		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = httpUtil.queryStringForPost("feedback", paramsList);
			// The literal "601" becomes the toast text unchanged.
			if (result.equals("601")) {
				errorString = "601";
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(result);
				// A state of 0 means failure. Code 102 reuses the empty-feedback message, 130 has
				// its own, and any other code shows "err".
				if (jobj.getInt("state") == 0) {
					errcode = jobj.getInt("code");
					errorString = "err";
					if (errcode == 130)
						errorString = getString(R.string.err_130);
					if (errcode == 102)
						errorString = getString(R.string.err_feedback_null);
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so the member can try again after a failure.
			iFeedbackTask = null;
			pd.dismiss();
			if (errorString == null) {
				comFunction.toastMsg(getString(R.string.tv_feedback_suss), feedbackActivity.this, 0);
				finish();
			} else
				comFunction.toastMsg(errorString, feedbackActivity.this, errcode);
		}
	}
}

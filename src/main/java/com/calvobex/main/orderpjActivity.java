/*
 * Collects a star rating and a non-empty comment for one order and posts them with the member's id
 * and token. On success it sets the "tgset" pref, shows a toast and closes. The iSetEvalTask field
 * allows only one submission at a time and is cleared when the reply is handled. onPreExecute
 * takes a snapshot of the rating and comment on the UI thread, doInBackground only sets
 * errorString and errcode, and onPostExecute picks the success path or a toast from those two
 * fields.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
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
 * Rates the finished order given by the "o_id" extra: 1-5 stars and a comment, sent to "order_eval".
 */
public class orderpjActivity extends Activity implements View.OnClickListener {

	private SharePreferences isPreferences;
	private TextView tv_back, tv_title, tv_submit;
	private RatingBar rb_star;
	private EditText et_content;
	private String o_id;
	/**
	 * Non-null while a submission is pending; further taps on submit do nothing until it is
	 * cleared.
	 */
	private SetEvalTask iSetEvalTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderpj);
		isPreferences = new SharePreferences(this);
		// The order id arrives as the o_id extra but is sent to the server as bill_id.
		o_id = getIntent().getExtras().getString("o_id");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_o_topj));
		rb_star = (RatingBar) findViewById(R.id.rb_star);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_submit:
			// Only the comment is validated; the rating bar's value is sent without a check.
			if (et_content.getText().toString().trim().equals("")) {
				comFunction.toastMsg(getString(R.string.err_content_null), this, 0);
			} else if (!comFunction.isWiFi_3G(this)) {
				comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
			} else if (iSetEvalTask == null) {
				iSetEvalTask = new SetEvalTask();
				iSetEvalTask.execute();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class SetEvalTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(orderpjActivity.this);
		String errorString;
		int errcode = 0;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("bill_id", o_id));
			// The float rating is cut to an int before sending; for example 3.5 stars is sent as
			// "3".
			paramsList.add(new BasicNameValuePair("star", (int) rb_star.getRating() + ""));
			paramsList.add(new BasicNameValuePair("content", et_content.getText().toString().trim()));
		}

		@Override
		protected String doInBackground(String... params) {
			String re = httpUtil.queryStringForPost("order_eval", paramsList);
			// "601" is not parsed; it becomes the toast text.
			if (re.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(re);
					// On state 0, codes 201, 130 and 102 use shared error strings, 202 and 203 use
					// this screen's err_opj_ strings, and other codes stay "err". Any other state
					// leaves errorString null, which onPostExecute treats as success.
					if (jobj.getInt("state") == 0) {
						errcode = jobj.getInt("code");
						errorString = "err";
						if (errcode == 201)
							errorString = getString(R.string.err_201);
						if (errcode == 130)
							errorString = getString(R.string.err_130);
						if (errcode == 102)
							errorString = getString(R.string.err_102);
						if (errcode == 202)
							errorString = getString(R.string.err_opj_202);
						if (errcode == 203)
							errorString = getString(R.string.err_opj_203);
					}
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iSetEvalTask = null;
			// The dialog is cancelable, so it may already be gone by the time this runs.
			if (pd.isShowing())
				pd.dismiss();
			if (errorString == null) {
				// The shared "tgset" flag is set true before the screen closes.
				isPreferences.updateSp("tgset", true);
				comFunction.toastMsg(getString(R.string.tv_o_pj_suss), orderpjActivity.this, 0);
				finish();
			} else {
				comFunction.toastMsg(errorString, orderpjActivity.this, errcode);
				errorString = null;
			}
		}
	}
}

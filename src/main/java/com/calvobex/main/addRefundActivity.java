/*
 * Collects one refund request and posts it to "add_refund". onCreate clears the "sl_oid" pref, so
 * any value onResume finds later was set by selectOrderActivity after this screen opened; onResume
 * copies it into o_id. Submit checks the order, the description and the network in that order, and
 * only then starts an AddRefundTask, one at a time. The task builds its parameters on the UI
 * thread, posts in the background and turns known error codes into messages. On success it shows a
 * toast and closes the screen.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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
 * Files a refund request: the order picked in selectOrderActivity (returned in the pref "sl_oid"),
 * one of four reasons and a description, sent to "add_refund".
 */
public class addRefundActivity extends Activity implements View.OnClickListener {

	private SharePreferences isPreferences;
	private TextView tv_back, tv_title, tv_refund_order, tv_submit;
	private TextView[] reasons;
	private EditText et_content;
	/**
	 * An empty string means no order is chosen yet, and submit is refused.
	 */
	private String o_id = "";
	/**
	 * Index 0–3 into reasons. What is sent is the text of that view, not the index.
	 */
	private int reason = 0;
	/**
	 * Non-null while a request runs, which blocks a second submit. onPostExecute sets it back to
	 * null.
	 */
	private AddRefundTask iAddRefundTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_refund);
		isPreferences = new SharePreferences(this);
		// Clears an order id left over from an earlier visit, so the first onResume finds nothing.
		isPreferences.updateSp("sl_oid", "");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_o_apply_refund));
		tv_refund_order = (TextView) findViewById(R.id.tv_refund_order);
		tv_refund_order.setOnClickListener(this);
		reasons = new TextView[] {(TextView) findViewById(R.id.tv_refund_one), (TextView) findViewById(R.id.tv_refund_two),
				(TextView) findViewById(R.id.tv_refund_three), (TextView) findViewById(R.id.tv_refund_four)};
		for (TextView tv : reasons)
			tv.setOnClickListener(this);
		// Reason 0 is selected from the start, so one reason is always highlighted.
		selectReason(0);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
	}

	private void selectReason(int i) {
		reason = i;
		for (int k = 0; k < reasons.length; k++) {
			// Only the view at index i is marked selected and drawn in the selected colours; the
			// other three get the plain style.
			reasons[k].setSelected(k == i);
			reasons[k].setTextColor(k == i ? Color.WHITE : Color.DKGRAY);
			reasons[k].setBackgroundColor(k == i ? 0xff1e88e5 : 0xffeeeeee);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_refund_order:
			startActivity(new Intent(this, selectOrderActivity.class));
			break;
		case R.id.tv_refund_one:
			selectReason(0);
			break;
		case R.id.tv_refund_two:
			selectReason(1);
			break;
		case R.id.tv_refund_three:
			selectReason(2);
			break;
		case R.id.tv_refund_four:
			selectReason(3);
			break;
		case R.id.tv_submit:
			// The checks run in order, and only the first failing one shows its toast.
			if (o_id.equals("")) {
				comFunction.toastMsg(getString(R.string.tv_refund_order_none), this, 0);
			} else if (et_content.getText().toString().trim().equals("")) {
				comFunction.toastMsg(getString(R.string.err_content_null2), this, 0);
			} else if (!comFunction.isWiFi_3G(this)) {
				comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
			} else if (iAddRefundTask == null) {
				iAddRefundTask = new AddRefundTask();
				iAddRefundTask.execute();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// This also runs on first start, when sl_oid is still empty. It picks up an id only after
		// the picker has stored one.
		String sl_oid = isPreferences.getSp().getString("sl_oid", "");
		if (!sl_oid.equals("")) {
			o_id = sl_oid;
			// The label becomes the tv_oid_tab text followed by the id.
			tv_refund_order.setText(getString(R.string.tv_oid_tab) + o_id);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class AddRefundTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(addRefundActivity.this);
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
			// The parameters are read from prefs and views here on the UI thread, before
			// doInBackground runs.
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("bill_id", o_id));
			// The reason is sent as the chosen view's visible text.
			paramsList.add(new BasicNameValuePair("rfd_reason", reasons[reason].getText().toString()));
			paramsList.add(new BasicNameValuePair("rfd_content", et_content.getText().toString().trim()));
		}

		@Override
		protected String doInBackground(String... params) {
			String re = httpUtil.queryStringForPost("add_refund", paramsList);
			// "601" is kept as it is, and comFunction.toastMsg turns it into the no-server
			// message.
			if (re.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(re);
					// State 0 marks a refusal. Codes 201, 202, 130, 102 and 350 get their own
					// messages, and any other code leaves "err".
					if (jobj.getInt("state") == 0) {
						errcode = jobj.getInt("code");
						errorString = "err";
						if (errcode == 201)
							errorString = getString(R.string.err_201);
						if (errcode == 202)
							errorString = getString(R.string.err_202);
						if (errcode == 130)
							errorString = getString(R.string.err_130);
						if (errcode == 102)
							errorString = getString(R.string.err_102);
						if (errcode == 350)
							errorString = getString(R.string.err_350);
					}
				} catch (Exception e) {
				}
			}
			// The outcome is carried by errorString and errcode, not by the return value.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first, so that after a failure the user can submit again.
			iAddRefundTask = null;
			if (pd.isShowing())
				pd.dismiss();
			// errorString still null is taken as success: a toast is shown and the screen closes.
			if (errorString == null) {
				comFunction.toastMsg(getString(R.string.tv_refund_order_suss), addRefundActivity.this, 0);
				finish();
			} else {
				comFunction.toastMsg(errorString, addRefundActivity.this, errcode);
				// Reset so an earlier failure does not carry into the next attempt.
				errorString = null;
			}
		}
	}
}

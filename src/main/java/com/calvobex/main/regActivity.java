/*
 * Validates a registration form in a fixed order and posts the mobile number and password to
 * "register". On success it passes the reply's data to loginActivity.loggedIn, which saves the
 * member, connects RongIM and opens mainActivity. The agreed flag flips with each tap on the
 * agreement view and must be set before submitting. RegTask follows the login task's steps but
 * shows no progress dialog, and iRegTask stops a second request from starting while one runs.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Registration by mobile and password (repeated) after agreeing to the terms; the new member is then
 * logged in as on the login screen.
 */
public class regActivity extends Activity implements View.OnClickListener {

	private EditText et_mobile, et_password, et_repassword;
	private TextView tv_agree;
	/**
	 * Starts false, so the agreement view must be tapped once before registering; each tap swaps
	 * its icon to match.
	 */
	private boolean agreed = false;
	private RegTask iRegTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_password = (EditText) findViewById(R.id.et_password);
		et_repassword = (EditText) findViewById(R.id.et_repassword);
		tv_agree = (TextView) findViewById(R.id.tv_agree);
		tv_agree.setOnClickListener(this);
		findViewById(R.id.tv_back).setOnClickListener(this);
		findViewById(R.id.tv_regtos).setOnClickListener(this);
		findViewById(R.id.tv_next_step).setOnClickListener(this);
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
		case R.id.tv_agree:
			agreed = !agreed;
			// Only the left drawable is set; the zeros leave the top, right and bottom empty.
			tv_agree.setCompoundDrawablesWithIntrinsicBounds(agreed ? R.drawable.icon_agree : R.drawable.icon_unagree, 0, 0, 0);
			break;
		case R.id.tv_regtos:
			// Shows the terms as a dialog with a title and message and no buttons.
			new AlertDialog.Builder(this).setTitle(R.string.tv_regtos).setMessage(R.string.tv_regtos_tab).show();
			break;
		case R.id.tv_next_step:
			// Only the first failed check is reported. For example, an empty password with the
			// terms unticked shows err_password_null, not the terms error. The network check comes
			// last, so form errors are shown even when offline.
			String error = null;
			if (et_mobile.getText().toString().trim().equals("")) {
				error = getString(R.string.err_mobile);
			} else if (et_password.getText().toString().equals("")) {
				error = getString(R.string.err_password_null);
			} else if (et_repassword.getText().toString().equals("")) {
				error = getString(R.string.err_repassword_null);
			} else if (!et_password.getText().toString().equals(et_repassword.getText().toString())) {
				error = getString(R.string.err_password_neq);
			} else if (!agreed) {
				error = getString(R.string.err_register_agree_tos);
			} else if (!comFunction.isWiFi_3G(this)) {
				error = getString(R.string.err_not_netlink);
			}
			if (error != null) {
				comFunction.toastMsg(error, this, 0);
			} else if (iRegTask == null) {
				iRegTask = new RegTask();
				iRegTask.execute();
			}
			break;
		default:
			break;
		}
	}

	private class RegTask extends AsyncTask<String, Void, String> {
		List<NameValuePair> paramsList;
		String errorString;
		String password;
		JSONObject jobj;
		int errcode = 0;

		@Override
		protected void onPreExecute() {
			errorString = null;
			// The password captured here is both sent and passed to loggedIn to be stored.
			password = et_password.getText().toString();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("mobile", et_mobile.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("password", password));
		}

		@Override
		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost("register", paramsList);
			if (requery.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);
					// On state 0, code 201 maps to err_reg_201, 102 maps to err_102, and other
					// codes show "err". Otherwise jobj becomes the "data" object that loggedIn
					// expects.
					if (jobj.getInt("state") == 0) {
						errcode = jobj.getInt("code");
						errorString = "err";
						if (errcode == 201) {
							errorString = getString(R.string.err_reg_201);
						}
						if (errcode == 102) {
							errorString = getString(R.string.err_102);
						}
					} else {
						jobj = jobj.getJSONObject("data");
					}
				} catch (Exception e) {
					errorString = "err";
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iRegTask = null;
			try {
				if (errorString == null) {
					// The registration reply is used as a login reply, so its data must carry
					// m_id, m_nickname, m_token, ryun_token, mlogo and m_type, or loggedIn throws.
					loginActivity.loggedIn(regActivity.this, jobj, password);
				} else {
					comFunction.toastMsg(errorString, regActivity.this, errcode);
				}
			} catch (Exception e) {
			}
		}
	}
}

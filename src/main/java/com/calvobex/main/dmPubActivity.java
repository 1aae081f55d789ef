/*
 * Collects a decoration demand from a form and posts it to the server's dm_publish endpoint. The
 * area comes from a choice in AreaDialog and the other fields from edit texts. submit checks the
 * fields in a fixed order and toasts the first problem. When all pass and a network is up, one
 * PubTask sends the member id and token from shared preferences with the trimmed fields, showing a
 * progress dialog meanwhile. It then either toasts success and closes the screen or toasts the
 * error.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbevia.main.AreaDialog;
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
 * Publish a decoration demand: area, acreage, contact, mobile and a description; from an advert
 * it carries the advert's advs_id.
 */
public class dmPubActivity extends Activity implements View.OnClickListener {

	private TextView tv_dm_area, tv_submit2;
	private EditText et_dm_acreage, et_dm_contact, et_dm_mobile, et_dm_about;
	private String advs_id;
	/**
	 * Non-null while a request is running. submit starts no second task until onPostExecute clears
	 * it.
	 */
	private PubTask iPubTask;
	private SharePreferences isPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dm_topub);
		isPreferences = new SharePreferences(this);
		// Home opens this screen without extras, an advert with its advs_id.
		advs_id = getIntent().getStringExtra("advs_id");
		// Replaced by an empty string so the advs_id parameter posted by PubTask is never null.
		if (advs_id == null)
			advs_id = "";

		findViewById(R.id.tv_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.tv_topub_dm));
		tv_dm_area = (TextView) findViewById(R.id.tv_dm_area);
		tv_dm_area.setOnClickListener(this);
		et_dm_acreage = (EditText) findViewById(R.id.et_dm_acreage);
		et_dm_contact = (EditText) findViewById(R.id.et_dm_contact);
		et_dm_mobile = (EditText) findViewById(R.id.et_dm_mobile);
		et_dm_about = (EditText) findViewById(R.id.et_dm_about);
		tv_submit2 = (TextView) findViewById(R.id.tv_submit2);
		tv_submit2.setOnClickListener(this);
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
			case R.id.tv_dm_area:
				// The dialog's callback writes the chosen area into tv_dm_area. This is the only
				// way that field gets a value here, and it is the first field submit checks.
				new AreaDialog(this, new AreaDialog.OnBackClickListener() {
					@Override
					public void onClick(String area) {
						tv_dm_area.setText(area);
					}
				}).show();
				break;
			case R.id.tv_submit2:
				submit();
				break;
		}
	}

	/**
	 * Only the first failing check is reported: with an empty contact and a bad mobile, only the
	 * contact message appears. The mobile must be exactly 11 digits starting with 1. An 11-digit
	 * value beginning with 1 passes; 10 digits, or a leading 2, fails. err stays 0 only when every
	 * check passes, and a tap while a task is running does nothing.
	 */
	private void submit() {
		int err = 0;
		if (tv_dm_area.getText().toString().trim().equals(""))
			err = R.string.err_dm_area_no;
		else if (et_dm_acreage.getText().toString().trim().equals(""))
			err = R.string.err_dm_acreage_no;
		else if (et_dm_contact.getText().toString().trim().equals(""))
			err = R.string.err_dm_contact_no;
		else if (et_dm_mobile.getText().toString().trim().equals(""))
			err = R.string.err_dm_mobile_no;
		else if (!et_dm_mobile.getText().toString().trim().matches("1\\d{10}"))
			err = R.string.err_dm_mobile_no2;
		else if (et_dm_about.getText().toString().trim().equals(""))
			err = R.string.err_dm_about_no;
		if (err != 0)
			comFunction.toastMsg(getString(err), this, 0);
		else if (!comFunction.isWiFi_3G(this))
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		else if (iPubTask == null) {
			iPubTask = new PubTask();
			iPubTask.execute();
		}
	}

	/**
	 * Sends the demand to dm_publish; on success toasts and closes the screen.
	 */
	private class PubTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(dmPubActivity.this);
		List<NameValuePair> paramsList;
		String errorString;
		int errcode = 0;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			// Reset so a value left over from an earlier run cannot be read as failure.
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			// Sent on every submit; it is empty when the screen was opened without an advert.
			paramsList.add(new BasicNameValuePair("advs_id", advs_id));
			// All field values are read here on the UI thread, because the views must not be
			// touched from doInBackground.
			paramsList.add(new BasicNameValuePair("dm_area", tv_dm_area.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("dm_acreage", et_dm_acreage.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("dm_contact", et_dm_contact.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("dm_mobile", et_dm_mobile.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("dm_about", et_dm_about.getText().toString().trim()));
		}

		@Override
		protected String doInBackground(String... params) {
			String result = httpUtil.queryStringForPost("dm_publish", paramsList);
			// The literal "601" is kept as the error text and shown as it stands.
			if (result.equals("601"))
				errorString = "601";
			else {
				try {
					JSONObject jobj = new JSONObject(result);
					// A state of 0 means failure, and codes 101, 102, 130, 201 and 202 map to
					// their own messages; any other code shows "err". A non-zero state counts as
					// success, and nothing else in the reply is read.
					if (jobj.getInt("state") == 0) {
						errcode = jobj.getInt("code");
						errorString = "err";
						if (errcode == 101)
							errorString = getString(R.string.err_dm_101);
						if (errcode == 102)
							errorString = getString(R.string.err_dm_102);
						if (errcode == 130)
							errorString = getString(R.string.err_130);
						if (errcode == 201)
							errorString = getString(R.string.err_201);
						if (errcode == 202)
							errorString = getString(R.string.err_202);
					}
				} catch (Exception e) {
					// A reply that cannot be parsed, or one missing state or code, is treated as a
					// failure with the text "err".
					errorString = "err";
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared before the result is handled so the member can submit again after an error.
			iPubTask = null;
			pd.dismiss();
			if (errorString == null) {
				comFunction.toastMsg(getString(R.string.tv_topub_dm_sucs), dmPubActivity.this, 0);
				finish();
			} else
				comFunction.toastMsg(errorString, dmPubActivity.this, errcode);
		}
	}
}

/*
 * Shows a contract title and body fetched from the server's order_contract endpoint for the order
 * id given in the "o_id" extra, reusing the regtos layout. onCreate starts one GetDataTask when a
 * network is up and toasts otherwise. The task posts the member id, token and that id as bill_id,
 * shows a loading dialog, and reads ht_title and ht_content from data. It puts them into tv_name
 * and tv_content on the UI thread; a failure is toasted and the text views are left as laid out.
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
 * The contract of the order given by the "o_id" extra, loaded from "order_contract".
 */
public class hetongActivity extends Activity implements View.OnClickListener {

	private SharePreferences isPreferences;
	private TextView tv_back, tv_title, tv_name, tv_content;
	private String o_id;
	private GetDataTask iGetDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regtos);
		isPreferences = new SharePreferences(this);
		// The caller must start this screen with extras holding "o_id"; getIntent().getExtras()
		// returns null when the intent carries none.
		o_id = getIntent().getExtras().getString("o_id");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_hetong_tos));
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_content = (TextView) findViewById(R.id.tv_content);
		// The contract is requested once, on creation only; the back button is the screen's only
		// other action.
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		} else if (iGetDataTask == null) {
			iGetDataTask = new GetDataTask();
			iGetDataTask.execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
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

	private class GetDataTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(hetongActivity.this);
		String errorString;
		int errcode = 0;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		String ht_title, ht_content;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			// The order id from the extra is sent under the name bill_id.
			paramsList.add(new BasicNameValuePair("bill_id", o_id));
		}

		@Override
		protected String doInBackground(String... params) {
			String re = httpUtil.queryStringForPost("order_contract", paramsList);
			if (re.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(re);
					// A state of 0 means failure. Codes 201, 202, 130, 102 and 250 each map to
					// their own message, and any other code keeps "err".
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
						if (errcode == 250)
							errorString = getString(R.string.err_250);
					} else {
						// data is read as a string and parsed again, so it is accepted whether the
						// server sends an object or a string holding JSON.
						jobj = new JSONObject(jobj.getString("data"));
						// A JSON null read as text comes back as "null"; removing that text leaves
						// an empty title instead.
						ht_title = jobj.getString("ht_title").replace("null", "");
						ht_content = jobj.getString("ht_content").replace("null", "");
					}
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iGetDataTask = null;
			// The dialog is cancelable, so the member may already have closed it by the time the
			// reply arrives.
			if (pd.isShowing())
				pd.dismiss();
			if (errorString == null) {
				tv_name.setText(ht_title);
				tv_content.setText(ht_content);
			} else {
				comFunction.toastMsg(errorString, hetongActivity.this, errcode);
				errorString = null;
			}
		}
	}
}

/*
 * Works out the amount due for the order's current escrow payment from the intent extras, shows it
 * to two decimals, and offers balance, Alipay or WeChat payment. A balance payment and the Alipay
 * completion callback both go through pay, which starts one TuoguanPayTask posting the order id
 * and a pay_type to "tuoguan_pay". The WeChat option only calls cashInActivity.wxPay here. On
 * success the task also sends a broadcast restricted to this package.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Pays an order's current escrow stage (or the one-time escrow) from the balance, with Alipay or with WeChat;
 * on success sets the tgpay pref, closes tuoguanSetActivity and finishes.
 */
public class tuoguanPayActivity extends Activity implements View.OnClickListener {

	private SharePreferences isPreferences;
	private TuoguanPayTask iTuoguanPayTask;
	private String o_id, price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuoguan_pay);
		isPreferences = new SharePreferences(this);
		Bundle extras = getIntent().getExtras();
		o_id = extras.getString("o_id");
		String s_type = extras.getString("s_type");
		// s_type "3" or "4" selects the five-stage schedule; s_type must be present, or equals
		// throws.
		boolean fiveStages = s_type.equals("3") || s_type.equals("4");
		// The amounts and stage arrive as strings; a non-numeric value throws
		// NumberFormatException and onCreate fails.
		double money = Double.parseDouble(extras.getString("o_money"));
		int stage = Integer.parseInt(extras.getString("o_tgstage"));
		// With o_money "1000": a one-time payment with o_discount "9.5" gives 950.00. On the
		// staged schedule, stage 0 gives 500.00, stage 1 gives 400.00, and stage 2 gives 1000
		// minus o_paymoney, so 100.00 if 900 is paid. On the five-stage schedule, stages 0 to 3
		// each give 200.00 and stage 4 gives 1000 minus 800, which is 200.00.
		double payprice;
		// one-time: the discount in tenths; staged: 50/40/rest % or, for s_type 3 and 4, 20 % a stage and the rest last
		if (extras.getString("o_paytype").equals("0"))
			payprice = money * Double.parseDouble(extras.getString("o_discount")) * 0.1;
		else if (stage == (fiveStages ? 4 : 2))
			payprice = money - Double.parseDouble(extras.getString("o_paymoney"));
		else
			payprice = money * (fiveStages ? 0.2 : stage == 0 ? 0.5 : 0.4);
		// Locale.US keeps the decimal separator a dot, so the same text is shown and handed to
		// Alipay.
		price = String.format(Locale.US, "%.2f", payprice);
		((TextView) findViewById(R.id.tv_money)).setText(price);
		findViewById(R.id.tv_back).setOnClickListener(this);
		findViewById(R.id.ll_moneypay).setOnClickListener(this);
		findViewById(R.id.ll_alipay).setOnClickListener(this);
		findViewById(R.id.ll_wxpay).setOnClickListener(this);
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
		case R.id.ll_moneypay:
			pay("0");
			break;
		case R.id.ll_alipay:
			// The trade number joins "tg", the order id, "_" and the current milliseconds, so
			// repeated attempts for order 57 each get a different "tg57_..." value. When the
			// Runnable runs, it records the payment with pay_type "1".
			cashInActivity.aliPay(this, getString(R.string.tv_o_tg_pay), price, "tg" + o_id + "_" + System.currentTimeMillis(), new Runnable() {
				@Override
				public void run() {
					pay("1");
				}
			});
			break;
		case R.id.ll_wxpay:
			// This branch only invokes wxPay with this activity; it does not call pay.
			cashInActivity.wxPay(this);
			break;
		default:
			break;
		}
	}

	/** Records the payment with the server; payType "0" takes it from the balance, "1" was paid with Alipay. */
	private void pay(String payType) {
		// The network is checked on each call, and a call made while a task is pending does
		// nothing.
		if (!comFunction.isWiFi_3G(this))
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		else if (iTuoguanPayTask == null) {
			iTuoguanPayTask = new TuoguanPayTask(payType);
			iTuoguanPayTask.execute();
		}
	}

	private class TuoguanPayTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(tuoguanPayActivity.this);
		String errorString;
		int errcode = 0;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

		/**
		 * The parameters are built in the constructor on the UI thread and carry no amount, only
		 * the member, token, order and pay type.
		 */
		TuoguanPayTask(String payType) {
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("bill_id", o_id));
			paramsList.add(new BasicNameValuePair("pay_type", payType));
		}

		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = httpUtil.queryStringForPost("tuoguan_pay", paramsList);
			// "601" becomes the toast text and the reply is not parsed.
			if (result.equals("601")) {
				errorString = "601";
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(result);
				// On state 0, codes 130 and 102 use shared strings and 202, 203 and 204 use
				// err_tgpay_ strings; other codes show "err". Any other state leaves errorString
				// null, which counts as success.
				if (jobj.getInt("state") == 0) {
					errcode = jobj.getInt("code");
					errorString = "err";
					if (errcode == 130)
						errorString = getString(R.string.err_130);
					if (errcode == 102)
						errorString = getString(R.string.err_102);
					if (errcode == 202)
						errorString = getString(R.string.err_tgpay_202);
					if (errcode == 203)
						errorString = getString(R.string.err_tgpay_203);
					if (errcode == 204)
						errorString = getString(R.string.err_tgpay_204);
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iTuoguanPayTask = null;
			pd.dismiss();
			if (errorString == null) {
				isPreferences.updateSp("tgpay", true);
				// setPackage limits delivery of this action to receivers inside this app.
				sendBroadcast(new Intent("com.calvobex.tuoguanSetActivity").setPackage(getPackageName()));
				comFunction.toastMsg(getString(R.string.tv_tgpay_suss), tuoguanPayActivity.this, 0);
				finish();
			} else
				comFunction.toastMsg(errorString, tuoguanPayActivity.this, errcode);
		}
	}
}

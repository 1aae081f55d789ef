/*
 * Tops up the balance. onClick reads the amount first and rejects it unless it is positive. With
 * Alipay, aliPay signs and pays; on the answer "9000" a CashInTask posts "cash_in" with pay_type
 * "1" and, on success, sets the pref "dopay" to true and closes the screen. With WeChat, wxPay
 * only sends a PayReq and shows a toast if WeChat refuses it. aliPay and wxPay are static and take
 * the activity as a parameter, so they keep no state of this screen.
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
import com.ralbevia.alipay.ALiPay;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Tops up the balance: an amount paid with Alipay or WeChat; a paid answer is recorded with the server
 * (cash_in), anything else is refused with a toast.
 */
public class cashInActivity extends Activity implements View.OnClickListener {

	/** Alipay merchant config: placeholders (no merchant here), with which Alipay cannot sign and is refused. */
	static String PARTNER = "", SELLER = "", RSA_PRIVATE = "";

	private SharePreferences isPreferences;
	private EditText et_money;
	private CashInTask iCashInTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cash_in);
		isPreferences = new SharePreferences(this);
		et_money = (EditText) findViewById(R.id.et_money);
		findViewById(R.id.tv_back).setOnClickListener(this);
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
		if (v.getId() == R.id.tv_back) {
			finish();
			return;
		}
		// Both payment buttons use the same amount check, and a bad amount stops before any
		// payment starts.
		final String money = amount();
		if (money == null) {
			comFunction.toastMsg(getString(R.string.err_cashin_money), this, 0);
		} else if (v.getId() == R.id.ll_alipay) {
			// The trade number is "cz" + mid + "_" + current millis; mid 42 at millis 123456 gives
			// "cz42_123456".
			aliPay(this, getString(R.string.tv_cash_in), money, "cz" + isPreferences.getSp().getString("mid", "") + "_" + System.currentTimeMillis(),
					new Runnable() {
						@Override
						public void run() {
							// Records the top-up only if no CashInTask is already running.
							if (iCashInTask == null) {
								iCashInTask = new CashInTask(money, "1");
								iCashInTask.execute();
							}
						}
					});
		} else if (v.getId() == R.id.ll_wxpay) {
			wxPay(this);
		}
	}

	/** The amount typed, as "0.00", or null when it is not a positive number. */
	private String amount() {
		try {
			// Input "12.5" gives "12.50". Input "0", "-3" or "abc" gives null, the last one
			// through NumberFormatException.
			double m = Double.parseDouble(et_money.getText().toString().trim());
			if (m > 0)
				return String.format(Locale.US, "%.2f", m);
		} catch (NumberFormatException e) {
		}
		return null;
	}

	/** Pays price with Alipay; runs paid on a paid answer ("9000"), else toasts that the payment was not completed. */
	static void aliPay(final Activity act, String subject, String price, String tradeNo, final Runnable paid) {
		ALiPay pay = new ALiPay(act, PARTNER, SELLER, RSA_PRIVATE, "");
		// If there is no signature, the method stops before any payment starts and shows the
		// not-completed toast.
		if (pay.sign(tradeNo) == null) {
			comFunction.toastMsg(act.getString(R.string.pay_result_tip), act, 0);
			return;
		}
		pay.toPay(subject, subject, price, tradeNo, "", new ALiPay.PayCallback() {
			@Override
			public void PayFinish(String result) {
				// Only the result "9000" counts as paid. Any other result shows the not-completed
				// toast.
				if ("9000".equals(result))
					paid.run();
				else
					comFunction.toastMsg(act.getString(R.string.pay_result_tip), act, 0);
			}
		});
	}

	/** Asks WeChat to pay; its answer would come back to a WeChat pay screen, so only a refusal is handled here. */
	static void wxPay(Activity act) {
		// The app id comes from the pref "WXAPP_ID", and is "" when that pref is not set.
		String appId = new SharePreferences(act).getSp().getString("WXAPP_ID", "");
		IWXAPI api = WXAPIFactory.createWXAPI(act, appId);
		api.registerApp(appId);
		PayReq req = new PayReq();
		req.appId = appId;
		// A false from sendReq shows the toast. A true leaves the answer to the WeChat pay screen.
		if (!api.sendReq(req))
			comFunction.toastMsg(act.getString(R.string.pay_result_tip), act, 0);
	}

	/** Records a paid top-up with the server. */
	private class CashInTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(cashInActivity.this);
		String errorString;
		int errcode = 0;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();

		/**
		 * The parameters are fixed in the constructor, which runs on the UI thread when the paid
		 * callback creates the task.
		 */
		CashInTask(String money, String payType) {
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("money", money));
			paramsList.add(new BasicNameValuePair("pay_type", payType));
		}

		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = httpUtil.queryStringForPost("cash_in", paramsList);
			// "601" ends the work early, and toastMsg later shows it as the no-server message.
			if (result.equals("601")) {
				errorString = "601";
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(result);
				// State 0 is a refusal. Code 130 gets err_130, code 102 reuses the bad-amount
				// message, and any other code leaves "err".
				if (jobj.getInt("state") == 0) {
					errcode = jobj.getInt("code");
					errorString = "err";
					if (errcode == 130)
						errorString = getString(R.string.err_130);
					if (errcode == 102)
						errorString = getString(R.string.err_cashin_money);
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first, so a later paid callback can record again.
			iCashInTask = null;
			pd.dismiss();
			if (errorString == null) {
				// "dopay" is set to true only when the server did not refuse the top-up.
				isPreferences.updateSp("dopay", true);
				comFunction.toastMsg(getString(R.string.tv_cashin_suss), cashInActivity.this, 0);
				finish();
			} else
				comFunction.toastMsg(errorString, cashInActivity.this, errcode);
		}
	}
}

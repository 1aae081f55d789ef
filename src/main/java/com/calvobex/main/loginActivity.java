/*
 * Validates the mobile number and password, runs one background login POST and, when it succeeds,
 * hands the reply to loggedIn. loggedIn stores the member's id, password, tokens and nickname in
 * SharePreferences, sets the push alias, connects RongIM and opens mainActivity. LoginTask builds
 * its parameters on the UI thread, does the network call and JSON parsing in the background, and
 * reports in onPostExecute, where a null errorString is the only sign of success. The iLoginTask
 * field stops a second request from starting while one is pending. loggedIn is static and
 * package-visible so the registration screen can reuse it with its own reply.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calvobex.function.AppContext;
import com.calvobex.function.RongCloudEvent;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.ralbevia.main.JPushHandler;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Login by mobile and password: saves the member's login prefs, connects RongIM and opens the main screen.
 */
public class loginActivity extends Activity implements View.OnClickListener {

	private EditText et_mobile, et_password;
	/**
	 * Non-null exactly while a LoginTask is pending; it is cleared in onPostExecute so a later tap
	 * can retry.
	 */
	private LoginTask iLoginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_password = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.tv_back).setOnClickListener(this);
		findViewById(R.id.tv_login).setOnClickListener(this);
		findViewById(R.id.tv_reg).setOnClickListener(this);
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
		case R.id.tv_reg:
			startActivity(new Intent(this, regActivity.class));
			break;
		case R.id.tv_login:
			// The mobile number is trimmed before the empty check but the password is not, so a
			// password made only of spaces passes and is sent as typed.
			if (et_mobile.getText().toString().trim().equals("")) {
				comFunction.toastMsg(getString(R.string.err_mobile), this, 0);
			} else if (et_password.getText().toString().equals("")) {
				comFunction.toastMsg(getString(R.string.err_password_null), this, 0);
			} else if (!comFunction.isWiFi_3G(this)) {
				comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
			} else if (iLoginTask == null) {
				iLoginTask = new LoginTask();
				iLoginTask.execute();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Saves a login reply's member as welcomeActivity's re_login does, connects RongIM with its token, then
	 * opens mainActivity and finishes the screen.
	 */
	static void loggedIn(final Activity act, JSONObject data, String password) throws Exception {
		SharePreferences sp = new SharePreferences(act);
		String mid = data.getString("m_id");
		// getString returns a JSON null as the text "null", and the replace turns that into an
		// empty nickname.
		String nickname = data.getString("m_nickname").replace("null", "");
		MobclickAgent.onProfileSignIn(mid);
		sp.updateSp("mid", mid);
		sp.updateSp("mpw", password);
		sp.updateSp("mtoken", data.getString("m_token"));
		// The same ryun_token is stored here and then passed to RongIM.connect below.
		sp.updateSp("rongim_token", data.getString("ryun_token"));
		sp.updateSp("uname", nickname);
		new JPushHandler(act).setAlias(mid);
		AppContext.getInstance().insertOrReplaceUserInfos(mid, nickname, data.getString("mlogo").replace("null", ""),
				data.getString("m_type"));
		// Each callback ends in toMain, so a rejected token or a failed connection still opens the
		// main screen; only onSuccess installs the RongCloudEvent listener.
		RongIM.connect(data.getString("ryun_token"), new RongIMClient.ConnectCallback() {
			@Override
			public void onTokenIncorrect() {
				toMain();
			}

			@Override
			public void onError(RongIMClient.ErrorCode arg0) {
				toMain();
			}

			@Override
			public void onSuccess(String arg0) {
				RongCloudEvent.getInstance().setOtherListener();
				toMain();
			}

			// act is final so this callback can start mainActivity and finish whichever screen
			// called loggedIn, login or registration.
			private void toMain() {
				act.startActivity(new Intent(act, mainActivity.class));
				act.finish();
			}
		});
	}

	private class LoginTask extends AsyncTask<String, Void, String> {
		/**
		 * The dialog is cancelable, but cancelling only hides it; the request goes on and
		 * onPostExecute still acts on its result.
		 */
		final ProgressDialog pd = new ProgressDialog(loginActivity.this);
		List<NameValuePair> paramsList;
		String errorString;
		String password;
		JSONObject jobj;
		int errcode = 0;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_logining));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			// The password is captured on the UI thread so the value sent is the same one later
			// saved, even if the field is edited during the request.
			password = et_password.getText().toString();
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("mobile", et_mobile.getText().toString().trim()));
			paramsList.add(new BasicNameValuePair("password", password));
		}

		@Override
		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost("login", paramsList);
			// A reply of exactly "601" is not parsed; it becomes the toast text.
			if (requery.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);
					// state 0 is a failure: errcode is kept for toastMsg, and codes 201, 202 and
					// 300 replace the generic "err" with their string resources. For example
					// {"state":0,"code":202} gives errcode 202 and the err_202 text, while an
					// unknown code leaves "err".
					if (jobj.getInt("state") == 0) {
						errcode = jobj.getInt("code");
						errorString = "err";
						if (errcode == 201) {
							errorString = getString(R.string.err_login);
						}
						if (errcode == 202) {
							errorString = getString(R.string.err_202);
						}
						if (errcode == 300) {
							errorString = getString(R.string.err_300);
						}
					} else {
						// For any other state, jobj is replaced by its "data" object, which
						// loggedIn reads; a reply without "data" throws and is reported as "err".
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
			// Cleared first so a new tap can start another attempt whatever happens below.
			iLoginTask = null;
			try {
				pd.dismiss();
				if (errorString == null) {
					loggedIn(loginActivity.this, jobj, password);
				} else {
					comFunction.toastMsg(errorString, loginActivity.this, errcode);
				}
			} catch (Exception e) {
			}
		}
	}
}

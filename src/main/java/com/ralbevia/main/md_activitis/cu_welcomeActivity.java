package com.ralbevia.main.md_activitis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralbevia.main.CUApplication;
import com.ralbevia.main.Function;
import com.ralbevia.main.JPushHandler;
import com.ralbevia.main.R;
import com.ralbevia.main.ReAsyncTask;
import com.ralbevia.main.SharePreferences;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class cu_welcomeActivity extends Activity {

	private SharePreferences isPreferences;
	private CUApplication mCUApplication;
	private ReAsyncTask ireloginTask;
	private ReAsyncTask iadvTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cu_act_welcome);
		/**
		 * 控制app退出
		 */
		
		isPreferences = new SharePreferences(this);
		// Cleared at each launch so an exit flag left true from an earlier run cannot make
		// onResume finish this screen straight away.
		isPreferences.updateSp("cu_app_exit",false);
		
		mCUApplication = (CUApplication) getApplication();
		ireloginTask = new ReAsyncTask();
		iadvTask = new ReAsyncTask();
		// The default true marks a first run, and the flag is written false at once. So only the
		// first start takes this branch, which opens the launcher, login or main class and skips
		// relogin and ads.
		if (isPreferences.getSp().getBoolean("cu_isfistrun", true)) {
			isPreferences.updateSp("cu_isfistrun", false);
			Log.i("", "tag cu_welcom 0");
			if (mCUApplication.isLauncher()) {
				startActivity(new Intent(getApplicationContext(), mCUApplication.getLauncherCls()).putExtra("act_from", "welcome"));
			} else {
				// Enter type 1 sends the user to the login class; any other value opens the main
				// class.
				if (mCUApplication.getAppEnterType() == 1) {
					startActivity(new Intent(getApplicationContext(), mCUApplication.getLoginCls()));
				}else{
					startActivity(new Intent(getApplicationContext(), mCUApplication.getMainCls()));
				}
			}

		} else {
			// A non-empty cu_mpw is the only case where relogin can run; with an empty value the
			// same login, ad or main choice is made below, without relogin.
			if (!(isPreferences.getSp().getString("cu_mpw", "").equals(""))) {
				if (mCUApplication.isReLogin()) {
					torelogin();
				} else {
					if (mCUApplication.getAppEnterType() == 1) {
						startActivity(new Intent(getApplicationContext(), mCUApplication.getLoginCls()));
					} else {
						if (mCUApplication.is5sAdvPage()) {
							toload5sAdv();

						} else {
							startActivity(new Intent(getApplicationContext(), mCUApplication.getMainCls()));
						}
					}
				}
			} else {
				if (mCUApplication.getAppEnterType() == 1) {
					startActivity(new Intent(getApplicationContext(), mCUApplication.getLoginCls()));
				} else {
					if (mCUApplication.is5sAdvPage()) {
						toload5sAdv();

					} else {
						startActivity(new Intent(getApplicationContext(), mCUApplication.getMainCls()));
					}
				}
			}

		}

	}

	private void torelogin() {

		// Each pair maps a preference key (name) to a field of the reply's data object (value).
		// For a pair (k, f), key k gets data.f with every "null" text removed, so a JSON null is
		// saved as an empty string.
		final List<NameValuePair> rtList = mCUApplication.getReLoginSaves();
		ReAsyncTask.CUFinishCallback iFinishCallback = new ReAsyncTask.CUFinishCallback() {
			@Override
			public void taskFinish(int code, String errmsg, String data) {
				if(code == 200){
					JSONObject jobj;
					try {
						jobj = new JSONObject(data);
						JSONObject jobj1 = new JSONObject(jobj.getString("data"));

						for (NameValuePair mPair : rtList) {
							isPreferences.updateSp(mPair.getName(), jobj1.getString(mPair.getValue()).replace("null", ""));
						}

						if (mCUApplication.isJPush()) {
							JPushHandler iJPushHandler = new JPushHandler(getApplicationContext());
							iJPushHandler.setAlias(Function.getCUMid(getApplicationContext()));
						}
					} catch (JSONException e) {}
				} else{
					Function.toastMsg(getApplicationContext(),errmsg);
				}

				// Reached on success, on a non-200 code and on a JSON error alike, so the flow
				// always goes on to the ad step or the main class.
				ireloginTask.setRun(false);
				if (mCUApplication.is5sAdvPage()) {
					toload5sAdv();

				} else {
					startActivity(new Intent(getApplicationContext(), mCUApplication.getMainCls()));
				}

			}
		};
		// Sends the relogin request; onCreate does nothing more, and the next screen opens only
		// from the callback.
		ireloginTask.cuLoadData(mCUApplication.getReLoginUrl(),mCUApplication.getReLoginParams(), iFinishCallback);

	}

	private void toload5sAdv() {

		final List<NameValuePair> rtList = mCUApplication.getAdvSaves();

		ReAsyncTask.CUFinishCallback iFinishCallback = new ReAsyncTask.CUFinishCallback() {
			@Override
			public void taskFinish(int code, String errmsg, String data) {
				if (code == 200) {
					JSONObject jobj;
					try {
						jobj = new JSONObject(data);
						JSONObject jobj1;
						try {
							// An empty array means no ad; main is opened, but flow continues and
							// the next line throws into the catch, which opens nothing more.
							if (jobj.getString("data").equals("[]")) {
								startActivity(new Intent(getApplicationContext(), mCUApplication.getMainCls()));
							}
							jobj1 = new JSONObject(jobj.getString("data"));
							// An empty or null ad image field opens main without saving any ad
							// fields.
							if (jobj1.getString(mCUApplication.getAdvMapName()).replace("null", "").equals("")) {
								startActivity(new Intent(getApplicationContext(), mCUApplication.getMainCls()));
							} else {
								for (NameValuePair mPair : rtList) {
									isPreferences.updateSp(mPair.getName(), jobj1.getString(mPair.getValue()).replace("null", ""));
								}

								mCUApplication.setAdvMap(jobj1.getString(mCUApplication.getAdvMapName()).replace("null", ""));
								if (mCUApplication.getAdvpageConfig().sType() == 1) {
									// Only ad type 1 takes its countdown from the server; parseInt
									// on an empty or non-numeric value throws, and main opens.
									mCUApplication.getAdvpageConfig().setTime(Integer.parseInt(jobj1.getString(mCUApplication.getAdvTimeName()).replace("null", "")));
								}
								// The ad page opens only through this download; every other branch
								// here opens the main class instead.
								toDownloadTask(jobj1.getString(mCUApplication.getAdvMapName()).replace("null", ""));
							}
						}catch (JSONException e) {
							// a missing field or data that is no object leaves the ad out ("[]" opened main above)
							if (!jobj.optString("data").equals("[]")) {
								startActivity(new Intent(getApplicationContext(), mCUApplication.getMainCls()));
							}
						}

					}catch (Exception e) {
						// an unreadable reply or countdown leaves the ad out
						startActivity(new Intent(getApplicationContext(), mCUApplication.getMainCls()));
					}
				} else{
					Function.toastMsg(getApplicationContext(),errmsg);
					startActivity(new Intent(getApplicationContext(), mCUApplication.getMainCls()));
				}
				// On a non-200 code the toast shows and main opens without the ad.
				iadvTask.setRun(false);
			}
		};

		iadvTask.cuLoadData(mCUApplication.getAdvUrl(),mCUApplication.getAdvParams(), iFinishCallback);

	}
	/**
	 * 下载广告图后打开广告页
	 */
	private void toDownloadTask(final String mpurl) {
		// The Handler binds to the looper of the thread that calls this method, so the ad page is
		// started there rather than on the download thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				startActivity(new Intent(getApplicationContext(), mCUApplication.getAdvPageCls()));
			}
		};

		new Thread() {

			@Override
			public void run() {
				String path = Function.urlToFileCachePath(getApplicationContext(), mpurl);
				Function.downloadFile(mpurl, path);

				// 可能出现下载失败，或下载未完成

				if (!Function.isExist(path)) {
					// A second, direct download is tried only when the first one left no file at
					// the path.
					Function.downloadFileDirect(mpurl, path);
				}

				// Sent whether or not either download produced a file, so the ad page opens even
				// when the image is absent.
				Message message = handler.obtainMessage(0, "");
				handler.sendMessage(message);
			}

		}.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		/**
		 * app退出设置
		 */
		if (isPreferences.getSp().getBoolean("cu_app_exit", false)) {
			finish();
		}
		
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
        // Destroying this activity ends the whole process, including screens started from it,
        // since starting the next screen does not finish this one.
        System.exit(0);
		super.onDestroy();
	}

}

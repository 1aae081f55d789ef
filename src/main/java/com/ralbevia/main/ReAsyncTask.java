package com.ralbevia.main;

import android.app.ActivityThread;
import android.os.AsyncTask;

import com.ralbevia.net.HttpUtil;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * POSTs a form to the server on a worker and hands the JSON reply's code, msg and whole text to
 * a callback on the UI thread. A load is ignored while the previous one runs, until the caller
 * clears the flag with setRun(false).
 */
public class ReAsyncTask {

	private boolean run;

	public interface CUFinishCallback {
		void taskFinish(int code, String errmsg, String data);
	}

	public void setRun(boolean run) {
		this.run = run;
	}

	public void cuLoadData(final String url, final List<NameValuePair> params, final CUFinishCallback cb) {
		if (run) {
			return;
		}
		run = true;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				return HttpUtil.queryStringForPost(url, params);
			}

			@Override
			protected void onPostExecute(String reply) {
				int code;
				String msg;
				try {
					JSONObject jobj = new JSONObject(reply);
					code = jobj.getInt("code");
					msg = jobj.optString("msg");
				} catch (Exception e) {
					// "601" (no reply) and unreadable text both end here
					code = 601;
					msg = ActivityThread.currentApplication().getString(R.string.cu_pull_to_refresh_network_error);
				}
				cb.taskFinish(code, msg, reply);
			}
		}.execute();
	}
}

/*
 * Shows the member's balance log in a pull-to-refresh list, one page of the server's cash_log_list
 * results at a time. Pulling down reloads page 1 and pulling up asks for page + 1. Both go through
 * load, which lets only one GetDataTask run at a time. The task posts the member id and token from
 * shared preferences with the page number. It turns each returned entry into a row of type label,
 * time and signed amount. On the UI thread those rows are merged into clst, the list behind the
 * SimpleAdapter.
 */
package com.calvobex.main;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's balance records (top-ups, escrow payments...), newest first, page by page.
 */
public class cashlogActivity extends Activity implements View.OnClickListener {

	private SharePreferences isPreferences;
	private PullToRefreshListView mPullListView;
	private SimpleAdapter iAdapter;
	/**
	 * Backing list of the SimpleAdapter. It is changed only in onPostExecute on the UI thread, and
	 * each change is followed by notifyDataSetChanged.
	 */
	private List<HashMap<String, Object>> clst = new ArrayList<HashMap<String, Object>>();
	private GetDataTask iGetDataTask;
	/**
	 * The page most recently asked for. load sets it before the task starts, and onPostExecute
	 * steps it back when a later page comes back empty.
	 */
	private int page = 1;
	/**
	 * Labels indexed by the cl_type value of an entry, positions 0 to 4. They are built in
	 * onCreate because getString needs the activity context.
	 */
	private String[] types;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cash_log);
		isPreferences = new SharePreferences(this);
		types = new String[] { getString(R.string.tv_cash_type_zero), getString(R.string.tv_cash_type_one),
				getString(R.string.tv_cash_type_two), getString(R.string.tv_cash_type_three), getString(R.string.tv_cash_type_four) };
		findViewById(R.id.tv_back).setOnClickListener(this);
		mPullListView = (PullToRefreshListView) findViewById(R.id.lv_list);
		// Pull-up loading is on and loading on scroll is off, so a further page is fetched only by
		// an explicit pull up.
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);
		iAdapter = new SimpleAdapter(this, clst, R.layout.cashloglist_item, new String[] { "c_type", "c_time", "c_money" },
				new int[] { R.id.tv_type, R.id.tv_time, R.id.tv_num });
		mPullListView.getRefreshableView().setAdapter(iAdapter);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				load(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				load(page + 1);
			}
		});
		// Opens the screen in a pull-down refresh, which is how page 1 is first requested; nothing
		// else in onCreate calls load.
		mPullListView.doPullRefreshing(true, 100);
	}

	/**
	 * Starts a task only when none is running and a network is available. Otherwise it closes the
	 * indicator matching the requested page, so the list does not stay in its refreshing state.
	 * The toast is shown only when no task is running, that is, when offline. A pull made during a
	 * running task just closes its indicator quietly.
	 */
	private void load(int pageToLoad) {
		if (iGetDataTask == null && comFunction.isWiFi_3G(this)) {
			// Set before execute because onPreExecute reads page to build the request. Example:
			// with page 3 shown, a pull up calls load(4), which sets page to 4.
			page = pageToLoad;
			iGetDataTask = new GetDataTask();
			iGetDataTask.execute();
			return;
		}
		if (iGetDataTask == null)
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		if (pageToLoad == 1)
			mPullListView.onPullDownRefreshComplete();
		else
			mPullListView.onPullUpRefreshComplete();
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
		if (v.getId() == R.id.tv_back)
			finish();
	}

	private class GetDataTask extends AsyncTask<String, Void, String> {
		String errorString;
		int errcode = 0;
		List<NameValuePair> paramsList;
		/**
		 * Filled off the UI thread and handed over to clst only in onPostExecute.
		 */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("page", page + ""));
		}

		@Override
		protected String doInBackground(String... params) {
			String result = httpUtil.queryStringForPost("cash_log_list", paramsList);
			// The literal "601" is kept as the error text and passed unchanged to toastMsg.
			if (result.equals("601")) {
				errorString = "601";
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(result);
				// A state of 0 means failure. Codes 130 and 250 get their own messages, and any
				// other code shows "err".
				if (jobj.getInt("state") == 0) {
					errcode = jobj.getInt("code");
					errorString = "err";
					if (errcode == 130)
						errorString = getString(R.string.err_130);
					if (errcode == 250)
						errorString = getString(R.string.err_250);
				} else {
					JSONArray jArray = jobj.getJSONArray("data");
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject entry = jArray.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						int type = entry.optInt("cl_type");
						// optInt yields 0 when cl_type is missing. A value outside 0 to 4 gives an
						// empty label instead of an index error.
						map.put("c_type", type >= 0 && type < types.length ? types[type] : "");
						map.put("c_time", entry.getString("cl_addtime"));
						// Always prints a sign and two decimals: 12.5 becomes "+12.50" and -3
						// becomes "-3.00". Locale.US keeps the decimal point a dot.
						map.put("c_money", String.format(Locale.US, "%+.2f", entry.getDouble("cl_money")));
						rows.add(map);
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so the next pull can start a new task whatever the outcome.
			iGetDataTask = null;
			if (errorString == null) {
				if (page == 1)
					clst.clear();
				clst.addAll(rows);
				// If page 4 returns no rows, page goes back to 3, so the next pull up asks for
				// page 4 again.
				if (rows.isEmpty() && page > 1)
					page--;
				iAdapter.notifyDataSetChanged();
			} else
				comFunction.toastMsg(errorString, cashlogActivity.this, errcode);
			// Page 1 closes the pull-down indicator and stamps the last-updated label. Any other
			// page closes the pull-up indicator.
			if (page == 1) {
				mPullListView.onPullDownRefreshComplete();
				mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
			} else
				mPullListView.onPullUpRefreshComplete();
		}
	}
}

/*
 * Lists one order's work log in a pull-to-refresh list. Pulling down reloads page 1, pulling up
 * requests the next page, and each reply's rows go into the shared list that the SimpleAdapter
 * shows. The page counter and iGetDataTask are shared between the refresh listener and
 * GetDataTask. Only one task runs at a time, and a pull made while one is pending is closed at
 * once without a request. onCreate asks the list to start refreshing when a network link exists,
 * and otherwise only shows a toast.
 */
package com.calvobex.main;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The work log of the order given by the "o_id" extra, newest first, paged from "work_log".
 */
public class worklogActivity extends Activity implements View.OnClickListener {

	private SharePreferences isPreferences;
	private TextView tv_back, tv_title;
	private PullToRefreshListView mPullListView;
	private SimpleAdapter iAdapter;
	/**
	 * Backs the adapter; each map's keys m_name, m_time and m_about match the from array bound to
	 * tv_name, tv_time and tv_content.
	 */
	private List<HashMap<String, Object>> wllst;
	private GetDataTask iGetDataTask;
	/**
	 * The page of the latest request; 1 means a fresh load that replaces the rows.
	 */
	private int page = 1;
	private String o_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.worklog);
		isPreferences = new SharePreferences(this);
		o_id = getIntent().getExtras().getString("o_id");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_worklog));

		wllst = new ArrayList<HashMap<String, Object>>();
		mPullListView = (PullToRefreshListView) findViewById(R.id.lv_list);
		mPullListView.setPullLoadEnabled(true);
		// Loading more needs an explicit pull-up; reaching the end of the list by scrolling does
		// not trigger it.
		mPullListView.setScrollLoadEnabled(false);
		ListView mListView = mPullListView.getRefreshableView();
		mListView.setDividerHeight(1);
		iAdapter = new SimpleAdapter(this, wllst, R.layout.wllist_item,
				new String[] {"m_name", "m_time", "m_about"},
				new int[] {R.id.tv_name, R.id.tv_time, R.id.tv_content});
		mListView.setAdapter(iAdapter);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (iGetDataTask == null) {
					// Reset before the task so that page 1 is sent and the old rows are cleared
					// when the reply arrives.
					page = 1;
					iGetDataTask = new GetDataTask();
					iGetDataTask.execute();
				} else
					mPullListView.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (iGetDataTask == null) {
					// Incremented before the request; after a pull-down loads page 1, two pull-ups
					// ask for pages 2 and 3.
					page++;
					iGetDataTask = new GetDataTask();
					iGetDataTask.execute();
				} else
					mPullListView.onPullUpRefreshComplete();
			}
		});
		if (comFunction.isWiFi_3G(this))
			mPullListView.doPullRefreshing(true, 200);
		else
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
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
		String errorString;
		int errcode = 0;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;

		@Override
		protected void onPreExecute() {
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("bill_id", o_id));
			// page changes only when no task is running, so the value sent here is the same one
			// doInBackground and onPostExecute test later.
			paramsList.add(new BasicNameValuePair("page", page + ""));
		}

		@Override
		protected String doInBackground(String... params) {
			String re = httpUtil.queryStringForPost("work_log", paramsList);
			if (re.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(re);
					// On state 0, codes 201, 202, 130, 102 and 250 map to their string resources
					// and other codes show "err".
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
						JSONArray jArray = jobj.getJSONArray("data");
						// A page-1 reply replaces the rows; later pages are appended after them in
						// the order the server returns.
						if (page == 1)
							wllst.clear();
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject o = jArray.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							// A JSON null read by getString becomes the text "null", and the
							// replace shows it as empty.
							map.put("m_name", o.getString("m_nickname").replace("null", ""));
							map.put("m_time", o.getString("wl_addtime").replace("null", ""));
							map.put("m_about", o.getString("wl_content").replace("null", ""));
							wllst.add(map);
						}
					}
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iGetDataTask = null;
			// The adapter is refreshed only on success; on an error a toast appears and the rows
			// already shown stay.
			if (errorString == null) {
				iAdapter.notifyDataSetChanged();
			} else {
				comFunction.toastMsg(errorString, worklogActivity.this, errcode);
				errorString = null;
			}
			// page decides which indicator to close: page 1 ends the pull-down and sets the
			// last-updated label to the current time, and later pages end the pull-up.
			if (page == 1) {
				mPullListView.onPullDownRefreshComplete();
				mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
			} else {
				mPullListView.onPullUpRefreshComplete();
			}
		}
	}
}

/*
 * Lists decoration knowledge articles from the server's dc_knowledge endpoint in a pull-to-refresh
 * list. Tapping a row opens knowledgDesActivity with that article's dk_id. Pull down requests page
 * 1 and pull up page + 1, and load hands the wanted page to one GetDataTask as its string
 * parameter. The task posts the member id, token and page, then maps each article to a row keyed
 * for ComListAdapter. On the UI thread it replaces or extends zslst, and page moves forward only
 * after a successful load.
 */
package com.calvobex.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.ComListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged list of decoration knowledge articles; a row opens the article.
 */
public class knowledgListActivity extends Activity implements View.OnClickListener {

	/**
	 * Passed to ComListAdapter as its tag argument.
	 */
	private String TAG = "knowledgList";
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private SharePreferences isPreferences;
	/**
	 * Backs the adapter, and the row click reads zs_id at the same index, so rows and list must
	 * stay in step. It is changed only in onPostExecute.
	 */
	private List<HashMap<String, Object>> zslst;
	private ComListAdapter iComListAdapter;
	private GetDataTask iGetDataTask;
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knowledg_list);
		isPreferences = new SharePreferences(this);

		findViewById(R.id.tv_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.tv_zhishi));

		mPullListView = (PullToRefreshListView) findViewById(R.id.lv_list);
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);
		mListView = mPullListView.getRefreshableView();
		zslst = new ArrayList<HashMap<String, Object>>();
		// The key at each position fills the view id at the same position: zs_map goes to iv_map,
		// zs_title to tv_title and zs_time to tv_time.
		iComListAdapter = new ComListAdapter(this, (GITMApplication) getApplication(), TAG, null, zslst,
				R.layout.zslist_item, new String[] { "zs_map", "zs_title", "zs_time" },
				new int[] { R.id.iv_map, R.id.tv_title, R.id.tv_time });
		mListView.setAdapter(iComListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(knowledgListActivity.this, knowledgDesActivity.class)
						.putExtra("dk_id", zslst.get(position).get("zs_id").toString()));
			}
		});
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
		mPullListView.doPullRefreshing(true, 100);
	}

	/**
	 * page itself is not changed here; only the task's result moves it. When offline, or while a
	 * task is running, both indicators are closed because either pull may be the active one.
	 * Example: with page 2 shown, a pull up calls load(3) and the task receives "3".
	 */
	private void load(int pageToLoad) {
		if (!comFunction.isWiFi_3G(this))
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		else if (iGetDataTask == null) {
			iGetDataTask = new GetDataTask();
			// AsyncTask parameters are Strings here, so the page is passed as text and parsed back
			// in doInBackground.
			iGetDataTask.execute(pageToLoad + "");
			return;
		}
		mPullListView.onPullDownRefreshComplete();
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
		switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
		}
	}

	/**
	 * Loads one page of dc_knowledge; page 1 replaces the list, later pages append.
	 */
	private class GetDataTask extends AsyncTask<String, Void, String> {
		List<NameValuePair> paramsList;
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		String errorString;
		int errcode = 0;
		/**
		 * Kept on the task so onPostExecute knows whether to clear the list and which indicator to
		 * close.
		 */
		int pageToLoad;

		@Override
		protected void onPreExecute() {
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
		}

		@Override
		protected String doInBackground(String... params) {
			pageToLoad = Integer.parseInt(params[0]);
			// Added here rather than in onPreExecute, because only doInBackground receives the
			// page parameter.
			paramsList.add(new BasicNameValuePair("page", pageToLoad + ""));
			String result = httpUtil.queryStringForPost("dc_knowledge", paramsList);
			if (result.equals("601"))
				errorString = "601";
			else {
				try {
					JSONObject jobj = new JSONObject(result);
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
							HashMap<String, Object> map = new HashMap<String, Object>();
							// The article id is stored under zs_id and later sent to the detail
							// screen as "dk_id".
							map.put("zs_id", jArray.getJSONObject(i).getString("dk_id"));
							// Removes the text "null" that a JSON null yields when read as a
							// string, leaving the field empty.
							map.put("zs_map", jArray.getJSONObject(i).getString("dk_facemap").replace("null", ""));
							map.put("zs_title", jArray.getJSONObject(i).getString("dk_title").replace("null", ""));
							map.put("zs_time", jArray.getJSONObject(i).getString("dk_addtime").replace("null", ""));
							rows.add(map);
						}
					}
				} catch (Exception e) {
					// A reply that cannot be parsed, or that lacks a field, counts as a failure
					// with "err", and page stays as it was.
					errorString = "err";
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iGetDataTask = null;
			if (errorString == null) {
				// The page number only moves on once the page has arrived.
				page = pageToLoad;
				// Page 1 clears the list first, so a pull down shows a fresh list instead of
				// repeating rows already shown.
				if (pageToLoad == 1)
					zslst.clear();
				zslst.addAll(rows);
				iComListAdapter.notifyDataSetChanged();
			} else
				comFunction.toastMsg(errorString, knowledgListActivity.this, errcode);
			// The indicator is chosen by the page this task fetched, not by page, which is set
			// only on success.
			if (pageToLoad == 1) {
				mPullListView.onPullDownRefreshComplete();
				mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
			} else
				mPullListView.onPullUpRefreshComplete();
		}
	}
}

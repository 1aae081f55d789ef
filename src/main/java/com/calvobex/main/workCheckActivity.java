/*
 * Shows the check records for one bill in a pull-to-refresh list and loads them from the server
 * page by page. Pulling down reloads page 1 and replaces the rows; pulling up requests the next
 * page and appends it. GetDataTask makes the request, and the field iGetDataTask doubles as a busy
 * flag, so only one load runs at a time. page is shared by the listeners and the task, which uses
 * it to choose between replacing and appending and to decide which refresh to complete.
 */
package com.calvobex.main;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.WLListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class workCheckActivity extends Activity implements View.OnClickListener {

	private TextView tv_back, tv_title;
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	
	private GetDataTask iGetDataTask;
	/**
	 * Page to request next; 1 means a fresh load.
	 */
	private int page = 1;
	private WLListAdapter iWLListAdapter;
	/**
	 * Rows behind the adapter. They change only in onPostExecute, on the UI thread.
	 */
	private List<HashMap<String, Object>> wllst;
	
	private SharePreferences isPreferences;
	private String TAG = "workCheck";
	private String o_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.worklog);
		isPreferences = new SharePreferences(workCheckActivity.this);
		// o_id from the launching intent is sent as bill_id with every page request.
		o_id = getIntent().getExtras().getString("o_id");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_o_tocheck));  

		wllst = new ArrayList<HashMap<String, Object>>();
		mPullListView = (PullToRefreshListView) findViewById(R.id.lv_list);
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);
		mListView = mPullListView.getRefreshableView();
		mListView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
		mListView.setFocusable(false);
		mListView.setVerticalScrollBarEnabled(true);
		mListView.setDividerHeight(0);
		// Each key in the from-array fills the view at the same index; for example, "m_name" goes
		// to tv_name. The rows built in doInBackground use these keys.
		iWLListAdapter = new WLListAdapter(workCheckActivity.this, (GITMApplication)getApplication(),
				TAG, wllst, R.layout.wclist_item, new String[]{"m_logo","m_name","m_time","m_about","m_maps"},
				new int[] {R.id.iv_logo, R.id.tv_name, R.id.tv_time,
				R.id.tv_about,R.id.ll_mpas});
        mListView.setAdapter(iWLListAdapter);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				if(iGetDataTask == null){
					page = 1;
					iGetDataTask = new GetDataTask();
					iGetDataTask.execute();
				}else{
					mPullListView.onPullDownRefreshComplete();
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				if(iGetDataTask == null){
					// Page is advanced before the request; onPostExecute steps it back if the load
					// fails, but not if it comes back empty.
					page++;
					iGetDataTask = new GetDataTask();
					iGetDataTask.execute();
				}else{
					mPullListView.onPullUpRefreshComplete();
				}
			}
		});
		mPullListView.doPullRefreshing(true, 200);
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_back://返回
			finish();
			break;
		}
	}
	@Override
	protected void onResume() {
		// The check screen sets this flag after a successful submit, and a refresh is then
		// requested whenever this screen resumes.
		if(isPreferences.getSp().getBoolean("wkcheckset", false)){
			mPullListView.doPullRefreshing(true, 100);
		}
		super.onResume();
		
	}
	/**
	 *获取验收列表
	 */
	private class GetDataTask extends AsyncTask<String, Void, String> {
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		JSONArray jArray = null;
		int errcode = 0;
		/**
		 * This page's rows are built in the background and handed to wllst only on the UI thread.
		 */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		@Override
		protected void onPreExecute() {
			errorString = null;
			// 建立一个NameValuePair数组，用于存储欲传送的参数
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("page", page+""));
			paramsList.add(new BasicNameValuePair("bill_id", o_id));
		}
		@Override
		protected String doInBackground(String... params) {
			// 建立HttpPost连线
			String requery = httpUtil.queryStringForPost("yanshou_list", paramsList);
			Log.i("", "tag sss sucss=2=" + requery);
			// A reply of exactly "601" is not parsed. The string itself becomes the error text.
			if(requery.equals("601")){errorString = "601";}
			else{
				try{
					jobj = new JSONObject(requery);
					if(jobj.getInt("state")==0){
						errcode = jobj.getInt("code");
						errorString = "err";
						if(jobj.getInt("code")==201){
							errorString = getString(R.string.err_201);
						}
						if(jobj.getInt("code")==130){
							errorString = getString(R.string.err_130);
						}
						if(jobj.getInt("code")==102){
							errorString = getString(R.string.err_102);
						}
						if(jobj.getInt("code")==350){
							errorString = getString(R.string.err_350);
						}
						if(jobj.getInt("code")==250){
							errorString = getString(R.string.err_250);
						}
					}else{
						// A state other than 0 means success, and data holds this page's rows. An
						// empty array adds nothing, but the page is still counted.
						jArray = jobj.getJSONArray("data");
						int len = jArray.length();
						// The page's rows are gathered here; onPostExecute puts them in the list.
						for(int i=0;i<len;i++){
							HashMap<String, Object> map = new HashMap<String, Object>();
							// If any field is missing, the call throws and the catch sets
							// errorString. The rows already built for this page are then dropped,
							// because onPostExecute adds rows only on success.
							map.put("ys_id", jArray.getJSONObject(i).getString("ys_id").toString());
							map.put("m_about", jArray.getJSONObject(i).getString("ys_content").toString());
							map.put("m_state", jArray.getJSONObject(i).getString("ys_state").toString());
							map.put("m_logo", jArray.getJSONObject(i).getString("m_logo").toString());
							map.put("m_name", jArray.getJSONObject(i).getString("m_nickname").toString());
							map.put("m_maps", jArray.getJSONObject(i).getString("ys_map").toString());
							// The time text is computed from the row's add time and the now_time
							// value sent with that row.
							map.put("m_time", comFunction.timeShow(jArray.getJSONObject(i).getString("ys_addtime").toString(), 
									jArray.getJSONObject(i).getString("now_time").toString()));
							
							rows.add(map);
						}
					}
				}catch(Exception e){Log.i("", "tag sss sucss=="+e.getMessage());errorString = getString(R.string.err_300);}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			iGetDataTask = null;
			// failed is kept because errorString is cleared below, yet the page rollback still
			// depends on it.
			boolean failed = errorString != null;
			if (errorString == null){
				// On page 1 the old rows are dropped before new ones are added. Later pages
				// append to the list.
				if(page==1){wllst.clear();	}
				wllst.addAll(rows);
				iWLListAdapter.notifyDataSetChanged();
			}else{
				comFunction.toastMsg(errorString, workCheckActivity.this, errcode);
				errorString = null;
			}	
			// page==1 marks a pull-down load. After a failed pull-up, page steps back by one, for
			// example from 2 to 1, so the next pull-up asks for page 2 again.
			if(page==1){
				mPullListView.onPullDownRefreshComplete();
				mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
			}else{
				mPullListView.onPullUpRefreshComplete();
				if(failed){page = page - 1;}
			}
		}
	} 
}

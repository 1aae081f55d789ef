/*
 * Shows a paged, pull-to-refresh list of orders fetched from the server's "my_can_rfdlist"
 * endpoint and lets the user pick one. onCreate binds the list to an adapter over the shared olst
 * rows and starts one pull-down refresh. Each pull starts a GetDataTask unless one is already
 * running, which the iGetDataTask field tracks. The task sends the stored member id, token, city
 * id and current page, turns the JSON "data" array into row maps in the background, and on the UI
 * thread either replaces the list (page 1) or appends to it. Tapping a row stores its bill id
 * under "sl_oid" in preferences and closes the screen.
 */
package com.calvobex.main;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.OLListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class selectOrderActivity extends Activity implements OnClickListener{
	private SharePreferences isPreferences;
	private String TAG = "selectOrder";
	private TextView tv_back,tv_title;
	private ListView mListView;
	private PullToRefreshListView mPullListView;
	private OLListAdapter iOLListAdapter;
	private GetDataTask iGetDataTask;
	/**
	 * Page number sent to the server; 1 means the list is rebuilt and higher values append.
	 * Pull-down resets it to 1, pull-up raises it by one, and a failed pull-up lowers it again.
	 */
	private int page = 1;
	/**
	 * Backing rows shared with the adapter; they are cleared and filled only in onPostExecute, on
	 * the UI thread, so adapter notifications stay in step with the data.
	 */
	private List<HashMap<String,Object>> olst;
	private OnClickListener	myOnItemClickListener = new OnClickListener() {
        @Override  
        public void onClick(View v) {
        	int position = (Integer) v.getTag();
        }
	};	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storder_list);
		isPreferences = new SharePreferences(this);
		tv_back = (TextView)(findViewById(R.id.tv_back));
		tv_back.setOnClickListener(selectOrderActivity.this);
		tv_title = (TextView)(findViewById(R.id.tv_title));
		tv_title.setText(getString(R.string.tv_select_order));
		olst = new ArrayList<HashMap<String,Object>>();
		mPullListView = (PullToRefreshListView) findViewById(R.id.lv_list);
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false); 
		mListView = mPullListView.getRefreshableView();
		// Blocking descendant focus lets a tap on a row reach the item-click listener even when
		// the row layout holds focusable children.
		mListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mListView.setFocusable(false);
        mListView.setVerticalScrollBarEnabled(true);
        mListView.setDividerHeight(1);
		// Each row map supplies the four keys listed, which the adapter binds to the four view ids
		// in the same order; "o_oid" is kept in the map without being bound, and the item click
		// reads it.
		iOLListAdapter = new OLListAdapter(this,(GITMApplication)getApplication(),TAG,myOnItemClickListener,olst,R.layout.orderlist_sub_item2,
				new String[] {"o_map","o_name","o_id","o_time"},
				new int[] {R.id.iv_map, R.id.tv_name, R.id.tv_oid, R.id.tv_time});
		mListView.setAdapter(iOLListAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view, int position,  
					long id) {  //点击订单，保存订单ID并返回
				// Stores the raw bill id from "o_oid", not the labelled "o_id" text shown in the
				// row.
				isPreferences.updateSp("sl_oid", olst.get(position).get("o_oid").toString());
				finish();
				}  
		});  
		mPullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A null task field means no load is running; resetting to page 1 makes the result
				// replace the list. When a load is running, the refresh indicator is closed at
				// once.
				if (iGetDataTask == null){
					page = 1;	
					iGetDataTask = new GetDataTask();
					iGetDataTask.execute();	
				} else
					mPullListView.onPullDownRefreshComplete();				
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Only one load runs at a time. A pull made while a task is still running is ended
				// at once without changing the page, and a failed load steps the page back, so a
				// pull-up can never skip a page.
				if (iGetDataTask == null){
					page ++;
					iGetDataTask = new GetDataTask();
					iGetDataTask.execute();	
				} else
					mPullListView.onPullUpRefreshComplete();				
			}		
		});
		mPullListView.doPullRefreshing(true, 100);	//打开页面时自动刷新一次
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.tv_back:		
			finish();
			break;
		}	
	}
	/**
	 * Fields are filled in doInBackground and read in onPostExecute; a non-null errorString marks
	 * the load as failed.
	 */
	private class GetDataTask extends AsyncTask<String, Void, String> {
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		JSONArray jArray = null;
		int errcode = 0;
		List<HashMap<String,Object>> rows = new ArrayList<HashMap<String,Object>>();
		@Override
		protected void onPreExecute() {
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			// Parameters are read on the UI thread before the background work, so the page value
			// is fixed when the task starts; a missing preference sends an empty string.
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("city_id", isPreferences.getSp().getString("city_id", "")));
			paramsList.add(new BasicNameValuePair("page", page+""));	
		}
		@Override
		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost("my_can_rfdlist", paramsList);
			Log.i("", "tag sss sucss=2=" + requery);
			// A raw "601" reply is not parsed as JSON but handed to toastMsg as it stands.
			if (requery.equals("601")){
				errorString = "601";
			} else {		
				try{					
					jobj = new JSONObject(requery);	
					// State 0 marks a server error: the code is kept for toastMsg, and "err" is
					// replaced with a localized message for five known codes, e.g. code 130 gives
					// err_130 while code 999 stays "err".
					if (jobj.getInt("state")==0){
						errcode = jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code")==201){
							errorString = getString(R.string.err_201);
						}
						if (jobj.getInt("code")==130){
							errorString = getString(R.string.err_130);
						}
						if (jobj.getInt("code")==102){
							errorString = getString(R.string.err_102);
						}
						if (jobj.getInt("code")==350){
							errorString = getString(R.string.err_350);
						}
						if (jobj.getInt("code")==250){
							errorString = getString(R.string.err_250);
						} 
					} else{
						jArray = jobj.getJSONArray("data");
						int len = jArray.length();
						// The page's rows are gathered here; onPostExecute puts them in the list.
						for (int i = 0; i < len; i++) {   //循环大数组
							HashMap<String,Object> map=new HashMap<String,Object>(); 
							map.put("o_oid", jArray.getJSONObject(i).getString("bill_id").toString()); 
							// The display fields get a label from string resources put in front of
							// the raw value.
							map.put("o_id", getString(R.string.tv_oid_tab)+jArray.getJSONObject(i).getString("bill_id").toString());
							map.put("o_time", getString(R.string.tv_otime_tab)+jArray.getJSONObject(i).getString("bill_addtime").toString());
							map.put("o_name", jArray.getJSONObject(i).getString("m_nickname").toString());
							map.put("o_map", jArray.getJSONObject(i).getString("m_facelogo").toString());
							rows.add(map);
						}						
					}			
				}  catch (Exception e) {errorString = getString(R.string.err_300);}					
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// Clearing the field first lets the next pull start a new task.
			iGetDataTask = null;
			boolean failed = errorString != null;
			if (errorString == null) {		
				// Page 1 replaces the list, so a pull-down refresh does not duplicate rows.
				if (page == 1){
					olst.clear();
				}
				olst.addAll(rows);
				iOLListAdapter.notifyDataSetChanged();
			} else {
				comFunction.toastMsg(errorString,selectOrderActivity.this,errcode);
				errorString = null;
			}	
			// The page decides which indicator to close. Example: on page 3 a pull-up raises it to
			// 4; if that load fails it drops back to 3, so the next pull-up asks for 4 again.
			if (page == 1){
				mPullListView.onPullDownRefreshComplete();
        		mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());	
			} else {
				mPullListView.onPullUpRefreshComplete();
				if (failed){
					page = page - 1;
				}
			}
		}
	}	
}

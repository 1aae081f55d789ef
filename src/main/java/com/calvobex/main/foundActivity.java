/*
 * Shows a paged feed of posts loaded from the "all_discovery" request, with pull-to-refresh on
 * both ends. A pull-down reloads page 1 and a pull-up asks for the next page. Each load runs a
 * GetDataTask, which parses the JSON into row maps in the background and merges them into fxlst on
 * the UI thread. The adapter reads fxlst directly. Tapping a row's upvote button runs an
 * UpvoteTask, which on success flips that row's praise state and count locally without reloading.
 * A non-null task field marks a request in flight, so at most one load and one upvote run at a
 * time.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.FXListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class foundActivity extends Activity implements View.OnClickListener{
	private String TAG="found";
	private TextView tv_back,tv_title;
	private SharePreferences isPreferences;
	/**
	 * Rows shared with the adapter, each a map keyed by names such as "dynamic_id", "m_upcnt" and
	 * "m_upstate"; only onPostExecute of the tasks changes it.
	 */
	private List<HashMap<String, Object>> fxlst;
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private FXListAdapter iFXListAdapter;
	/**
	 * Non-null while a load is running; onPostExecute sets it back to null, which lets the next
	 * pull start a request.
	 */
	private GetDataTask iGetDataTask;
	private UpvoteTask iUpvoteTask;
	/**
	 * One-based page number sent with each load; after a finished load it is the last page in the
	 * list.
	 */
	private int page=1;
	@Override   
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.found);
		isPreferences=new SharePreferences(this);
		tv_back=(TextView) findViewById(R.id.tv_back);
		tv_back.setVisibility(View.GONE);
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_faxian));
		fxlst=new ArrayList<HashMap<String,Object>>();
		mPullListView=(PullToRefreshListView) findViewById(R.id.lv_list);
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);
		mListView=mPullListView.getRefreshableView();
		mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		mListView.setVerticalScrollBarEnabled(true);
		mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.cr_gray1)));
		// Divider height is 5 dp converted to pixels, for example 10 px on a screen with density
		// 2.0.
		mListView.setDividerHeight((int) (5* getResources().getDisplayMetrics().density));
		
		// The key and id arrays pair up by index, so "m_logo" fills iv_logo, "m_upcnt" fills
		// tv_mupvote, and so on; the click listener passed here receives taps on the row buttons.
		iFXListAdapter=new FXListAdapter(foundActivity.this,(GITMApplication) getApplication(),TAG,myOnItemClickListener,
				fxlst,R.layout.fdlist_item,
				new String[] {"m_logo","m_name","m_time","m_about","m_maps","m_upcnt","m_rptcnt"},
				new int[] {R.id.iv_logo,R.id.tv_name,R.id.tv_time,R.id.tv_about,R.id.ll_mpas,R.id.tv_mupvote,R.id.tv_mreply});
		mListView.setAdapter(iFXListAdapter);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()  {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(iGetDataTask==null){
					page=1;
					iGetDataTask = new GetDataTask();
					iGetDataTask.execute();
				}else{
					// When a load is already running, the gesture is only closed, and page is left
					// untouched.
					mPullListView.onPullDownRefreshComplete();
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(iGetDataTask==null){
					// Page advances before the request is sent; a failed load-more gives it back in
					// onPostExecute.
					page=page+1;
					iGetDataTask = new GetDataTask();
					iGetDataTask.execute();
				}else{
					mPullListView.onPullUpRefreshComplete();
				}
			}

		});	
		// Triggers the pull-down refresh at start so the first page loads when the screen opens.
		mPullListView.doPullRefreshing(true, 200);
	}
	
	private View.OnClickListener myOnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view's tag is read as the row's index into fxlst.
			int position = (Integer) v.getTag(); 
			switch(v.getId())
			{
				case R.id.tv_mupvote:
					// An empty stored mtoken counts as logged out, so an upvote tap opens the
					// login screen instead.
					if(!isPreferences.getSp().getString("mtoken","").equals("")){//登录了
						doUpvote(fxlst.get(position).get("dynamic_id").toString(),position);
					}else{
						startActivity(new Intent(foundActivity.this, loginActivity.class));
					}
					break;
				case R.id.tv_mreply:
					startActivity(new Intent(
							foundActivity.this,foundDesActivity.class)
								.putExtra("dynamic_id", fxlst.get(position).get("dynamic_id").toString()));
					break;
			}			
		}
	};
	
	/**
	 * Needs a network connection; when an upvote is already running, the new tap is dropped
	 * without any message. The position travels as a string because the task takes String
	 * parameters, and it is parsed back in doInBackground.
	 */
	private void doUpvote(String dis_id,int position) {
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink),this,0);
			return;
		}else  if(iUpvoteTask==null){
			iUpvoteTask = new UpvoteTask();
			iUpvoteTask.execute(new String[] {dis_id,position+""});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The foundDes_resh flag causes one reload from page 1 and is then cleared, so later
		// resumes do not reload again.
		if(isPreferences.getSp().getBoolean("foundDes_resh", false)){
			mPullListView.doPullRefreshing(true, 200);
			isPreferences.updateSp("foundDes_resh", false);
		}
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		
		}	
		
	}
	
	
	private class GetDataTask extends AsyncTask<String, Void, String> {
		/**
		 * A null errorString means success; otherwise it holds the text shown in the toast.
		 */
		String	errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj=null;
		JSONArray jArray=null;
		int errcode=0;
		/**
		 * Filled on the background thread and read only in onPostExecute, after doInBackground has
		 * finished.
		 */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		@Override
		protected void onPreExecute() {
			errorString = null;
			paramsList= new ArrayList<NameValuePair>();
			// Missing preference values are sent as empty strings.
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid","")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken","")));
			paramsList.add(new BasicNameValuePair("city_id",isPreferences.getSp().getString("city_id","")));
			paramsList.add(new BasicNameValuePair("page",page+""));
		}
		
		@Override
		protected String doInBackground(String... params) {
			String requery=httpUtil.queryStringForPost("all_discovery",paramsList);
			Log.i("", "tag sss sucss=2="+requery);					
			// A raw reply of "601" is not parsed and becomes the error text itself.
			if(requery.equals("601")){
				errorString = "601";
			}else{
				try {
					jobj=new JSONObject(requery);
					// State 0 is a failure: known codes such as 350 map to their string resource,
					// other codes keep the text "err", and errcode goes to toastMsg.
					if(jobj.getInt("state")==0){
						errcode=jobj.getInt("code");
						errorString = "err";
						if(jobj.getInt("code") ==201)errorString=getString(R.string.err_201);	
						if(jobj.getInt("code") ==130)errorString=getString(R.string.err_130);	
						if(jobj.getInt("code") ==102)errorString=getString(R.string.err_102);
						if(jobj.getInt("code") ==350)errorString=getString(R.string.err_350);
						if(jobj.getInt("code") ==250)errorString=getString(R.string.err_250);
					}else{
						jArray=jobj.getJSONArray("data");
						int len = jArray.length();
						// The page's rows are gathered here; onPostExecute puts them in the list.
						for(int i=0;i<len;i++){
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("dynamic_id", jArray.getJSONObject(i).getString("dynamic_id").toString());
							map.put("m_id", jArray.getJSONObject(i).getString("publisher_mid").toString());
							map.put("m_about", jArray.getJSONObject(i).getString("publish_content").toString());
							map.put("m_type", jArray.getJSONObject(i).getString("publisher_type").toString());
							map.put("m_logo", jArray.getJSONObject(i).getString("publisher_avatar").toString());
							map.put("m_name", jArray.getJSONObject(i).getString("publisher_nickname").toString());
							map.put("m_maps", jArray.getJSONObject(i).getString("publish_photos").toString());
							// The displayed time comes from publish_time measured against the
							// server's now_time, not the device clock.
							map.put("m_time", comFunction.timeShow(
									jArray.getJSONObject(i).getString("publish_time").toString(),
									jArray.getJSONObject(i).getString("now_time").toString()));
							map.put("m_upcnt", jArray.getJSONObject(i).getString("praise_number").toString());
							map.put("m_rptcnt", jArray.getJSONObject(i).getString("comment_number").toString());
							map.put("m_upstate", jArray.getJSONObject(i).getString("praise_state").toString());
							rows.add(map);
						}
					}
				} catch (Exception e) {
					Log.i("", "tag sss sucss=="+e.getMessage());
					errorString = getString(R.string.err_300);
				}
			}	
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Cleared first so that a new pull can start even after this load failed.
			iGetDataTask = null;
			if (errorString == null) {
				// Page 1 replaces the list and later pages append to it.
				if(page==1){
					fxlst.clear();
				}
				fxlst.addAll(rows);
				iFXListAdapter.notifyDataSetChanged();
			} else {
				comFunction.toastMsg(errorString,foundActivity.this,errcode);
			}
			// Page 1 came from a pull-down, so that indicator is closed and the update time is
			// set; for example, a failed pull-up to page 3 closes the pull-up indicator, and page
			// then drops back to 2.
			if(page==1){
				mPullListView.onPullDownRefreshComplete();
				mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
			}else {
				mPullListView.onPullUpRefreshComplete();
			}
			// A failed pull-up gives its page back, so the next pull-up asks for that page again.
			if (errorString != null) {
				if (page > 1) page = page - 1;
				errorString = null;
			}
		}
	}
	
	/**
	 * Sends "dis_upvote" for one post; params[0] is the dynamic_id and params[1] is the row
	 * position, and a cancelable progress dialog is shown while the request runs.
	 */
	private class UpvoteTask extends AsyncTask<String, Void, String> {
		String	errorString;
		List<NameValuePair> paramsList;
		final ProgressDialog pd = new ProgressDialog(foundActivity.this);
		JSONObject jobj=null;
		int code=0;
		int position=-1;
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList= new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid","")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken","")));
		}

		@Override
		protected String doInBackground(String... params) {
			// The position is kept in a field so onPostExecute knows which row to update.
			position=Integer.parseInt(params[1]);
			paramsList.add(new BasicNameValuePair("dis_id",params[0]));
			String requery=httpUtil.queryStringForPost("dis_upvote",paramsList);
			if(requery.equals("601")){
				errorString = "601";
			}else{
				try {
					jobj=new JSONObject(requery);
					// Only state 0 is treated as an error; any other state counts as success
					// without reading the rest of the reply.
					if(jobj.getInt("state")==0){
						code=jobj.getInt("code");	
						errorString="err";
						if(jobj.getInt("code") ==201)errorString=getString(R.string.err_201);
						if(jobj.getInt("code") ==202)errorString=getString(R.string.err_202);
						if(jobj.getInt("code") ==130)errorString=getString(R.string.err_130);	
						if(jobj.getInt("code") ==102)errorString=getString(R.string.err_102);
						if(jobj.getInt("code") ==350)errorString=getString(R.string.err_350);
						if(jobj.getInt("code") ==250)errorString=getString(R.string.err_250);
						if(jobj.getInt("code") ==300)errorString=getString(R.string.err_300);
					}
				}catch (Exception e) {
					errorString = getString(R.string.err_300);
				}	
			}				
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {	
			iUpvoteTask = null;
			// The dialog may already have been closed by the user, since it is cancelable.
			if(pd.isShowing()){
				pd.cancel();
			}
			// On success the row is toggled locally: with m_upstate "0" and m_upcnt "3" it becomes
			// "1" and "4", and a second success returns it to "0" and "3".
			if (errorString == null) {
				int m_upcnt=Integer.parseInt(fxlst.get(position)
						.get("m_upcnt").toString());
				if(fxlst.get(position)
						.get("m_upstate").toString().equals("0")){
					fxlst.get(position).put("m_upstate", "1");
					m_upcnt=m_upcnt+1;
				}else{
					fxlst.get(position).put("m_upstate", "0");
					m_upcnt=m_upcnt-1;
				}
				// Keeps the count from going below zero when an unvote meets a count that is
				// already 0.
				if(m_upcnt<0)m_upcnt=0;
				fxlst.get(position).put("m_upcnt", m_upcnt+"");
				iFXListAdapter.notifyDataSetChanged();
			} else {
				comFunction.toastMsg(errorString,foundActivity.this,code);
				errorString = null;
			}
		}
	}

}

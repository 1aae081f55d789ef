/*
 * Shows another user's posts in a pull-to-refresh list, fetched from the server a page at a time,
 * and lets the user toggle an upvote on a post or open its detail screen. onCreate reads the other
 * user's id from the launching intent, binds the shared row list fxlst to the adapter and starts a
 * pull-down refresh. Pull-down and pull-up both run GetDataTask, and taps on a row's upvote button
 * run UpvoteTask. Each task is held in a field that stays non-null while it runs, so only one of
 * each kind runs at a time. onResume refreshes again when the foundDes_resh preference flag is
 * set.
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
import android.view.View.OnClickListener;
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

public class personalFoundActivity extends Activity implements OnClickListener{
	private String TAG="personalFound";
	private TextView tv_back;//返回键
	private TextView tv_title;//Title
	
	/**
	 * Rows backing the adapter, one map per post keyed by dynamic_id and the m_* names; both tasks
	 * change it only in onPostExecute, on the UI thread.
	 */
	private List<HashMap<String,Object>> fxlst;
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private FXListAdapter iFXListAdapter;
	
	/**
	 * Non-null while a fetch is running; the refresh callbacks check it to ignore overlapping
	 * pulls, and onPostExecute clears it.
	 */
	private GetDataTask iGetDataTask;//提交请求
	/**
	 * One-based page sent to the server; page 1 means the fetched rows replace the list instead of
	 * being appended.
	 */
	private int page=1;
	private String m_id;//对方用户id
	
	/**
	 * Same guard as iGetDataTask, for upvote requests.
	 */
	private UpvoteTask iUpvoteTask;//提交请求
	private SharePreferences isPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.found);
		
		isPreferences = new SharePreferences(this);
		
		//back
		tv_back=(TextView)findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		//Title
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_p_found));
		
		//获取数据
		m_id=this.getIntent().getExtras().getString("m_id");
		
		fxlst = new ArrayList<HashMap<String,Object>>();
		//ListView
		mPullListView=(PullToRefreshListView)findViewById(R.id.lv_list);
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);
		mListView=mPullListView.getRefreshableView();
		mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		mListView.setVerticalScrollBarEnabled(true);
		mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.cr_gray1))); //设置分割线的颜色    
		// Five density-independent pixels turned into pixels, e.g. density 2.0 gives a 10 px
		// divider.
		mListView.setDividerHeight((int)(5*getResources().getDisplayMetrics().density));    //设置分割线的高度
		
		// Keys and view ids pair up by position, so m_logo fills iv_logo and m_upcnt fills
		// tv_mupvote; the row buttons get myOnItemClickListener.
		iFXListAdapter=new FXListAdapter(this,(GITMApplication) this.getApplication(),TAG,
				myOnItemClickListener,
				fxlst,
				R.layout.fdlist_item,  
				new String[] { "m_logo", "m_name" , "m_time" , "m_about" , "m_maps" , "m_upcnt" , "m_rptcnt" },
				new int[] { R.id.iv_logo, R.id.tv_name, R.id.tv_time, R.id.tv_about, R.id.ll_mpas, R.id.tv_mupvote,R.id.tv_mreply } );
		mListView.setAdapter(iFXListAdapter);
		
		//下拉刷新监听
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a fetch is running, the pull is just closed, so page is left unchanged.
				if(iGetDataTask==null){
					page=1;
					iGetDataTask=new GetDataTask();
					iGetDataTask.execute();
				}else{
					mPullListView.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(iGetDataTask==null){
					// page is advanced before the request; a failed request gives it back in
					// onPostExecute, so the next pull-up asks for the same page again.
					page=page+1;
					iGetDataTask=new GetDataTask();
					iGetDataTask.execute();
				}else{
					mPullListView.onPullUpRefreshComplete();
				}
			}
			
		});
		mPullListView.doPullRefreshing(true, 200);//刷新
	}
	
	//点赞、评论
	private OnClickListener myOnItemClickListener=new OnClickListener(){
		@Override
		public void onClick(View view) {
			int position;
			// The clicked view's tag must hold the row position as an Integer; a null tag throws
			// when unboxed.
			position = (Integer)view.getTag();
			switch(view.getId()){
				case R.id.tv_mupvote:
					// A non-empty mtoken counts as signed in; otherwise the tap opens the login
					// screen instead of voting.
					if(!isPreferences.getSp().getString("mtoken", "").equals("")){
						//顶
						doUpvote(fxlst.get(position).get("dynamic_id").toString(),position);
					}else{//去登录
						startActivity(new Intent(personalFoundActivity.this, loginActivity.class));
					}
					break;
				case R.id.tv_mreply:
					// Opens the post's detail screen, passing its dynamic_id.
					startActivity(new Intent(personalFoundActivity.this, foundDesActivity.class).putExtra("dynamic_id", fxlst.get(position).get("dynamic_id").toString()));
					break;
			}
		}
	};
	
	
	private void doUpvote(String dis_id,int position) 
	 {
		// With no network, only a toast is shown and no request is sent.
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		}else{
			// A tap made while an upvote is still in flight is dropped, not queued.
			if(iUpvoteTask==null){
				iUpvoteTask=new UpvoteTask();
				// The position goes as a string and is parsed back in doInBackground, e.g. 3
				// becomes "3" and then 3 again.
				iUpvoteTask.execute(dis_id,position+"");
			}
		}
	 }
	
	private class UpvoteTask extends AsyncTask<String, Void, String>{
		/**
		 * Cancelling the dialog only closes it; the request still finishes and onPostExecute still
		 * runs.
		 */
		final ProgressDialog pd=new ProgressDialog(personalFoundActivity.this);
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		int code = 0;
		int position=-1;
		@Override
		protected void onPreExecute(){
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
		}
		@Override
		protected String doInBackground(String... params) {
			position=Integer.parseInt(params[1]);
			
			paramsList.add(new BasicNameValuePair("dis_id", params[0]));
			
			String requery=httpUtil.queryStringForPost("dis_upvote", paramsList);

			// A raw response of "601" is kept as the error text itself, and code stays 0.
			if(requery.equals("601")){
				errorString="601";
			}else{
				try {
					jobj = new JSONObject(requery);
					// A state of 0 marks a failure; errorString defaults to "err", a known code
					// replaces it with a localized message, and code is kept for the toast.
					if (jobj.getInt("state") == 0) {
						code = jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code") == 201)
							errorString = getString(R.string.err_201);
						if (jobj.getInt("code") == 202)
							errorString = getString(R.string.err_202);
						if (jobj.getInt("code") == 130)
							errorString = getString(R.string.err_130);
						if (jobj.getInt("code") == 102)
							errorString = getString(R.string.err_102);
						if (jobj.getInt("code") == 350)
							errorString = getString(R.string.err_350);
						if (jobj.getInt("code") == 250)
							errorString = getString(R.string.err_250);
						if (jobj.getInt("code") == 300)
							errorString = getString(R.string.err_300);
					}
				} catch (Exception e) {
					// Bad JSON or a missing state or code key ends up here.
					errorString = getString(R.string.err_300);
				}
			}
			// The result is unused; the outcome is carried to onPostExecute in errorString and
			// code.
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			iUpvoteTask=null;
			if(pd.isShowing())pd.cancel();
			// errorString stays null only on success; a response that fails to parse sets it in
			// the catch, so only a success flips the upvote.
			if (errorString == null){
				int m_upcnt=-1;
				// Count and state come as strings, e.g. count "4" with state "0" becomes "5" with
				// "1", and count "4" with state "1" becomes "3" with "0".
				m_upcnt = Integer.parseInt(fxlst.get(position).get("m_upcnt").toString());
				if(fxlst.get(position).get("m_upstate").toString().equals("0")){
					fxlst.get(position).put("m_upstate", "1");
					m_upcnt++;
				}else{
					fxlst.get(position).put("m_upstate", "0");
					m_upcnt--;
				}
				// Keeps the count from showing below zero, e.g. count "0" with state "1" would
				// give -1 and is stored as "0".
				if(m_upcnt<0)m_upcnt=0;
				fxlst.get(position).put("m_upcnt", m_upcnt+"");
				iFXListAdapter.notifyDataSetChanged();
			}else{
				// code is 0 for "601" and for parse failures.
				comFunction.toastMsg(errorString, personalFoundActivity.this, code);
				errorString=null;
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); //统计时长
		// The flag is cleared right after the refresh starts, so each time it is set it triggers
		// only one reload.
		if(isPreferences.getSp().getBoolean("foundDes_resh", false)){
			mPullListView.doPullRefreshing(true, 200);//刷新
			isPreferences.updateSp("foundDes_resh", false);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause(); // Always call the superclass method first
		MobclickAgent.onPause(this);
	}
	
	
	//监听控件点击事件
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_back://返回键
				finish();
				break;
		}
	}
	
	/**
	 * A new instance is made for each fetch, so its fields start fresh every time.
	 */
	private class GetDataTask extends AsyncTask<String, Void, String> {
		List<NameValuePair> paramsList;
		String errorString;
		JSONObject jobj = null;
		JSONArray jArray = null;
		int errcode=0;
		/**
		 * Filled on the background thread and added to fxlst only on the UI thread.
		 */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		@Override
		protected void onPreExecute() {
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("city_id", isPreferences.getSp().getString("city_id", "")));
			// page is read here, after the refresh callback has already set or advanced it.
			paramsList.add(new BasicNameValuePair("page", String.valueOf(page)));//当前页数
			paramsList.add(new BasicNameValuePair("other_id",String.valueOf(m_id)));//对方用户id
		}

		@Override
		protected String doInBackground(String... params) {
			String requery=httpUtil.queryStringForPost("other_discovery", paramsList);
			
			Log.i("", "tag sss sucss=2="+requery);
			
			if(requery.equals("601")){
				errorString="601";
			}else{
				try {
					jobj = new JSONObject(requery);
					// The failure codes mapped here differ from UpvoteTask's: 202 and 300 keep the
					// default "err" text.
					if (jobj.getInt("state") == 0) {
						errcode=jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code") == 201)
							errorString = getString(R.string.err_201);
						if (jobj.getInt("code") == 130)
							errorString = getString(R.string.err_130);
						if (jobj.getInt("code") == 102)
							errorString = getString(R.string.err_102);
						if (jobj.getInt("code") == 350)
							errorString = getString(R.string.err_350);
						if (jobj.getInt("code") == 250)
							errorString = getString(R.string.err_250);
					}else{
						
						// The page's rows are gathered here; onPostExecute puts them in the list.
						jArray = jobj.getJSONArray("data");
						int len = jArray.length();
						for(int i=0;i<len;++i){
							HashMap<String, Object> map = new HashMap<String, Object>();
							// Each field is read with getString, so one missing key throws, the
							// page fails as err_300, and any rows already gathered are thrown
							// away.
							map.put("dynamic_id",jArray.getJSONObject(i).getString("dynamic_id").toString());
							map.put("m_id",jArray.getJSONObject(i).getString("publisher_mid").toString());
							map.put("m_about",jArray.getJSONObject(i).getString("publish_content").toString());
							map.put("m_type",jArray.getJSONObject(i).getString("publisher_type").toString());
							map.put("m_logo",jArray.getJSONObject(i).getString("publisher_avatar").toString());
							map.put("m_name",jArray.getJSONObject(i).getString("publisher_nickname").toString());
							map.put("m_maps",jArray.getJSONObject(i).getString("publish_photos").toString());
							// The publish time is shown relative to the server's now_time, not the
							// device clock.
							map.put("m_time",comFunction.timeShow(jArray.getJSONObject(i).getString("publish_time").toString(),jArray.getJSONObject(i).getString("now_time").toString()));
							map.put("m_upcnt",jArray.getJSONObject(i).getString("praise_number").toString());
							map.put("m_rptcnt",jArray.getJSONObject(i).getString("comment_number").toString());
							map.put("m_upstate",jArray.getJSONObject(i).getString("praise_state").toString());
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
			iGetDataTask=null;
			// Success needs errorString to stay null through both the state check and the parsing.
			if(errorString == null){
				// A page with no new rows leaves the list as it was; page 1 replaces it only
				// after the response parsed as a success, so a failed refresh keeps the old rows.
				if(page==1)fxlst.clear();
				fxlst.addAll(rows);
				iFXListAdapter.notifyDataSetChanged();
			}else{
				comFunction.toastMsg(errorString, personalFoundActivity.this, errcode);
			}
			// page tells which end of the list was pulled, so the matching indicator is closed and
			// only a page 1 load updates the last-updated label.
			if(page==1){
				mPullListView.onPullDownRefreshComplete();
				mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
			}else{
				mPullListView.onPullUpRefreshComplete();
			}
			// A failed pull-up gives its page back, so the next pull-up asks for that page again.
			if(errorString != null){
				// Page 1 is never lowered, so page stays at 1 or above.
				if(page>1)page=page-1;
				errorString=null;
			}
		}
	}
	
}

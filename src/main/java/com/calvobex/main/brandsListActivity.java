/*
 * Shows a paged list of brands of one type fetched from a server, with a star-rating filter.
 * onCreate reads "bbt_id" from the launching intent, binds the pull-to-refresh list to blst
 * through ComListAdapter and starts a first pull-down refresh. Each pull-down or pull-up runs a
 * GetDataTask, which posts the page, brand type, star filter and stored credentials to
 * "brands_list2", parses the rows in the background, and then replaces or extends blst.
 * iGetDataTask is non-null while a request runs, and that blocks overlapping refreshes. The star
 * popup sets str_star and triggers a new pull-down refresh.
 */
package com.calvobex.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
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

public class brandsListActivity extends Activity implements OnClickListener{
	
	//顶部返回按钮
	private TextView tv_back;
	//标题
	private TextView tv_title;
	//下拉选择
	LinearLayout ll_star;
	private TextView tv_star;
	
	//sp文件
	private SharePreferences isPreferences; 
	
	//弹出窗口（性别、星级、风格）
	
	private PopupWindow sexPopupWindow, starPopupWindow, stylePopupWindow;
	
	
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	/**
	 * Set by the refresh callbacks and set back to null in onPostExecute, so at most one request
	 * is in flight.
	 */
	private GetDataTask iGetDataTask;
	private ComListAdapter iComListAdapter;
	/**
	 * Backing list shared with the adapter; each row map holds the keys m_id, m_bg, m_star and
	 * m_name.
	 */
	private List<HashMap<String, Object>> blst;
	private String TAG="brandsList";
	/**
	 * One-based page number: pull-down sets it to 1 and pull-up adds one. onPostExecute reads it
	 * to choose between replacing and appending rows.
	 */
	private int page=1;
	private String brand_type="";
	/**
	 * Listener handed to the adapter for clicks on child views; only the image id
	 * R.id.iv_personal_bg opens a detail screen.
	 */
	private OnClickListener myOnItemClickListener = new OnClickListener() {
        // 按钮来源区域
        public void onClick(View v) {
            // Expects the clicked view's tag to be the row position as an Integer, used as the
            // index into blst.
            int position = ((Integer) v.getTag()).intValue();
            switch (v.getId()) {
            
            case R.id.iv_personal_bg:
            	startActivity(new Intent(brandsListActivity.this,
                        friendDesActivity.class).putExtra("m_id", blst.get(position).get("m_id").toString()).putExtra("m_type", "1"));
            	break;
            }
        }
    };
    
    
    //网络后台查询参数
    private String str_sex="";
    /**
     * Only str_star is added to the request parameters; the "all" option resets it to an empty
     * string.
     */
    private String str_star="";
    private String str_styleid="";
    
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.brands_list);
		isPreferences = new SharePreferences(this);
		tv_back = (TextView)findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_pinpai));
		tv_star = (TextView)findViewById(R.id.tv_star);
		tv_star.setOnClickListener(this);
		//星级筛选
		ll_star = (LinearLayout)findViewById(R.id.ll_star);
		ll_star.setOnClickListener(this);
		
		// getExtras() must not be null here, so the activity has to be started with the "bbt_id"
		// extra.
		brand_type = getIntent().getExtras().getString("bbt_id");
		
		blst = new ArrayList<HashMap<String, Object>>();
		mPullListView = (PullToRefreshListView) findViewById(R.id.lv_list);
		// Pull-up loads the next page, and scroll loading is off, so more rows come only from an
		// explicit pull-up.
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);
		mListView = mPullListView.getRefreshableView();
		// Blocking descendant focus lets row taps reach onItemClick even though rows contain
		// clickable children.
		mListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mListView.setFocusable(false);
		mListView.setVerticalScrollBarEnabled(true);
		mListView.setDividerHeight(0);
		// The key array and the view-id array pair up by index: m_bg with iv_personal_bg, m_star
		// with rb_star, m_name with tv_mname.
		iComListAdapter = new ComListAdapter(this,
				(GITMApplication) getApplication(), TAG, myOnItemClickListener, blst,
				R.layout.blist_item, new String[]{"m_bg","m_star","m_name"}, new int[] {R.id.iv_personal_bg,R.id.rb_star,R.id.tv_mname});
		mListView.setAdapter(iComListAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				startActivity(new Intent(brandsListActivity.this,
                        friendDesActivity.class).putExtra("m_id", blst.get(arg2).get("m_id").toString()).putExtra("m_type", "1"));
			}
		});
		mPullListView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A request already in flight makes this pull finish at once, so the indicator
				// does not keep spinning.
				if (null == iGetDataTask) {
					page=1;
					iGetDataTask = new GetDataTask();
					iGetDataTask.execute();
				} else {
					mPullListView.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (null == iGetDataTask) {
					page=page+1;
					iGetDataTask = new GetDataTask();
					iGetDataTask.execute();
				} else {
					mPullListView.onPullUpRefreshComplete();
				}
			}
		});
		// Starts the first load through onPullDownToRefresh, so page 1 is fetched when the screen
		// opens.
		mPullListView.doPullRefreshing(true, 200);

	}

	@Override
	public void onClick(View v) {
		// Only the back button and tv_star have cases here.
		switch(v.getId()){
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_star:
			starDialog();
			break;
		}
	}
	
	 /**
	  * Builds the popup on first use, then toggles it: showing switches the arrow to icon_down,
	  * and the dismiss listener switches it back to icon_up.
	  */
	 private void starDialog(){
			if(starPopupWindow==null){
				initStarPopWindow();
			}
			
			if(!starPopupWindow.isShowing()){
				tv_star.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_down), null);
				starPopupWindow.showAsDropDown(ll_star, 0, 0);
				}
			else{
				starPopupWindow.dismiss();
				}
	}
	 
	/**
	 * Each option dismisses the popup, stores its star value and restarts the pull-down refresh.
	 * For example, tapping four stars sends star=4 with page=1 on the next request.
	 */
	public void initStarPopWindow() {
		View layout = LayoutInflater.from(this).inflate(R.layout.star_popw,
				null);

		TextView tv_all = (TextView) layout.findViewById(R.id.tv_all);
		tv_all.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				starPopupWindow.dismiss();
			    str_star="";
			    mPullListView.doPullRefreshing(true, 100);
			}
		});
		
		TextView tv_star_three = (TextView) layout.findViewById(R.id.tv_star_three);
		tv_star_three.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				starPopupWindow.dismiss();
			    str_star="3";
			    mPullListView.doPullRefreshing(true, 100);
			}
		});
		TextView tv_star_four = (TextView) layout.findViewById(R.id.tv_star_four);
		tv_star_four.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				starPopupWindow.dismiss();
			    str_star="4";
			    mPullListView.doPullRefreshing(true, 100);
			}
		});
		TextView tv_star_five = (TextView) layout.findViewById(R.id.tv_star_five);
		tv_star_five.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				starPopupWindow.dismiss();
			    str_star="5";
			    mPullListView.doPullRefreshing(true, 100);
			}
		});

		// The true argument makes the popup focusable, so it takes key events such as back.
		starPopupWindow = new PopupWindow(layout,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

		
		

		// 需要设置一下此参数，点击外边可消失
		starPopupWindow.setFocusable(true);
		starPopupWindow.setOutsideTouchable(false);
		// 设置点击menu以外其他地方以及返回键退出
		starPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		starPopupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				tv_star.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_up), null);
			}
		});


	}
	
	/**
	 * Holds its parameters, parse results and error for one request; errorString stays null only
	 * on success.
	 */
	private class GetDataTask extends AsyncTask<String, Void, String> {

		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		String errorString;
		JSONArray jArray = null;
		/**
		 * Server error code handed to the toast; it stays 0 for the "601" result and for
		 * exceptions.
		 */
		int errcode=0;
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		
		@Override
		protected void onPreExecute() {
			errorString = null;

			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences
					.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences
					.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("city_id", isPreferences
					.getSp().getString("city_id", "")));
			// page is read on the UI thread when the task starts, so a later change does not
			// affect this request.
			paramsList.add(new BasicNameValuePair("page", page+""));
			paramsList.add(new BasicNameValuePair("brand_type", brand_type));
			
			paramsList.add(new BasicNameValuePair("star", str_star));
		
		}

		@Override
		protected String doInBackground(String... params) {

			String requery = httpUtil
					.queryStringForPost("brands_list2", paramsList);
			Log.i("", "tag sss sucss=2=" + requery);
			// A response of exactly "601" from httpUtil is passed through as the error text
			// without JSON parsing.
			if (requery.equals("601")) {
				errorString = "601";
			}else{
				try {
					jobj = new JSONObject(requery);
					int state = jobj.getInt("state");
					// 0表示错误
					if (state == 0) {
						// Codes 201, 130, 102, 350 and 250 map to their own string resources; any
						// other code keeps the generic "err". For example, code 130 shows err_130.
						errcode=jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code") == 201) {
							errorString = getString(R.string.err_201);
						}
						if (jobj.getInt("code") == 130) {
							errorString = getString(R.string.err_130);
						}
						if (jobj.getInt("code") == 102) {
							errorString = getString(R.string.err_102);
						}
						if (jobj.getInt("code") == 350) {
							errorString = getString(R.string.err_350);
						}
						if (jobj.getInt("code") == 250) {
							errorString = getString(R.string.err_250);
						}
					} 
					// 其他表示成功
					else {
						// Each element must have m_id, m_facelogo, m_star and m_nickname; a
						// missing key throws. Rows parsed before that point are never shown,
						// because onPostExecute adds rows only when errorString is null.
						jArray = jobj.getJSONArray("data");
						int len = jArray.length();
						// The page's rows are gathered here; onPostExecute puts them in blst.
						for (int i = 0; i < len; i++) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("m_id", jArray.getJSONObject(i).getString("m_id").toString());
							map.put("m_bg", jArray.getJSONObject(i).getString("m_facelogo").toString());
							map.put("m_star", jArray.getJSONObject(i).getString("m_star").toString());
							map.put("m_name", jArray.getJSONObject(i).getString("m_nickname").toString());
							rows.add(map);
						}
					}
				} catch (Exception e) {
					// Any exception, including a response that is not JSON, is reported as
					// err_300.
					Log.i("", "tag sss sucss=="+e.getMessage());
					errorString = getString(R.string.err_300);
				}
			}
			// The result value is unused; onPostExecute reads the task's fields instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so the next pull can start a new task, whether this one succeeded or
			// failed.
			iGetDataTask = null;
			if(errorString==null){
			// The first page replaces the list and later pages append to it.
			if(page==1){
				blst.clear();
			}
			blst.addAll(rows);
			iComListAdapter.notifyDataSetChanged();
			}else{
				comFunction.toastMsg(errorString, brandsListActivity.this, errcode);
				errorString=null;
			}
			// Finishes the indicator that matches the page just loaded; only a page-1 load updates
			// the last-updated label.
			if (page == 1) {
				mPullListView.onPullDownRefreshComplete();
				mPullListView.setLastUpdatedLabel(comFunction
						.getNowDateTime());
			} else {
				mPullListView.onPullUpRefreshComplete();
			}
		}

	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Reports the resume of this screen to the analytics agent.
        MobclickAgent.onResume(this);
    }
	
}

/*
 * Shows a paged, filterable list fetched by HTTP POST to "guanjia_list" in a pull-to-refresh list
 * view. A pull down reloads page 1 and a pull up loads the next page, each through a GetDataTask
 * that reads the page and filter fields when it starts and merges its rows into dslst on the UI
 * thread. The iGetDataTask field lets only one request run at a time. The fee and star popups
 * change str_fee or str_star and then restart the pull-down refresh. Tapping a row or its
 * background image opens friendDesActivity with that row's m_id and an m_type of "4".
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.ComListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class guanjiaActivity extends Activity implements OnClickListener{

	/**
	 * Passed to ComListAdapter as its tag argument; it is not used for logging here.
	 */
	private String TAG = "designer";
	private SharePreferences isPreferences;
	private TextView tv_title,tv_back,tv_fee,tv_star;
	
    /**
     * Backing list shared with the adapter. It is changed only in onPostExecute on the UI thread,
     * and the click handlers index it by position.
     */
    private List<HashMap<String, Object>> dslst;
	private PullToRefreshListView  mPullListView;  
    private ListView mListView; 
	private ComListAdapter iComListAdapter;
	/**
	 * Non-null while a request is in flight. The refresh listener checks it to refuse a second
	 * request, and onPostExecute sets it back to null.
	 */
	private GetDataTask iGetDataTask;
	
	private LinearLayout ll_fee;
	private LinearLayout ll_star;
    private PopupWindow feePopupWindow,starPopupWindow;
	
	/**
	 * Sent as fee_type. The empty string is what the "all" option stores.
	 */
	private String str_fee = "";
	/**
	 * Sent as star, with the same empty-string meaning for "all".
	 */
	private String str_star = "";
	/**
	 * One-based page number. It is reset to 1 on a pull down and incremented on a pull up, and
	 * onPostExecute reads it to decide between replacing and appending.
	 */
	private int page = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.manage_list);
		isPreferences = new SharePreferences(this);
		
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_guanjia));
		
		tv_fee = (TextView) findViewById(R.id.tv_fee);
		tv_star = (TextView) findViewById(R.id.tv_star);
		
		ll_fee = (LinearLayout) findViewById(R.id.ll_fee);
		ll_fee.setVisibility(View.VISIBLE);
		ll_fee.setOnClickListener(this);
		ll_star = (LinearLayout) findViewById(R.id.ll_star);
		ll_star.setOnClickListener(this);
		
		dslst = new ArrayList<HashMap<String, Object>>();
		mPullListView = (PullToRefreshListView)findViewById(R.id.lv_list);
		// Pull-up loading is on but scroll loading is off, so the next page loads only when the
		// user pulls up.
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);
		mListView = mPullListView.getRefreshableView();
		// Blocking descendant focus keeps child views in a row from taking focus, so row taps
		// still reach the OnItemClickListener.
		mListView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
		mListView.setFocusable(false);
		mListView.setVerticalScrollBarEnabled(true);
		mListView.setDividerHeight(0);
		
        // The key array and the id array pair up by index, so "m_bg" fills iv_personal_bg and so
        // on. myOnItemClickListener handles clicks on controls inside a row.
        iComListAdapter = new ComListAdapter(this,(GITMApplication)getApplication(),
        		TAG,myOnItemClickListener,dslst,R.layout.dslist_item,
        		new String[]{"m_bg","m_logo","m_star","m_name","m_about","m_sex"}, 
        		new int[]{R.id.iv_personal_bg,R.id.iv_logo,R.id.rb_star,
        		R.id.tv_mname,R.id.tv_about,R.id.iv_sex}); 
        mListView.setAdapter(iComListAdapter);  
        
        mListView.setOnItemClickListener(new OnItemClickListener() {  
            public void onItemClick(AdapterView<?> paramAdapterView,  
            View paramView, int position, long paramLong) {  
            	// The m_id string is taken from the dslst map at the clicked position.
            	startActivity(new Intent(guanjiaActivity.this,friendDesActivity.class)
				.putExtra("m_id", dslst.get(position).get("m_id").toString())
				.putExtra("m_type", "4"));    
        }});
        
        mPullListView.setOnRefreshListener(new OnRefreshListener<ListView>()
		{
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
            	// If a task is already running, the pull is ended at once and no request is sent,
            	// so pages from two requests can't interleave.
            	if(iGetDataTask==null){
            		page = 1;
            		iGetDataTask = new GetDataTask();
            		iGetDataTask.execute(); 	
            	}else{
            		mPullListView.onPullDownRefreshComplete();
            	}
            }
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
            	 if(iGetDataTask==null){
            		 // The page is advanced before the request. For example, after the first load
            		 // page is 1 and the pull up asks for page 2.
            		 page += 1;
            		 iGetDataTask = new GetDataTask();
            		 iGetDataTask.execute();
                 }else{
                	 mPullListView.onPullUpRefreshComplete();
                 }
            }
        });
        //请求数据
        mPullListView.doPullRefreshing(true, 200L);
	}

	public void onClick(View v) {
		switch (v.getId()){
		case R.id.tv_back:
			this.finish();
			break;	
		case R.id.ll_fee: 
			feeDialog();
			break;
		case R.id.ll_star:
			starDialog();
			break;
		}
	}
	
    /**
     * Its results travel through fields rather than the return value, which is always null. The
     * parameters are built on the UI thread, the fetch and parse run in the background, and the
     * merge happens back on the UI thread.
     */
    private class GetDataTask extends AsyncTask<String, Void, String> 
    {  
        /**
         * Null means success. Any other value is shown by comFunction.toastMsg.
         */
        String errorString;
        JSONObject jobj = null;
        JSONArray jArray = null;
        List<NameValuePair> paramsList;
        int errcode = 0;
        /**
         * Each task gets its own rows list, so the background thread never touches dslst.
         */
        List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        
        protected void onPreExecute() 
        {// onPreExecute方法用于在执行后台任务前做一些UI操作  
        	errorString = null;
        	paramsList = new java.util.ArrayList<NameValuePair>();
			// The mid, mtoken and city_id values come from stored preferences, and an empty string
			// is sent when a key is absent.
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("city_id",isPreferences.getSp().getString("city_id", "")));
			// The page value is read here on the UI thread when the task starts, e.g. "2" on the
			// first pull up.
			paramsList.add(new BasicNameValuePair("page",page+""));
			paramsList.add(new BasicNameValuePair("fee_type",str_fee));
			paramsList.add(new BasicNameValuePair("star",str_star));
        }  
  
        protected String doInBackground(String... params) 
        {// 后台处理  
        	String returnStr = httpUtil.queryStringForPost("guanjia_list",paramsList); 
        	Log.i("", "tag sss sucss=2="+returnStr); 
 		   	 // A raw "601" response becomes the error string "601" itself and is not parsed as
 		   	 // JSON.
 		   	 if (returnStr.equals("601")) 
 		   		errorString = "601";
			 else { 
				try {
					jobj = new JSONObject(returnStr);	
					// A state of 0 means the server refused. The codes 201, 130, 102, 350 and 250
					// map to localized messages, any other code leaves "err", and errcode goes to
					// toastMsg as well.
					if(jobj.getInt("state")==0){
						errcode = jobj.getInt("code");
						errorString = "err";
						if(jobj.getInt("code")== 201)
							errorString= getString(R.string.err_201);
						if(jobj.getInt("code")== 130)
							errorString= getString(R.string.err_130);
						if(jobj.getInt("code")== 102)
							errorString= getString(R.string.err_102);	
						if(jobj.getInt("code")== 350)
							errorString= getString(R.string.err_350);
						if(jobj.getInt("code")== 250)
							errorString= getString(R.string.err_250);
		          	}
		          	else
		          	{			          	
		          		// Each element of "data" becomes one map. m_facelogo is stored under m_bg
		          		// and m_nickname under m_name so the keys match those given to the
		          		// adapter.
		          		jArray = jobj.getJSONArray("data");	          		
			   			int len = jArray.length();
			   			// The page's rows are gathered here; onPostExecute puts them in dslst.
			   			for(int i=0;i<len;i++){
			   				HashMap<String, Object> map = new HashMap<String, Object>();
			   				map.put("m_id", jArray.getJSONObject(i).getString("m_id").toString());		
			   				map.put("m_bg", jArray.getJSONObject(i).getString("m_facelogo").toString());
			   				map.put("m_logo", jArray.getJSONObject(i).getString("m_logo").toString());
			   				map.put("m_star", jArray.getJSONObject(i).getString("m_star").toString());
			   				map.put("m_sex", jArray.getJSONObject(i).getString("m_sex").toString());
			   				map.put("m_name", jArray.getJSONObject(i).getString("m_nickname").toString());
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
        
        //用于在后台任务完成之后对UI的主线程进行更新的，其中返回的result就是doInBackground()方法的返回值  
        protected void onPostExecute(String response)   
        {  
        	// Cleared first so that the next pull can start a new task even if this one failed.
        	iGetDataTask = null;  
        	if (errorString == null) {
        		// Page 1 replaces the list and later pages append. For example, a page 2 with ten
        		// rows adds those ten after page 1's rows.
        		if(page==1)
        			dslst.clear();
        		dslst.addAll(rows);
        		iComListAdapter.notifyDataSetChanged();
            }else{
            	comFunction.toastMsg(errorString, guanjiaActivity.this,errcode);	
            	errorString = null;
            }
            // Page 1 came from a pull down, so that indicator is closed and the last-updated label
            // is stamped. Any later page closes the pull-up indicator.
            if(page==1){
            	mPullListView.onPullDownRefreshComplete(); 
            	mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
            }else{
            	mPullListView.onPullUpRefreshComplete();   
            }
        }  
  
    }
    
    /**
	 * 弹出费用筛选
	 */
	private void feeDialog() {
		// The popup is built once on the first tap and then reused.
		if (feePopupWindow == null) {
			initFeePopWindow();
		}

		// A second tap while the popup is shown dismisses it. The arrow icon points down while it
		// is open, and the dismiss listener switches it back to up.
		if (!feePopupWindow.isShowing()) {
			tv_fee.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_down), null);
			feePopupWindow.showAsDropDown(ll_fee, 0, 0);
		} else {
			feePopupWindow.dismiss();
		}
	}
	
	/**
	 * Each option dismisses the popup, stores its fee value ("", "1", "2" or "3"), and restarts
	 * the pull-down refresh so the list reloads from page 1 with the new filter.
	 */
	public void initFeePopWindow() {
		View customView = LayoutInflater.from(this).inflate(R.layout.fee_popw,  null, false);
		
		TextView tv_all = (TextView) customView.findViewById(R.id.tv_all);
		tv_all.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				feePopupWindow.dismiss();
				str_fee = "";
				mPullListView.doPullRefreshing(true, 100L);
			}
		});
		TextView tv_fee_one = (TextView) customView.findViewById(R.id.tv_fee_one);
		tv_fee_one.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				feePopupWindow.dismiss();
				str_fee = "1";
				mPullListView.doPullRefreshing(true, 100L);
			}
		});
		TextView tv_fee_two = (TextView) customView.findViewById(R.id.tv_fee_two);
		tv_fee_two.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				feePopupWindow.dismiss();
				str_fee = "2";
				mPullListView.doPullRefreshing(true, 100L);
			}
		});
		TextView tv_fee_three = (TextView) customView.findViewById(R.id.tv_fee_three);
		tv_fee_three.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				feePopupWindow.dismiss();
				str_fee = "3";
				mPullListView.doPullRefreshing(true, 100L);
			}
		});
		// Passing true makes the popup focusable, so it takes touch and key input while it is
		// shown.
		feePopupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT, true);
		feePopupWindow.setFocusable(true);
		feePopupWindow.setOutsideTouchable(false);
		// A background drawable is set so the popup can be dismissed by touch; being transparent,
		// it shows nothing.
		feePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		feePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// This runs on every dismissal, whether from an option, a second tap on ll_fee or
				// a touch that closes the popup.
				tv_fee.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_up), null);
			}
		});
	}
	
	/**
	 * 弹出星级筛选
	 */
	private void starDialog() {
		// The star popup is built lazily and reused in the same way as the fee popup.
		if (starPopupWindow == null) {
			initStarPopWindow();
		}

		if (!starPopupWindow.isShowing()) {
			tv_star.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_down), null);
			starPopupWindow.showAsDropDown(ll_star, 0, 0);
		} else {
			starPopupWindow.dismiss();
		}
	}
	
	/**
	 * Each option stores its star value ("", "3", "4" or "5") and reloads from page 1, as the fee
	 * options do.
	 */
	public void initStarPopWindow() {
		View customView = LayoutInflater.from(this).inflate(R.layout.star_popw,  null, false);

		TextView tv_all = (TextView) customView.findViewById(R.id.tv_all);
		tv_all.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				starPopupWindow.dismiss();
				str_star = "";
				mPullListView.doPullRefreshing(true, 100L);
			}
		});
		TextView tv_star_three = (TextView) customView.findViewById(R.id.tv_star_three);
		tv_star_three.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				starPopupWindow.dismiss();
				str_star = "3";
				mPullListView.doPullRefreshing(true, 100L);
			}
		});
		TextView tv_star_four = (TextView) customView.findViewById(R.id.tv_star_four);
		tv_star_four.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				starPopupWindow.dismiss();
				str_star = "4";
				mPullListView.doPullRefreshing(true, 100L);
			}
		});
		TextView tv_star_five = (TextView) customView.findViewById(R.id.tv_star_five);
		tv_star_five.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				starPopupWindow.dismiss();
				str_star = "5";
				mPullListView.doPullRefreshing(true, 100L);
			}
		});
		starPopupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT, true);
		starPopupWindow.setFocusable(true);
		starPopupWindow.setOutsideTouchable(false);
		// This transparent background does the same job here as the one set on the fee popup.
		starPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		starPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				tv_star.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_up), null);
			}
		});
	}
	
    /**
	 * 列表项内控件的点击监听
	 */
	private android.view.View.OnClickListener myOnItemClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			int position = (Integer) arg0.getTag();
	        // Only the background image acts. Clicks from any other id fall through without
	        // effect.
	        switch (arg0.getId()) {
			case R.id.iv_personal_bg:
				
				// This opens the same screen with the same extras as tapping the whole row.
				startActivity(new Intent(guanjiaActivity.this,friendDesActivity.class)
				.putExtra("m_id", dslst.get(position).get("m_id").toString())
				.putExtra("m_type", "4"));
				
				break;
			default:
				break;
	        }
		}
	};
}

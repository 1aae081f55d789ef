/*
 * Shows a paged, filterable list of designers loaded from a server. Pulling down reloads from page
 * 1, and pulling up appends the next page. Three drop-down popups set the sex, star and style
 * filters; each choice stores its value in a field and starts a pull-down refresh, so the next
 * request is built from the current filters and page. GetDataTask and GetStyleDataTask make the
 * network calls off the main thread and copy their results into the shared lists dslst and slist
 * in onPostExecute. A non-null task field marks a request in flight, so only one list request and
 * one style request run at a time.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshBase.OnRefreshListener;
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

public class designerActivity extends Activity implements OnClickListener{

	private TextView tv_back,tv_title;
	private String TAG = "designer";
	/**
	 * Rows behind the designer adapter, each a map with keys m_id, m_bg, m_logo, m_star, m_sex,
	 * m_name and m_about. The list is changed only in GetDataTask.onPostExecute.
	 */
	private List<HashMap<String, Object>> dslst;
	/**
	 * Style options for the style popup, with row 0 as the "all" entry. The list stays empty until
	 * the first successful load, and onClick uses that to decide whether to fetch or just show the
	 * popup.
	 */
	private List<HashMap<String, Object>> slist;
	private ListView mListView;
	private SharePreferences isPreferences;
	private ComListAdapter iComListAdapter;
	/**
	 * Non-null while a list request runs; GetDataTask.onPostExecute sets it back to null.
	 */
	private GetDataTask iGetDataTask;
	private GetStyleDataTask iGetStyleDataTask;
	private PullToRefreshListView mPullListView;
	private LinearLayout ll_style,ll_sex,ll_star;
	private TextView tv_style,tv_sex,tv_star;
	/**
	 * Filter values sent as the sex, star and style_id request parameters. The popups' "all"
	 * choices set them to an empty string.
	 */
	private String str_sex="",str_star="",str_styleid="";
	/**
	 * Page number, starting at 1. Pull-down resets it to 1 and pull-up raises it before the
	 * request, because onPreExecute reads it.
	 */
	private int page = 1;
	/**
	 * Each popup is built on its first open and reused after that.
	 */
	private PopupWindow sexPopupWindow,stylePopupWindow,starPopupWindow;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.designer_list);
		this.isPreferences = new SharePreferences(this);
		this.tv_back = (TextView)this.findViewById(R.id.tv_back);
		this.tv_back.setOnClickListener(this);
		this.tv_title = (TextView)this.findViewById(R.id.tv_title);
		this.tv_title.setText(this.getString(R.string.tv_shejishi));
		this.tv_sex = (TextView)this.findViewById(R.id.tv_sex);
		this.tv_style= (TextView)this.findViewById(R.id.tv_style);
		this.tv_star= (TextView)this.findViewById(R.id.tv_star);
		this.ll_sex = (LinearLayout)this.findViewById(R.id.ll_sex);
		this.ll_sex.setOnClickListener(this);
		this.ll_style = (LinearLayout)this.findViewById(R.id.ll_style);
		this.ll_style.setOnClickListener(this);
		this.ll_star = (LinearLayout)this.findViewById(R.id.ll_star);
		this.ll_star.setOnClickListener(this);
		this.slist = new ArrayList<HashMap<String,Object>>();
		this.dslst = new ArrayList<HashMap<String,Object>>();
		this.mPullListView = (PullToRefreshListView)this.findViewById(R.id.lv_list);
		// Pull-up loading is on and loading on scroll is off, so later pages come only from a
		// manual pull-up.
		this.mPullListView.setPullLoadEnabled(true);
		this.mPullListView.setScrollLoadEnabled(false);
		this.mListView = this.mPullListView.getRefreshableView();
		this.mListView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
		this.mListView.setFocusable(false);
		this.mListView.setVerticalScrollBarEnabled(true);
		this.mListView.setDividerHeight(0);
		// The adapter gets dslst itself, so changes to that list show after notifyDataSetChanged.
		// The key and view-id arrays pair up by position, for example m_bg with iv_personal_bg and
		// m_sex with iv_sex. myOnItemClickListener is a field initializer, so it is already set
		// when this runs.
		this.iComListAdapter = new ComListAdapter(this,(GITMApplication) this.getApplication(),TAG,myOnItemClickListener,dslst,
				R.layout.dslist_item,new String[]{"m_bg","m_logo","m_star","m_name","m_about","m_sex"},
				new int[]{R.id.iv_personal_bg,R.id.iv_logo,R.id.rb_star,R.id.tv_mname,R.id.tv_about,R.id.iv_sex});
		this.mListView.setAdapter(iComListAdapter);
		this.mListView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view,int position, long id) {				
					// Opens the designer detail screen with the tapped row's m_id and a fixed
					// m_type of "2".
					startActivity(new Intent(designerActivity.this,friendDesActivity.class).putExtra("m_id", dslst.get(position).get("m_id").toString()).putExtra("m_type", "2"));
				}
		});
		this.mPullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
				//下拉刷新
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// A reload starts only if no list request is running. Otherwise the pull-down
					// animation is ended at once so the header does not stay open.
					if (iGetDataTask == null) {
						page = 1;
						iGetDataTask = new GetDataTask();
						iGetDataTask.execute();
					} else {
						mPullListView.onPullDownRefreshComplete();
					}
				}
				//上拉加载
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					if (iGetDataTask == null) {
						// For example, after page 1 has loaded, a pull-up requests page 2, and
						// onPostExecute appends those rows instead of clearing the list.
						page++;
						iGetDataTask = new GetDataTask();
						iGetDataTask.execute();
					} else {
						mPullListView.onPullUpRefreshComplete();
					}
				}
		});
		// Starts the first load as a pull-down refresh, so it asks for page 1 with every filter
		// empty.
		this.mPullListView.doPullRefreshing(true, 200);
	}
		
	protected void onResume() {
		super.onResume();
		// Reports the resume to the analytics agent.
		MobclickAgent.onResume(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case  R.id.tv_back:
			this.finish();
			break;
		case  R.id.ll_sex:
			this.sexDialog();
			break;	
			
		case  R.id.ll_star:
			this.starDialog();
			break;	
			
		case  R.id.ll_style:
			// Style options are fetched only while slist is empty. When that fetch succeeds, its
			// task opens the popup itself.
			if(this.slist.size() == 0){
				this.getStyleData();
			}else{
				this.styleDialog();
			}
			break;				
		default:
			break;
		}
	}
	
	
	//获取设计师列表
	private class GetDataTask extends AsyncTask<String, Void, String>{

		/**
		 * Null means success. Any other value is shown as a toast in onPostExecute.
		 */
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		JSONArray jArray = null;	
		/**
		 * Server code from a failure reply, passed to toastMsg. It stays 0 for a "601" reply and
		 * for parse failures.
		 */
		int errcode =0;
		/**
		 * Rows collected on the background thread. They reach dslst only on the main thread, so
		 * the adapter's list is never changed while it draws.
		 */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		/**
		 * Runs on the main thread when execute is called, so the request keeps the page and
		 * filters from that moment. Missing preference values are sent as empty strings.
		 */
		protected void onPreExecute() {
			errorString = null;
			this.paramsList = new ArrayList<NameValuePair>();
			this.paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			this.paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
			this.paramsList.add(new BasicNameValuePair("city_id",isPreferences.getSp().getString("city_id", "")));
			this.paramsList.add(new BasicNameValuePair("page",page+""));
			this.paramsList.add(new BasicNameValuePair("sex",str_sex));
			this.paramsList.add(new BasicNameValuePair("star",str_star));
			this.paramsList.add(new BasicNameValuePair("style_id",str_styleid));
		}

		protected String doInBackground(String... params) {
	    	// Blocking POST to the designer_list endpoint. It runs on the worker thread.
	    	String strJson = httpUtil.queryStringForPost("designer_list",this.paramsList);
	    	Log.i("","tag sss sucss=2="+strJson);
	    	// A reply of exactly "601" is not parsed. That string becomes the error text as it is.
	    	if(strJson.equals("601")){
				errorString = "601";
			}else{
				try {
					jobj = new JSONObject(strJson);
					// State 0 means failure. errorString starts as "err" and a known code replaces
					// it with its message, so code 130 gives err_130, while a code such as 999
					// leaves "err".
					if(jobj.getInt("state") == 0){
						errcode = jobj.getInt("code");
						errorString = "err";
						if(jobj.getInt("code") == 201){
							errorString = getString(R.string.err_201);
						}
						if(jobj.getInt("code") == 130){
							errorString = getString(R.string.err_130);
						}
						if(jobj.getInt("code") == 102){
							errorString = getString(R.string.err_102);
						}
						if(jobj.getInt("code") == 350){
							errorString = getString(R.string.err_350);
						}
						if(jobj.getInt("code") == 250){
							errorString = getString(R.string.err_250);
						}
					}else{
						// Any other state counts as success. A missing data array or a missing
						// field throws and is handled by the catch below.
						jArray = jobj.getJSONArray("data");	
						int len = jArray.length();
						// The page's rows are gathered here; onPostExecute puts them in dslst.
						// An empty data array adds nothing. On page 1 that leaves the list empty.
						// On later pages the list stays as it was, with no sign that there are no
						// more pages.
						for(int i=0 ;i<len;i++){
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("m_id", jArray.getJSONObject(i).getString("m_id").toString());
							// Server fields are renamed to adapter keys: m_facelogo becomes m_bg,
							// m_nickname becomes m_name and m_styles becomes m_about.
							map.put("m_bg", jArray.getJSONObject(i).getString("m_facelogo").toString());
							map.put("m_logo", jArray.getJSONObject(i).getString("m_logo").toString());
							map.put("m_star", jArray.getJSONObject(i).getString("m_star").toString());
							map.put("m_sex", jArray.getJSONObject(i).getString("m_sex").toString());
							map.put("m_name", jArray.getJSONObject(i).getString("m_nickname").toString());
							map.put("m_about", jArray.getJSONObject(i).getString("m_styles").toString());
							rows.add(map);
						}
					}
				} catch (Exception e) {
					Log.i("","tag sss sucss=="+e.getMessage());
					// Once this is set, onPostExecute drops any rows already collected, so a bad
					// row discards the whole page.
					errorString = getString(R.string.err_300);
				}
			}
			// The result is not used; the outcome reaches onPostExecute through errorString,
			// errcode and rows.
			return null;
	    }

		protected void onPostExecute(String result) {
			// Cleared before anything else so the next pull can start a new request.
			iGetDataTask = null;		
			if (errorString == null) {
				// Page 1 replaces the list, and later pages are appended to it.
				if(page == 1){
					dslst.clear();
				}
				dslst.addAll(rows);
				iComListAdapter.notifyDataSetChanged();
			}else{
				// On failure dslst is left unchanged.
				comFunction.toastMsg(errorString,designerActivity.this,errcode);
				errorString = null;
			}	
			// Chosen by page, not by outcome, so the matching animation always ends: page 1 closes
			// the pull-down header and updates its timestamp, and other pages close the pull-up
			// footer.
			if(page == 1){
				mPullListView.onPullDownRefreshComplete();
				mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
			}else{
				mPullListView.onPullUpRefreshComplete();
			}
		}
	}
	
	
	//获取风格
	public void getStyleData(){
		// Connectivity is checked first. Without a connection a toast is shown and no request is
		// made.
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(this.getString(R.string.err_not_netlink), this,0);
		} else {
			// Taps are ignored while a style request is running.
			if (this.iGetStyleDataTask == null) {
				this.iGetStyleDataTask = new GetStyleDataTask();
				this.iGetStyleDataTask.execute();
			}
		}
	}
	
	/**
	 * Follows the same flow as GetDataTask, but calls the des_styles endpoint with only the
	 * account parameters, and only codes 201 and 250 map to their own messages.
	 */
	private class GetStyleDataTask extends AsyncTask<String, Void, String>{

		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		JSONArray jArray = null;	
		int errcode = 0;
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		protected void onPreExecute() {
			errorString = null;
			this.paramsList = new ArrayList<NameValuePair>();
			this.paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			this.paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));
		}

		protected String doInBackground(String... params) {
	    	String strJson = httpUtil.queryStringForPost("des_styles",this.paramsList);
	    	Log.i("","tag sss sucss=2="+strJson);
	    	if(strJson.equals("601")){
				errorString = "601";
			}else{
				try {
					jobj = new JSONObject(strJson);
					if(jobj.getInt("state") == 0){
						errcode = jobj.getInt("code");
						errorString = "err";
						if(jobj.getInt("code") == 201){
							errorString = getString(R.string.err_201);
						}
						if(jobj.getInt("code") == 250){
							errorString = getString(R.string.err_250);
						}
					}else{
						jArray = jobj.getJSONArray("data");	
						int len = jArray.length();
						// The styles are gathered here; onPostExecute puts them in slist only on a
						// successful response, so a failed reload keeps the earlier options.
						// Row 0 is a synthetic "all" entry with an empty id, so picking it clears
						// the style filter. Server styles start at position 1.
						HashMap<String, Object> map0 = new HashMap<String, Object>();
						map0.put("dsstyle_id", "");
						map0.put("dsstyle_name",getString(R.string.tv_all));
						rows.add(map0);
						for(int i=0 ;i<len;i++){
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("dsstyle_id", jArray.getJSONObject(i).getString("dsstyle_id").toString());
							map.put("dsstyle_name", jArray.getJSONObject(i).getString("dsstyle_name").toString());
							rows.add(map);
						}
					}
				} catch (Exception e) {
					Log.i("","tag sss sucss=="+e.getMessage());
					errorString = getString(R.string.err_300);
				}
			}
			return null;
	    }

		protected void onPostExecute(String result) {
			// Clears the in-flight marker so a later tap can fetch again.
			iGetStyleDataTask = null;		
			if (errorString == null) {
				// Cleared and refilled instead of replaced, because the style popup's
				// SimpleAdapter holds this same list object.
				slist.clear();
				slist.addAll(rows);
				// The popup opens right after a successful load. A reply that does not parse
				// shows the busy message instead.
				styleDialog();
			}else{
				comFunction.toastMsg(errorString,designerActivity.this,errcode);
				errorString = null;
			}	
		}
	}
	
	//风格切换
	private void styleDialog(){
		// The popup is built only once, on first use.
		if(this.stylePopupWindow == null){
			this.initStylePopWindow();
		}
		// Toggles the popup. Showing it sets the down arrow, and the dismiss listener sets the up
		// arrow back.
		if(!this.stylePopupWindow.isShowing()){
			this.tv_style.setCompoundDrawablesWithIntrinsicBounds(null, null,this.getResources().getDrawable(R.drawable.icon_down), null);
			this.stylePopupWindow.showAsDropDown(this.ll_style,0,0);
		}else{
			this.stylePopupWindow.dismiss();
		}
	}
	
	public void initStylePopWindow() {
		View popupWindow_view = LayoutInflater.from(this).inflate(R.layout.style_popw,	null);
		((ListView)popupWindow_view.findViewById(R.id.lv_list)).setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
		((ListView)popupWindow_view.findViewById(R.id.lv_list)).setFocusable(false);
		((ListView)popupWindow_view.findViewById(R.id.lv_list)).setVerticalScrollBarEnabled(true);
		((ListView)popupWindow_view.findViewById(R.id.lv_list)).setDividerHeight(1);
		// Bound to slist and shows each option's dsstyle_name.
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(this,slist,R.layout.style_item,new String[]{"dsstyle_name"},new int[]{R.id.tv_name});
		((ListView)popupWindow_view.findViewById(R.id.lv_list)).setAdapter(mSimpleAdapter);
		((ListView)popupWindow_view.findViewById(R.id.lv_list)).setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				stylePopupWindow.dismiss();
				// The position indexes slist directly, so position 0 gives the empty id of the
				// "all" entry and clears the filter.
				str_styleid = slist.get(position).get("dsstyle_id").toString();				
				// The refresh resets page to 1, so the new style filter applies from the first
				// page.
				mPullListView.doPullRefreshing(true, 100);				
			}
		});
		// 创建PopupWindow对象,指定宽度和高度
        this.stylePopupWindow = new PopupWindow(popupWindow_view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		// 设置可以获得焦点
		this.stylePopupWindow.setFocusable(true); 
		// Touches outside the window are not passed to it.
		this.stylePopupWindow.setOutsideTouchable(false); 
		// A transparent background drawable is set, which older platform versions need before a
		// PopupWindow reacts to outside touches and the back key.
		this.stylePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
		this.stylePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
            	tv_style.setCompoundDrawablesWithIntrinsicBounds(null, null,getResources().getDrawable(R.drawable.icon_up), null);
            }
        });
		
      }
	
	
	//星级切换
	private void starDialog(){
		// Same lazy build and show-or-dismiss toggle as the style popup.
		if(this.starPopupWindow == null){
			this.initStarPopWindow();
		}
		if(!this.starPopupWindow.isShowing()){
			this.tv_star.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.icon_down), null);
			this.starPopupWindow.showAsDropDown(this.ll_star,0,0);
		}else{
			this.starPopupWindow.dismiss();
		}
	}
	
	public void initStarPopWindow(){
		View popupWindow_view = LayoutInflater.from(this).inflate(R.layout.star_popw,	null);
		((TextView)popupWindow_view.findViewById(R.id.tv_all)).setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				starPopupWindow.dismiss();
				// An empty value removes the star filter; the other choices send "3", "4" or "5"
				// as the star parameter.
				str_star = "";
				mPullListView.doPullRefreshing(true, 100);
			}
		});
		((TextView)popupWindow_view.findViewById(R.id.tv_star_three)).setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				starPopupWindow.dismiss();
				str_star = "3";
				mPullListView.doPullRefreshing(true, 100);
			}
		});
		((TextView)popupWindow_view.findViewById(R.id.tv_star_four)).setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				starPopupWindow.dismiss();
				str_star = "4";
				mPullListView.doPullRefreshing(true, 100);
			}
		});
		((TextView)popupWindow_view.findViewById(R.id.tv_star_five)).setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				starPopupWindow.dismiss();
				str_star = "5";
				mPullListView.doPullRefreshing(true, 100);
			}
		});
		// 创建PopupWindow对象,指定宽度和高度
        this.starPopupWindow = new PopupWindow(popupWindow_view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		// 设置可以获得焦点
		this.starPopupWindow.setFocusable(true); 
		this.starPopupWindow.setOutsideTouchable(false); 
		this.starPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
		this.starPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
            	tv_star.setCompoundDrawablesWithIntrinsicBounds(null, null,getResources().getDrawable(R.drawable.icon_up), null);
            }
        });
		
      }
	
	
	//性别切换
	private void sexDialog(){
		if(this.sexPopupWindow == null){
			this.initSexPopWindow();
		}
		if(!this.sexPopupWindow.isShowing()){
			this.tv_sex.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.icon_down), null);
			this.sexPopupWindow.showAsDropDown(this.ll_sex,0,0);
		}else{
			this.sexPopupWindow.dismiss();
		}
	}
	
	public void initSexPopWindow(){
		View popupWindow_view = LayoutInflater.from(this).inflate(R.layout.sex_popw,	null);
		((TextView)popupWindow_view.findViewById(R.id.tv_all)).setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				sexPopupWindow.dismiss();
				// An empty value removes the sex filter; tv_boy sends "1" and tv_girl sends "0".
				str_sex = "";
				mPullListView.doPullRefreshing(true, 100);
			}
		});
		((TextView)popupWindow_view.findViewById(R.id.tv_boy)).setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				sexPopupWindow.dismiss();
				str_sex = "1";
				mPullListView.doPullRefreshing(true, 100);
			}
		});
		((TextView)popupWindow_view.findViewById(R.id.tv_girl)).setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				sexPopupWindow.dismiss();
				str_sex = "0";
				mPullListView.doPullRefreshing(true, 100);
			}
		});
		// 创建PopupWindow对象,指定宽度和高度
        this.sexPopupWindow = new PopupWindow(popupWindow_view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		// 设置可以获得焦点
		this.sexPopupWindow.setFocusable(true); 
		this.sexPopupWindow.setOutsideTouchable(false); 
		this.sexPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
		this.sexPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
            	tv_sex.setCompoundDrawablesWithIntrinsicBounds(null, null,getResources().getDrawable(R.drawable.icon_up), null);
            }
        });
		
      }
	
	
	/**
	 * Handles clicks on child views inside list rows. It requires each view's tag to be an Integer
	 * row index into dslst; any other tag makes the cast or the lookup throw.
	 */
	private OnClickListener myOnItemClickListener = new OnClickListener() {
		public void onClick(View v) {
			int i = (Integer) v.getTag();
			switch (v.getId()) {
			// Only the background image opens the detail screen. Clicks from other ids are
			// ignored.
			case R.id.iv_personal_bg:
				Log.i("","tag ssosososo===i"+i);
				startActivity(new Intent(designerActivity.this,friendDesActivity.class).putExtra("m_id", dslst.get(i).get("m_id").toString()).putExtra("m_type", "2"));
				break;										
			default:
				break;
			}
		}
	};
	
}

/*
 * Shows the user's orders in three tabs, each a pull-to-refresh list on a ViewPager page, with a
 * cursor image under the tab labels that slides to the selected tab. Selecting a page, by swiping
 * or by tapping a label, runs initView, which wires that tab's list once and then asks it to
 * refresh. The refresh listeners start GetDataTask, which posts the tab's page number and type,
 * parses the returned order rows and merges them into that tab's list in olist. Row buttons open a
 * confirm dialog; confirming starts CancelOrderTask or DelOrderTask, which change the current
 * tab's rows on success. Each task kind is held in one field and is only started while that field
 * is null, so at most one of each kind runs at a time.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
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

/**
 * Implements OnClickListener only for the back label; the tab labels and row buttons use their own
 * listeners.
 */
public class myordersActivity extends Activity implements OnClickListener{
	
	private String TAG="myorders";
	private List<View> listViews;
	private TextView tv_back,tv_title;
	private TextView tv_o_all,tv_o_ing,tv_o_comp;
	private ImageView iv_cursor;
	private ViewPager vp_main;
	private Animation mAnimation;
	/**
	 * Starting x of the cursor, set to 0 in InitImageView; tab 0's cursor position.
	 */
	private int offset = 0;
	/**
	 * Index of the tab on screen, updated in onPageSelected; the row-button handler and the cancel
	 * and delete tasks read it to pick a list.
	 */
	private int currpage=0;
	/**
	 * Scale that fits the cursor bitmap into one third of the screen width, set in InitImageView.
	 */
	private static float MINSCALECOUNT=0.0f;
	/**
	 * Holds the bitmap's width while the scale is computed, then is replaced by one third of the
	 * screen width, which is the step the cursor moves per tab.
	 */
	private int bmpW;
	
	/**
	 * These three arrays are indexed by tab (0 to 2) and filled lazily by initView the first time
	 * each tab is shown.
	 */
	private PullToRefreshListView[] mPullListView;
	private ListView[] mListView;
	private OLListAdapter[] iOLListAdapter;
	
	/**
	 * Non-null while a load runs; the pull listeners start a new load only when it is null, and
	 * onPostExecute clears it.
	 */
	private GetDataTask iGetDataTask;
	private CancelOrderTask iCancelOrderTask;
	private DelOrderTask iDelOrderTask;
	
	/**
	 * One row list per tab, each passed to that tab's adapter; the tasks change it in place and
	 * then call notifyDataSetChanged.
	 */
	private List<List<HashMap<String,Object>>>  olist;
	/**
	 * Next page to request for each tab; page 1 means the loaded rows replace the list instead of
	 * being appended.
	 */
	private int[] page={1,1,1};
	/**
	 * Value posted as "type" for each tab, in tab order.
	 */
	private String[] do_type={"1","2","3"};
	
	/**
	 * Source of the stored "mid" and "mtoken" values sent with every request.
	 */
	private SharePreferences isPreferences;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		
		isPreferences = new SharePreferences(myordersActivity.this);

		tv_back=(TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_myorders));

		// Sized 3 to match the three pages and the three do_type entries.
		mPullListView=new PullToRefreshListView[3];
		mListView=new ListView[3];
		iOLListAdapter=new OLListAdapter[3];
		
		// InitList and InitImageView must run before InitViewPager: page setup reads olist, and
		// the page listener computes its cursor positions from bmpW when it is constructed.
		InitList();
		InitImageView();
		tv_o_all= (TextView) findViewById(R.id.tv_o_all);
		tv_o_ing= (TextView) findViewById(R.id.tv_o_ing);
		tv_o_comp= (TextView) findViewById(R.id.tv_o_comp);
		tv_o_all.setOnClickListener(new MyOnClickListener(0));
		tv_o_ing.setOnClickListener(new MyOnClickListener(1));
		tv_o_comp.setOnClickListener(new MyOnClickListener(2));
		InitViewPager();
	}
	
	/**
	 * Creates one empty row list for each of the three tabs.
	 */
	private void InitList(){
		olist=new ArrayList<List<HashMap<String,Object>>>();
		for(int i=0;i<3;i++){
			List<HashMap<String,Object>> olistitem=new ArrayList<HashMap<String,Object>>();
			olist.add(olistitem);
		}
	}
	private void InitImageView() {
		iv_cursor = (ImageView) findViewById(R.id.iv_cursor);
		// Width of the cursor bitmap before scaling.
		bmpW = (((BitmapDrawable) iv_cursor.getDrawable()).getBitmap()).getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int screenW = dm.widthPixels;

		int sw = this.getWindowManager().getDefaultDisplay().getWidth();

		
		Matrix matrix1 = new Matrix();
		MINSCALECOUNT = 1.0f;
		// Example: a 1080-pixel-wide display and a 120-pixel bitmap give 1080 / (120 * 3) = 3.0,
		// so the cursor spans one tab.
		MINSCALECOUNT = sw / (bmpW * 3.0f);
		matrix1.postScale(MINSCALECOUNT, MINSCALECOUNT);
		iv_cursor.setImageMatrix(matrix1);
		offset = 0;
		// With a 1080-pixel screen this gives 360, so the tab starts are 0, 360 and 720.
		bmpW=screenW/3;
	}
	private void InitViewPager(){

		vp_main = (ViewPager) findViewById(R.id.vp_main);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		// The three pages come from the same layout; each page gets its own list view, found later
		// by initView.
		listViews.add(mInflater.inflate(R.layout.orderlist_sub, null));
		listViews.add(mInflater.inflate(R.layout.orderlist_sub, null));
		listViews.add(mInflater.inflate(R.layout.orderlist_sub, null));
		
		vp_main.setAdapter(new MyPagerAdapter(listViews));
		// The page listener is attached only after this call, so tab 0 is not set up by
		// onPageSelected but by instantiateItem.
		vp_main.setCurrentItem(0);
		vp_main.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The page views themselves serve as the pager's keys, so isViewFromObject compares them by
	 * identity.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			// The count is 3, so every position passes this check and its view is added to the
			// pager.
			if (arg1 < 3) {
				((ViewPager) arg0).addView(mListViews.get(arg1 % 3), 0);
			}
			// Only page 0 is initialized here; the other pages are initialized when onPageSelected
			// picks them.
			if (arg1 == 0) {
				initView(arg0,0);
			}
			return mListViews.get(arg1 % 3);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so pager state is not restored.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	/**
	 * Tapping a tab label only switches the pager; onPageSelected then moves the cursor and loads
	 * the tab.
	 */
	public class MyOnClickListener implements OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			vp_main.setCurrentItem(index);
		}
	}

	public class MyOnPageChangeListener implements OnPageChangeListener {
		/**
		 * Computed once, when the listener is created, from offset and bmpW. Example: bmpW 360 and
		 * offset 0 give one = 360 and two = 720.
		 */
		int one = offset * 1 + bmpW;
		int two = one * 2;

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Builds a horizontal move from the old tab's x to the new tab's x, for example from two
		 * (720) to 0 when going from tab 2 to tab 0.
		 */
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			case 0:
				if (currpage == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currpage == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				break;
			case 1:
				if (currpage == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currpage == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				break;
			case 2:
				if (currpage == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currpage == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;
			default:
				break;
			}
			
			// currpage is updated before initView and before any row tap, so later handlers act on
			// the new tab.
			currpage=arg0;
			initView(listViews.get(currpage),currpage);

			
			// Fill-after keeps the cursor at its end position once the 300 ms move finishes.
			animation.setFillAfter(true);
			animation.setDuration(300);	
			mAnimation=animation;
			iv_cursor.startAnimation(animation);
		}
	}
	/**
	 * The null check makes the wiring happen once per tab, while the refresh request at the end is
	 * made on every call, including when a tab is shown again.
	 */
	private void initView(View mView,int tab){
		
			if(mPullListView[tab]==null){
				mPullListView[tab]=(PullToRefreshListView) mView.findViewById(R.id.lv_list);
				// Pulling up loads the next page; scrolling to the end does not load on its own.
				mPullListView[tab].setPullLoadEnabled(true);
				mPullListView[tab].setScrollLoadEnabled(false);
				mListView[tab]=mPullListView[tab].getRefreshableView();

				mListView[tab].setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
				mListView[tab].setFocusable(false);
				mListView[tab].setVerticalScrollBarEnabled(true);
				mListView[tab].setDividerHeight(1);
				
				// Binds each row's keys to views: o_map to the image, o_name to the name, o_id to
				// the order label and o_time to the time label.
				iOLListAdapter[tab] = new OLListAdapter(myordersActivity.this,(GITMApplication)getApplication(),
						TAG, myOnItemClickListener, olist.get(tab), R.layout.orderlist_sub_item,
		                new String[] {"o_map","o_name","o_id","o_time" },
		                new int[] {R.id.iv_map,R.id.tv_name,R.id.tv_oid,R.id.tv_time });

				
				mListView[tab].setAdapter(iOLListAdapter[tab]);
				mListView[tab].setOnItemClickListener(new OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Passes o_oid, the bare bill id; o_id also holds a display prefix.
						startActivity(new Intent(myordersActivity.this,orderDesActivity.class)
						.putExtra("o_id", olist.get(tab).get(position).get("o_oid").toString()));
					}
				});
				mPullListView[tab].setOnRefreshListener(new OnRefreshListener<ListView>(){

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// If any load is running, even for another tab, the pull is ended at once
						// with no request, and page[tab] is left as it was.
						if(iGetDataTask==null){
							// Reset to 1 so onPostExecute replaces the list instead of appending
							// to it.
							page[tab]=1;
							iGetDataTask=new GetDataTask();
							iGetDataTask.execute(tab+"");
						}else{
							mPullListView[tab].onPullDownRefreshComplete();
						}
						
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if(iGetDataTask==null){
							// The page is advanced before the request, and GetDataTask reads it to
							// choose what to fetch; a failed load steps it back.
							page[tab]++;
							iGetDataTask=new GetDataTask();
							iGetDataTask.execute(tab+"");
						}else{
							mPullListView[tab].onPullUpRefreshComplete();
						}
						
					}

				});
			}
			mPullListView[tab].doPullRefreshing(true, 150);

	}
	/**
	 * A new instance is made for each load; its fields are per-request state.
	 */
	private class GetDataTask extends AsyncTask<String, Void, String> {

		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj=null;
		int code=0;
		JSONArray jArray=null;
		JSONArray tArray=null;
		int gcnt=0;
		int tab=0;
		List<HashMap<String,Object>> rows=new ArrayList<HashMap<String,Object>>();
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request and builds the login parameters;
			// doInBackground adds the page and type.
			errorString=null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
		}

		@Override
		protected String doInBackground(String... params) {

			String requery = "";
			// The tab arrives as a string because the task's parameter type is String.
			tab=Integer.parseInt(params[0]);

			// The page is read here, after the pull listener has set or advanced it.
			paramsList.add(new BasicNameValuePair("page", page[tab]+""));
			paramsList.add(new BasicNameValuePair("type", do_type[tab]));
			requery = httpUtil.queryStringForPost("my_order_list", paramsList);

			// A "601" reply is passed on as the message text, with no JSON parsing.
			if (requery.equals("601")) {
				errorString = "601";

			} else {
				try {
					jobj=new JSONObject(requery);
					// A state of 0 is an error: the code is kept for toastMsg, known codes map to
					// string resources, and any other code leaves the text "err".
					if(jobj.getInt("state")==0){
						code=jobj.getInt("code");
						errorString="err";
						if(jobj.getInt("code")==201){
							errorString=getString(R.string.err_201);
						}
						if(jobj.getInt("code")==130){
							errorString=getString(R.string.err_130);
						}
						if(jobj.getInt("code")==102){
							errorString=getString(R.string.err_102);
						}
						if(jobj.getInt("code")==350){
							errorString=getString(R.string.err_350);
						}
						if(jobj.getInt("code")==250){
							errorString=getString(R.string.err_250);
						}
						if(jobj.getInt("code")==300){
							errorString=getString(R.string.err_300);
						}
					}else{
						// Each row keeps the bare bill id in o_oid for requests, and
						// label-prefixed text in o_id and o_time for display.
						jArray=jobj.getJSONArray("data");
						int len=jArray.length();
						// The page's rows are gathered here; onPostExecute puts them in the tab's list.
						for (int i = 0; i < len; i++) {
							HashMap<String,Object> map = new HashMap<String,Object>();
							
							map.put("o_oid", jArray.getJSONObject(i).getString("bill_id").toString());
							map.put("o_id", getString(R.string.tv_oid_tab)+jArray.getJSONObject(i).getString("bill_id").toString());
							map.put("o_time", getString(R.string.tv_otime_tab)+jArray.getJSONObject(i).getString("bill_addtime").toString());
							map.put("o_name", jArray.getJSONObject(i).getString("m_nickname").toString());
							map.put("o_map", jArray.getJSONObject(i).getString("m_facelogo").toString());
							map.put("o_paystate", jArray.getJSONObject(i).getString("bill_paystate").toString());
							map.put("o_state", jArray.getJSONObject(i).getString("bill_state").toString());

							rows.add(map);
						}
					}
				} catch (Exception e) {
					// Any parse failure or missing key gives the err_300 text; rows gathered
					// before the failure are dropped because onPostExecute only adds rows when
					// there is no error.
					errorString=getString(R.string.err_300);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first, so a new pull can start a load even if the rest of this method fails.
			iGetDataTask = null;
			boolean failed = errorString != null;
			if (errorString == null) {
				// Example: page 1 replaces the tab's rows, while page 3 appends to those from
				// pages 1 and 2.
				if(page[tab]==1){
					olist.get(tab).clear();
				}
				olist.get(tab).addAll(rows);
				iOLListAdapter[tab].notifyDataSetChanged();
			} else {
				comFunction.toastMsg(errorString, myordersActivity.this,code);
				errorString = null;
			}
			// The page tells which pull indicator to close; only a page-1 finish updates the
			// last-updated label.
			if (page[tab] == 1) {
				mPullListView[tab].onPullDownRefreshComplete();
				mPullListView[tab].setLastUpdatedLabel(comFunction.getNowDateTime());
			} else {
				mPullListView[tab].onPullUpRefreshComplete();
				// A failed page is asked for again by the next pull-up.
				if (failed) {
					page[tab] = page[tab] - 1;
				}
			}
		}
		
	}

	private OnClickListener myOnItemClickListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			// The row position is read from the tapped view's tag and used in the list of the tab
			// on screen.
			int posi = (Integer) v.getTag();
			switch (v.getId()) {
			case R.id.tv_cancel:
				cancelDialog(olist.get(currpage).get(posi).get("o_oid").toString(),posi);
				break;
			case R.id.tv_del:
				delDialog(olist.get(currpage).get(posi).get("o_oid").toString(),posi);
				break;
			default:
				break;
			}
		}
		
	};

	/**
	 * Confirming the dialog calls cancelOrder; dismissing it does nothing more.
	 */
	private void cancelDialog(final String oid,final int pt){
			View mView=LayoutInflater.from(myordersActivity.this).inflate(R.layout.delete_dialog, null);
			((TextView) mView.findViewById(R.id.tv_title)).setText(getString(R.string.tv_o_cancel));
			((TextView) mView.findViewById(R.id.tv_message)).setText(getString(R.string.tv_o_cancel_check));
			  
		    final Dialog mDialog = new Dialog(myordersActivity.this,R.style.iDialog2);
		    // Dialog width is the screen width less 50 dp, for example 1080 - 50 * 3 = 930 pixels
		    // at density 3.
		    int dWidth=getResources().getDisplayMetrics().widthPixels-(int)(50*getResources().getDisplayMetrics().density);
		    mDialog.setContentView(mView,new ViewGroup.LayoutParams(dWidth,LayoutParams.WRAP_CONTENT));

		    ((TextView) mView.findViewById(R.id.tv_cancel)).setOnClickListener(new OnClickListener(){
		    	@Override
		    	public void onClick(View v) {
		    		mDialog.dismiss();
		    	}
		    });
		    ((TextView) mView.findViewById(R.id.tv_yes)).setOnClickListener(new OnClickListener(){
		    	@Override
		    	public void onClick(View v) {
		    		mDialog.dismiss();
		    		cancelOrder(oid,pt);
		    	}
		    });
		    mDialog.show();
	}
	/**
	 * With no network only a toast is shown; if a cancel is already running, the tap is dropped
	 * with no message.
	 */
	private void cancelOrder(String oid,int pos){
		if(!comFunction.isWiFi_3G(myordersActivity.this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink), myordersActivity.this, 0);
		}else{
			if(iCancelOrderTask==null){
				iCancelOrderTask=new CancelOrderTask();
				iCancelOrderTask.execute(oid,pos+"");
			}
		}
	}
	/**
	 * Takes the bill id and the row position as strings; besides the codes GetDataTask maps, this
	 * one also maps 202.
	 */
	private class CancelOrderTask extends AsyncTask<String, Void, String> {

		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj=null;
		int code=0;
		int pt=-1;
		int tab=0;
		@Override
		protected void onPreExecute() {
			errorString=null;
			// The row index belongs to the tab on screen now; the result goes to that tab.
			tab=currpage;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
		}

		@Override
		protected String doInBackground(String... params) {

			String requery = "";
			pt=Integer.parseInt(params[1]);
			
			paramsList.add(new BasicNameValuePair("bill_id", params[0]));
			requery = httpUtil.queryStringForPost("cancel_order", paramsList);
			if (requery.equals("601")) {
				errorString = "601";

			} else {
				try {
					
					jobj=new JSONObject(requery);
					if(jobj.getInt("state")==0){
						code=jobj.getInt("code");
						errorString="err";
						if(jobj.getInt("code")==201){
							errorString=getString(R.string.err_201);
						}
						if(jobj.getInt("code")==202){
							errorString=getString(R.string.err_202);
						}
						if(jobj.getInt("code")==130){
							errorString=getString(R.string.err_130);
						}
						if(jobj.getInt("code")==102){
							errorString=getString(R.string.err_102);
						}
						if(jobj.getInt("code")==350){
							errorString=getString(R.string.err_350);
						}
						if(jobj.getInt("code")==250){
							errorString=getString(R.string.err_250);
						}
						if(jobj.getInt("code")==300){
							errorString=getString(R.string.err_300);
						}
					}
				} catch (Exception e) {
					errorString=getString(R.string.err_300);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iCancelOrderTask = null;
			if (errorString == null) {
				// The row is marked with state "5" in place instead of being reloaded.
				olist.get(tab).get(pt).put("o_state", "5");
				iOLListAdapter[tab].notifyDataSetChanged();
				// When the cancel was made on another tab, tab 0 is also refreshed.
				if(tab!=0){
					mPullListView[0].doPullRefreshing(true, 100);
				}
				comFunction.toastMsg(getString(R.string.tv_o_cancel_suc_tab), myordersActivity.this,0);
			} else {
				comFunction.toastMsg(errorString, myordersActivity.this,code);
				errorString = null;
			}
		}
		
	}
	/**
	 * Same dialog layout and width as cancelDialog, with delete texts; confirming calls delOrder.
	 */
	private void delDialog(final String oid,final int pt){
		View mView=LayoutInflater.from(myordersActivity.this).inflate(R.layout.delete_dialog, null);
		((TextView) mView.findViewById(R.id.tv_title)).setText(getString(R.string.tv_o_del));
		((TextView) mView.findViewById(R.id.tv_message)).setText(getString(R.string.tv_o_del_check));
		  
	    final Dialog mDialog = new Dialog(myordersActivity.this,R.style.iDialog2);

		int dWidth=getResources().getDisplayMetrics().widthPixels-(int)(50*getResources().getDisplayMetrics().density);

	    mDialog.setContentView(mView,new ViewGroup.LayoutParams(dWidth,LayoutParams.WRAP_CONTENT));
	    
	    ((TextView) mView.findViewById(R.id.tv_cancel)).setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		mDialog.dismiss();
	    	}
	    });
	    ((TextView) mView.findViewById(R.id.tv_yes)).setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		mDialog.dismiss();
	    		delOrder(oid,pt);
	    	}
	    });
	    mDialog.show();

	}
	/**
	 * Same network check and single-task rule as cancelOrder.
	 */
	private void delOrder(String oid,int pos){
		if(!comFunction.isWiFi_3G(myordersActivity.this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink), myordersActivity.this, 0);
		}else{
			if(iDelOrderTask==null){
				iDelOrderTask=new DelOrderTask();
				iDelOrderTask.execute(oid,pos+"");
			}
		}
	}
	/**
	 * Same request and error mapping as CancelOrderTask, posted to "del_order".
	 */
	private class DelOrderTask extends AsyncTask<String, Void, String> {

		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj=null;
		int code=0;
		int pt=-1;
		int tab=0;
		@Override
		protected void onPreExecute() {
			errorString=null;
			// The row index belongs to the tab on screen now; the result goes to that tab.
			tab=currpage;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
		}

		@Override
		protected String doInBackground(String... params) {

			String requery = "";
			pt=Integer.parseInt(params[1]);
			
			paramsList.add(new BasicNameValuePair("bill_id", params[0]));
			requery = httpUtil.queryStringForPost("del_order", paramsList);
			if (requery.equals("601")) {
				errorString = "601";

			} else {
				try {
					
					jobj=new JSONObject(requery);
					if(jobj.getInt("state")==0){
						code=jobj.getInt("code");
						errorString="err";
						if(jobj.getInt("code")==201){
							errorString=getString(R.string.err_201);
						}
						if(jobj.getInt("code")==202){
							errorString=getString(R.string.err_202);
						}
						if(jobj.getInt("code")==130){
							errorString=getString(R.string.err_130);
						}
						if(jobj.getInt("code")==102){
							errorString=getString(R.string.err_102);
						}
						if(jobj.getInt("code")==350){
							errorString=getString(R.string.err_350);
						}
						if(jobj.getInt("code")==250){
							errorString=getString(R.string.err_250);
						}
						if(jobj.getInt("code")==300){
							errorString=getString(R.string.err_300);
						}
					}
				} catch (Exception e) {
					errorString=getString(R.string.err_300);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iDelOrderTask = null;
			if (errorString == null) {
				// The row is removed by the index captured when the dialog opened, in the tab it
				// was shown in.
				olist.get(tab).remove(pt);
				iOLListAdapter[tab].notifyDataSetChanged();
				// The code passed here is still 0, since it is only set when the reply has state
				// 0.
				comFunction.toastMsg(getString(R.string.tv_o_del_suc_tab), myordersActivity.this,code);
			} else {
				comFunction.toastMsg(errorString, myordersActivity.this,code);
				errorString = null;
			}
		}
		
	}
	
}

/*
 * Shows refund records in three tabs, each a pull-to-refresh list inside a ViewPager, with a
 * cursor image that slides under the tab labels. Selecting a page calls initView, which builds
 * that tab's list and adapter the first time and then starts a pull-down refresh. The refresh runs
 * GetDataTask, which posts the stored member id and token, plus the tab's page number and type, to
 * "my_refund_list". When the task finishes, it fills that tab's row list, which the adapter reads
 * directly. All tabs share one in-flight task slot, the per-tab page counters and the row lists,
 * so at most one load runs at a time.
 */
package com.calvobex.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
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

public class refundActivity extends Activity implements View.OnClickListener{
	/**
	 * Passed to every list adapter as its tag string.
	 */
	private String TAG="myorders";
	private ViewPager vp_main;
	
	private List<View> listViews;
	/**
	 * offset is the cursor's starting x in pixels and stays 0 here. currpage is the page the
	 * cursor currently sits under.
	 */
	private int offset=0;
	private int currpage=0;
	private Animation mAnimation;
	private ImageView iv_cursor;
	private TextView tv_o_all,tv_o_ing,tv_o_comp;
	
	/**
	 * A static field, so the computed cursor scale is shared by every instance of this activity.
	 */
	private static float MINSCALECOUNT=0f;
	/**
	 * Holds a third of the screen width, not the bitmap's width. The page listener uses it as the
	 * cursor step between tabs.
	 */
	private int bmpW;
	
	/**
	 * Each array holds three slots indexed by tab number. initView fills a slot the first time
	 * that tab is shown.
	 */
	private PullToRefreshListView mPullListView[] ;
	private ListView mListView[];
	private OLListAdapter[] iOLListAdapter;
	private SharePreferences isPreferences;
	
	/**
	 * Non-null while a load is running. The refresh listeners check it so a second load cannot
	 * start until onPostExecute clears it.
	 */
	private GetDataTask iGetDataTask;
	/**
	 * One row list per tab. Each list object is handed to that tab's adapter, so it must be
	 * changed in place and never replaced.
	 */
	private List<List<HashMap<String, Object>>> olist;
	
	/**
	 * Next page to request for each tab, starting at 1. Pull-down resets it to 1 and pull-up
	 * increases it.
	 */
	private int [] page={1,1,1};
	/**
	 * Sent as the "type" parameter for the tab at the same index.
	 */
	private String [] do_type={"1","2","3"};
	
	private RelativeLayout rl_more;
	private TextView tv_back,tv_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.refund_list);
		isPreferences = new SharePreferences(this);
		//返回按钮
		tv_back=(TextView)findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		//标题栏
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_rtpaymg));
		//更多按钮
		rl_more=(RelativeLayout)findViewById(R.id.rl_more);
		rl_more.setOnClickListener(this);
		// The size 3 must match the number of pages added in InitViewPager.
		mPullListView=new PullToRefreshListView[3];
		mListView=new ListView[3];
		iOLListAdapter=new OLListAdapter[3];
		//初始化列表List
		InitList();
		//初始化动画栏
		InitImageView();
		//选项卡按钮
		tv_o_all=(TextView)findViewById(R.id.tv_o_all);
		tv_o_ing=(TextView)findViewById(R.id.tv_o_ing);
		tv_o_comp=(TextView)findViewById(R.id.tv_o_comp);
		tv_o_all.setOnClickListener(new MyOnClickListener(0));
		tv_o_ing.setOnClickListener(new MyOnClickListener(1));
		tv_o_comp.setOnClickListener(new MyOnClickListener(2));
		
		
		
		//开始
		InitViewPager();
	}
	private void InitList()
	{
		olist=new ArrayList<List<HashMap<String, Object>>>();
		for(int i=0;i<3;i++)
		{
			List<HashMap<String, Object>> olistitem=new ArrayList<HashMap<String, Object>>();
			olist.add(olistitem);
		}
	}
	private void InitImageView() {
		iv_cursor = (ImageView) findViewById(R.id.iv_cursor);
		// The cast works only if the cursor's drawable is a BitmapDrawable.
		int bmpWidth= ((BitmapDrawable) iv_cursor.getDrawable()).getBitmap().getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		int sw=getWindowManager().getDefaultDisplay().getWidth();
		// 实例化Matrix
		Matrix matrix1 = new Matrix();
		MINSCALECOUNT=1f;
		// Scales the cursor so it spans a third of the screen. For example, a 1080-pixel display
		// and a 120-pixel bitmap give 1080 / 360 = 3.
		MINSCALECOUNT=sw/(bmpWidth*3f);
		matrix1.postScale(MINSCALECOUNT,MINSCALECOUNT);
		iv_cursor.setImageMatrix(matrix1);
		offset=0;
		bmpW = screenW / 3;// 每个页卡的宽度
	}
	private void InitViewPager() {
		vp_main = (ViewPager) findViewById(R.id.vp_main);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		
		//我的所有订单
		listViews.add(mInflater.inflate(R.layout.orderlist_sub, null));
		//正在进行的订单
		listViews.add(mInflater.inflate(R.layout.orderlist_sub, null));
		//进行过订单
		listViews.add(mInflater.inflate(R.layout.orderlist_sub, null));
		
		// The adapter shares listViews, so getCount is 3.
		vp_main.setAdapter(new MyPagerAdapter(listViews));
		vp_main.setCurrentItem(0);
		vp_main.setOnPageChangeListener(new MyOnPageChangeListener());// 设置viewPage监听
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.tv_back:
				finish();
				break;

			case R.id.rl_more:
				startActivity(new Intent(refundActivity.this,addRefundActivity.class));
				break;
		}
	}
	
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;
		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		/**
		 * Detaches the page's view from the pager. The view stays in mListViews and is added again
		 * if needed.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		/**
		 * Views are inserted at child index 0. Only page 0 is initialized here, so the first tab
		 * loads when the pager first lays out. Other tabs start loading from onPageSelected.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			if (position < 3)
				((ViewPager) container).addView(mListViews.get(position % 3), 0);
			// The container passed in is the pager itself, so initView searches it for the list
			// inside the page view that was just added.
			if (position == 0)
				initView(container, 0);
			return mListViews.get(position % 3);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View container) {
		}
	}
	
	private View.OnClickListener myOnItemClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(((Integer)v.getTag()).intValue())
			{

			}
		}
		
	};
	/*ListVIew实现下拉刷新*/
	private void initView(View mView,final int tab)
	{
		// The setup below runs once per tab. Later calls only start a refresh.
		if(mPullListView[tab]==null)
		{
			mPullListView[tab] = (PullToRefreshListView) mView.findViewById(R.id.lv_list);
			mPullListView[tab].setPullLoadEnabled(true);
			mPullListView[tab].setScrollLoadEnabled(false);
			mListView[tab] = mPullListView[tab].getRefreshableView();
			mListView[tab].setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
	        mListView[tab].setFocusable(false); 
	        mListView[tab].setVerticalScrollBarEnabled(true);
	        mListView[tab].setDividerHeight(1);
	        // The key array and the view-id array pair up by index. Keys "o_oid" and "o_paystate"
	        // are stored in each row but not bound to any view.
	        iOLListAdapter[tab]=new OLListAdapter(refundActivity.this, ((GITMApplication)getApplication()), TAG, myOnItemClickListener, olist.get(tab), R.layout.refundlist_sub_item,
        			new String[]{"o_map","o_name","o_id","o_time","o_cancel"},new int[]{R.id.iv_map,R.id.tv_name,R.id.tv_oid,R.id.tv_time,R.id.tv_ocancel});
        	mListView[tab].setAdapter(iOLListAdapter[tab]);
        	mListView[tab].setOnItemClickListener(new AdapterView.OnItemClickListener()
        	{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Passes the bare bill id from "o_oid", not "o_id", which carries a label
					// prefix.
					startActivity(new Intent(refundActivity.this,refundDesActivity.class)
				.putExtra("o_id", olist.get(tab).get(position).get("o_oid").toString()));
				}
        	});
			mPullListView[tab].setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Starts a load only if none is running. Because the task is shared, a refresh
					// on one tab is dropped while another tab is still loading.
					if(iGetDataTask==null)
					{
						page[tab]=1;
						iGetDataTask = new GetDataTask();
				        iGetDataTask.execute(tab+"");
					}
					else
						mPullListView[tab].onPullDownRefreshComplete();
				}
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					if(iGetDataTask==null)
					{
						// The page is bumped before the request. If the load fails, onPostExecute
						// steps it back.
						page[tab]++;
						iGetDataTask = new GetDataTask();
				        iGetDataTask.execute(tab+"");
					}
					else
						mPullListView[tab].onPullUpRefreshComplete();
				}
			});
		}
		// Runs on every call, so each page selection reloads that tab from page 1 through
		// onPullDownToRefresh.
		mPullListView[tab].doPullRefreshing(true, 150);
	}
	
	/**
	 * Loads one page for one tab. doInBackground fills the fields and rows, and onPostExecute
	 * applies them on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<String, Void, String> {
		String errorString=null;
		List<NameValuePair> paramsList;
		JSONObject jobj=null;
		int code=0;
		JSONArray jArray=null;
		int tab=0;
		List<HashMap<String, Object>> rows=new ArrayList<HashMap<String, Object>>();
        @Override
        protected void onPreExecute() {
        	errorString=null;
        	paramsList=new ArrayList<NameValuePair>();
			// Runs on the UI thread. A missing id or token is sent as an empty string.
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken","")));
		}
        
        @Override
        protected String doInBackground(String... params) {
        	// The tab comes from the execute argument. page[tab] is read now, after the listener
        	// has already changed it.
        	tab=Integer.parseInt(params[0]);
            paramsList.add(new BasicNameValuePair("page",page[tab]+""));
            paramsList.add(new BasicNameValuePair("type",do_type[tab]));
            String requery=httpUtil.queryStringForPost("my_refund_list", paramsList);
            // This exact raw response skips JSON parsing, and the string "601" itself becomes the
            // toast text.
            if(requery.equals("601"))
            	errorString="601";
            else
            {
            	try
            	{
                	jobj=new JSONObject(requery);
                	// A state of 0 is treated as an error, and the code value picks the message.
                	// Any other state is read as success with a "data" array.
                	if(jobj.getInt("state")==0)
                	{
                		code=jobj.getInt("code");
                		// Used as the message when the code matches none of the six known values
                		// checked below.
                		errorString="err";
                		if(jobj.getInt("code")==201)
                        {
                     	   errorString=getString(R.string.err_201);
                        }
                	    if(jobj.getInt("code")==130)
                	    {
                		    errorString=getString(R.string.err_130);
                	    }
                        if(jobj.getInt("code")==102)
                        {
                		    errorString=getString(R.string.err_102);
                        }
                        if(jobj.getInt("code")==350)
                        {
                		    errorString=getString(R.string.err_350);
                        }
                        if(jobj.getInt("code")==250)
                        {
                		    errorString=getString(R.string.err_250);
                        }
                        if(jobj.getInt("code")==300)
                        {
                		    errorString=getString(R.string.err_300);
                        }
                	}
                	else
                	{
                		jArray=jobj.getJSONArray("data");
            			int len=jArray.length();
            			// The page's rows are gathered here; onPostExecute puts them in the tab's list.
            		    for(int i=0;i<len;i++)
            		    {
            		    	HashMap<String,Object> map=new HashMap<String,Object>();
    						map.put("o_oid", jArray.getJSONObject(i).getString("bill_id").toString());
    						map.put("o_id", getString(R.string.tv_oid_tab)+jArray.getJSONObject(i).getString("bill_id").toString());
    						map.put("o_time",getString(R.string.tv_otime_tab)+jArray.getJSONObject(i).getString("bill_addtime").toString());
    						map.put("o_name", jArray.getJSONObject(i).getString("m_nickname").toString());
    						map.put("o_map",jArray.getJSONObject(i).getString("m_facelogo").toString());
    						map.put("o_paystate", jArray.getJSONObject(i).getString("bill_paystate").toString());
    						map.put("o_cancel", getString(R.string.tv_orefund_tab)+jArray.getJSONObject(i).getString("rfd_apply_content").toString());
    						rows.add(map);
            		    }
                	}
            	}
            	catch(Exception e)
            	{
            		// Any JSON or field error, including a missing key in one row, fails the whole
            		// page with the err_300 message. Rows parsed before the error are discarded
            		// because onPostExecute skips them.
            		errorString=getString(R.string.err_300);
            	}
            }
            // The result is unused. The outcome travels only through errorString, code, tab and
            // rows.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	// Cleared first so the user can start the next refresh as soon as this one ends, even
        	// after a failure.
        	iGetDataTask = null;
        	boolean failed = errorString != null;
        	if (errorString == null) {
        		// Page 1 replaces the tab's rows and later pages append to them.
        		if(page[tab]==1)
        		olist.get(tab).clear();
        		// The adapter holds this same list, so notifyDataSetChanged is enough to show the
        		// new rows.
        		olist.get(tab).addAll(rows);
        		iOLListAdapter[tab].notifyDataSetChanged();
        	} else {
        		// code is 0 unless the server replied with state 0. This covers the "601" and
        		// parse-failure cases.
        		comFunction.toastMsg(errorString, refundActivity.this,code);
        		errorString=null;
        	}
        	// page is 1 only for a pull-down refresh. Only that case resets the last-updated
        	// label. Later pages end the pull-up gesture, and a failed one is asked for again next
        	// time.
        	if (page[tab] == 1) {
        		mPullListView[tab].onPullDownRefreshComplete();
        		mPullListView[tab].setLastUpdatedLabel(comFunction.getNowDateTime());
        	} else {
        		mPullListView[tab].onPullUpRefreshComplete();
        		if (failed)
        			page[tab] = page[tab] - 1;
        	}
        }
    }
	/**
	 * Tapping a tab label moves the pager, which triggers onPageSelected and so both the cursor
	 * slide and the reload.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;
		public MyOnClickListener(int i) {
			index = i;
		}
		@Override
		public void onClick(View v) {
			vp_main.setCurrentItem(index);
		}
	};
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * These are computed once, when InitViewPager creates the listener. For a 1080-pixel
		 * screen, bmpW is 360, so one is 360 and two is 720 pixels.
		 */
		int one = offset * 1 + bmpW; // 页卡1 -> 页卡2 偏移量
		int two = one * 2; // 页卡1 -> 页卡3 偏移量
		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			switch (position) {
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
				}break;
			case 2:
				if (currpage == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currpage == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}break;
			}
			// Updated before initView so the load and the next slide both start from the new page.
			currpage = position;
			initView(listViews.get(currpage), currpage);
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			mAnimation = animation;
			iv_cursor.startAnimation(animation);
		}
		@Override
		public void onPageScrollStateChanged(int state) {}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	}
}

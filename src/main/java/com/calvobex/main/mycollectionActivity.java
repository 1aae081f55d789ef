/*
 * Shows the user's saved collection as four tabs, each a pull-to-refresh list inside a ViewPager,
 * with a cursor image under the tab labels. Tapping a label or swiping selects a page;
 * onPageSelected slides the cursor, records currpage and calls initView. initView builds that
 * tab's list the first time and starts a refresh on every call. A refresh runs a GetDataTask that
 * posts the stored credentials, the tab's c_type and its page number, parses the reply into row
 * maps and, on the UI thread, merges them into olist and updates the tab's adapter. All tabs share
 * one iGetDataTask slot and the per-tab page counters, so only one load runs at a time.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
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
 * The arrays olist, mPullListView, mListView, iComListAdapter, ctype, mtype and page are all
 * indexed by tab, 0 to 3, matching the pager positions.
 */
public class mycollectionActivity extends Activity implements View.OnClickListener {
	private String TAG = "mycollection";
	/**
	 * One row list per tab. The same list objects are handed to the adapters in initView and are
	 * later cleared and refilled in place, never swapped for new lists.
	 */
	private List<List<HashMap<String, Object>>> olist;
	// 下拉刷新让用
	private GetDataTask iGetDataTask;
	/**
	 * These three arrays are created empty in onCreate and filled one tab at a time by initView. A
	 * null entry in mPullListView means that tab has not been built yet.
	 */
	private PullToRefreshListView[] mPullListView;
	private ListView[] mListView;
	private ComListAdapter[] iComListAdapter;
	/**
	 * Supplies the "mid" and "mtoken" values that every GetDataTask sends.
	 */
	private SharePreferences isPreferences;
	// 滚动条
	private ImageView iv_cursor;
	/**
	 * Start x of the cursor, set to 0 in InitImageView and read when MyOnPageChangeListener is
	 * created.
	 */
	private int offset = 0;
	/**
	 * Set to a quarter of the screen width, not the bitmap width. It is the step between tab
	 * positions.
	 */
	private int bmpW;
	private static float MINSCALECOUNT = 0.0f;
	/**
	 * Index of the selected page. myOnItemClickListener reads it to pick the row list and the
	 * type.
	 */
	private int currpage = 0;// 当前页

	private TextView tv_back;
	private TextView tv_title;

	/**
	 * c_type sent per tab, so tab 0 asks for type 1 and tab 3 for type 4.
	 */
	private int[] ctype = new int[] { 1, 2, 3, 4 };
	/**
	 * m_type passed to the detail screen. The first two entries are swapped against ctype, so tab
	 * 0 sends "2" and tab 1 sends "1".
	 */
	private int[] mtype = new int[] { 2, 1, 3, 4 };
	/**
	 * Page to request next for each tab. Each tab starts at 1.
	 */
	private int[] page = new int[] { 1, 1, 1, 1 };

	private TextView tv_designer;
	private TextView tv_brands;
	private TextView tv_manage;
	private TextView tv_guanjia;
	private ViewPager vp_main;
	private List<View> listViews;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycollect);
		isPreferences = new SharePreferences(mycollectionActivity.this);

		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_mycollection));

		// olist and the four-slot arrays must exist before InitViewPager, because the pager
		// adapter and initView read them.
		InitList();

		mPullListView = new PullToRefreshListView[4];
		mListView = new ListView[4];
		iComListAdapter = new ComListAdapter[4];

		// This must run before InitViewPager. MyOnPageChangeListener is created there and copies
		// offset and bmpW in its field initializers.
		InitImageView();

		tv_designer = (TextView) findViewById(R.id.tv_designer);
		tv_brands = (TextView) findViewById(R.id.tv_brands);
		tv_manage = (TextView) findViewById(R.id.tv_manage);
		tv_guanjia = (TextView) findViewById(R.id.tv_guanjia);

		tv_designer.setOnClickListener(new MyOnClickListener(0));
		tv_brands.setOnClickListener(new MyOnClickListener(1));
		tv_manage.setOnClickListener(new MyOnClickListener(2));
		tv_guanjia.setOnClickListener(new MyOnClickListener(3));

		InitViewPager();
	}

	/** pageview touch 器 **/
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Pager position to show when the label is tapped.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// A change of page reaches onPageSelected, which moves the cursor and refreshes the
			// list.
			vp_main.setCurrentItem(index);
		}
	}

	/** 页卡切换监听器 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * These offsets are computed once, when the listener is created. With a 1080-pixel-wide
		 * screen, bmpW is 270, so one = 270, two = 540 and three = 810.
		 */
		int one = offset * 1 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量
		int three = one * 3;// 页卡1 -> 页卡4 偏移量

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			// The start x comes from currpage and the end x from position. For example, going from
			// page 1 to page 3 builds TranslateAnimation(one, three), which is 270 to 810.
			switch (position) {
			case 0:
				if (currpage == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currpage == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				} else if (currpage == 3) {
					animation = new TranslateAnimation(three, 0, 0, 0);
				}
				break;
			case 1:
				if (currpage == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currpage == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				} else if (currpage == 3) {
					animation = new TranslateAnimation(three, one, 0, 0);
				}
				break;
			case 2:
				if (currpage == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currpage == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				} else if (currpage == 3) {
					animation = new TranslateAnimation(three, two, 0, 0);
				}
				break;
			case 3:
				if (currpage == 0) {
					animation = new TranslateAnimation(offset, three, 0, 0);
				} else if (currpage == 1) {
					animation = new TranslateAnimation(one, three, 0, 0);
				} else if (currpage == 2) {
					animation = new TranslateAnimation(two, three, 0, 0);
				}
				break;
			}
			// currpage must be updated before initView and before any later click reads it.
			// myOnItemClickListener uses currpage to pick the list and the type.
			currpage = position;
			initView(listViews.get(currpage), currpage);

			// A view animation does not move the ImageView itself. Fill-after keeps the drawn
			// cursor at the end x.
			animation.setFillAfter(true);
			animation.setDuration(300);
			iv_cursor.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	/**
	 * Serves the four prebuilt page views. Each view is also the key object that the pager tracks.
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
			// The page view is inserted at child index 0 of the pager.
			Log.i("", "tag sss dododo=ddd=" + arg1);
			if (arg1 < 4) {
				((ViewPager) arg0).addView(mListViews.get(arg1 % 4), 0);
			}
			// The page-change listener is set after setCurrentItem(0), so page 0 is never selected
			// through it. It is built here instead, and the null check makes this run only once.
			if (arg1 == 0 && mPullListView[0] == null) {
				initView(arg0, 0);
			}

			return mListViews.get(arg1 % 4);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The object returned by instantiateItem is the page view, so identity is the test.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so nothing is restored.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		/** 友盟分析各个页面 */
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		/** 友盟分析各个页面 */
		MobclickAgent.onPause(this);
	}

	/**
	 * Four empty lists, one per tab, so olist.get(tab) is valid before any data arrives.
	 */
	private void InitList() {
		olist = new ArrayList<List<HashMap<String, Object>>>();
		for (int i = 0; i < 4; i++) {
			List<HashMap<String, Object>> olistitem = new ArrayList<HashMap<String, Object>>();
			olist.add(olistitem);
		}
	}

	/**
	 * Scales the cursor bitmap so it spans a quarter of the screen. With the scale sw / (4 *
	 * bmpWidth), a 1080-pixel screen and a 90-pixel bitmap give 3.0, which makes the cursor 270
	 * pixels wide.
	 */
	private void InitImageView() {
		iv_cursor = (ImageView) findViewById(R.id.iv_cursor);
		// 获取图片宽度
		int bmpWidth = ((BitmapDrawable) iv_cursor.getDrawable()).getBitmap()
				.getWidth();
		// 获取分辨率宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		int sw = getWindowManager().getDefaultDisplay().getWidth();
		Matrix matrix1 = new Matrix();
		MINSCALECOUNT = 1.0f;
		MINSCALECOUNT = sw / (4.0f * bmpWidth);
		matrix1.postScale(MINSCALECOUNT, MINSCALECOUNT);
		iv_cursor.setImageMatrix(matrix1);

		offset = 0;
		bmpW = screenW / 4;
	}

	/**
	 * All four pages inflate the same layout. Each inflation is separate, so each page has its own
	 * lv_list.
	 */
	private void InitViewPager() {
		vp_main = (ViewPager) findViewById(R.id.vp_main);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		listViews.add(mInflater.inflate(R.layout.myclist_sub, null));
		listViews.add(mInflater.inflate(R.layout.myclist_sub, null));
		listViews.add(mInflater.inflate(R.layout.myclist_sub, null));
		listViews.add(mInflater.inflate(R.layout.myclist_sub, null));
		vp_main.setAdapter(new MyPagerAdapter(listViews));
		vp_main.setCurrentItem(0);
		// The listener is attached after setCurrentItem(0), so that first selection produces no
		// animation or initView call.
		vp_main.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * On the first call for a tab, this finds the list in mView, sets up its adapter and
	 * listeners, and stores them in the tab's slots. Every call, including the first, then starts
	 * a pull-down refresh.
	 */
	private void initView(final View mView, final int tab) {
		if (mPullListView[tab] == null) {
			mPullListView[tab] = (PullToRefreshListView) mView
					.findViewById(R.id.lv_list);
			// Pull-up at the bottom loads the next page. Loading on plain scrolling stays off.
			mPullListView[tab].setPullLoadEnabled(true);
			mPullListView[tab].setScrollLoadEnabled(false);

			mListView[tab] = mPullListView[tab].getRefreshableView();
			// The row's child views cannot take focus, so taps on a row reach the row click
			// listener.
			mListView[tab]
					.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
			mListView[tab].setFocusable(false);
			mListView[tab].setVerticalScrollBarEnabled(true);
			mListView[tab].setDividerHeight(0);
			// Tab 1 uses blist_item and binds three keys. The other tabs use dslist_item and bind
			// six. Each key in the String array pairs with the view id at the same index.
			switch (tab) {
			case 0:
				iComListAdapter[0] = new ComListAdapter(
						mycollectionActivity.this,
						(GITMApplication) getApplication(), TAG,
						myOnItemClickListener, olist.get(tab),
						R.layout.dslist_item, new String[] { "m_bg", "m_logo",
								"m_star", "m_name", "m_about", "m_sex" },
						new int[] { R.id.iv_personal_bg, R.id.iv_logo,
								R.id.rb_star, R.id.tv_mname, R.id.tv_about,
								R.id.iv_sex });
				break;
			case 1:// 品牌
				iComListAdapter[1] = new ComListAdapter(
						mycollectionActivity.this,
						(GITMApplication) getApplication(), TAG,
						myOnItemClickListener, olist.get(tab),
						R.layout.blist_item, new String[] { "m_bg", "m_star",
								"m_name" }, new int[] { R.id.iv_personal_bg,
								R.id.rb_star, R.id.tv_mname });
				break;
			case 2:
				iComListAdapter[2] = new ComListAdapter(
						mycollectionActivity.this,
						(GITMApplication) getApplication(), TAG,
						myOnItemClickListener, olist.get(tab),
						R.layout.dslist_item, new String[] { "m_bg", "m_logo",
								"m_star", "m_name", "m_about", "m_sex" },
						new int[] { R.id.iv_personal_bg, R.id.iv_logo,
								R.id.rb_star, R.id.tv_mname, R.id.tv_about,
								R.id.iv_sex });
				break;
			case 3:
				iComListAdapter[3] = new ComListAdapter(
						mycollectionActivity.this,
						(GITMApplication) getApplication(), TAG,
						myOnItemClickListener, olist.get(tab),
						R.layout.dslist_item, new String[] { "m_bg", "m_logo",
								"m_star", "m_name", "m_about", "m_sex" },
						new int[] { R.id.iv_personal_bg, R.id.iv_logo,
								R.id.rb_star, R.id.tv_mname, R.id.tv_about,
								R.id.iv_sex });
				break;
			}
			mListView[tab].setAdapter(iComListAdapter[tab]);

			// The tap opens the detail screen with m_id from this tab's row at the tapped position
			// and m_type from mtype. Tab is captured as final, so each list keeps its own index.
			mListView[tab]
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							startActivity(new Intent(mycollectionActivity.this,
									friendDesActivity.class)
									.putExtra(
											"m_id",
											olist.get(tab).get(position)
													.get("m_id").toString())
									.putExtra("m_type", mtype[tab] + ""));
						}
					});

			mPullListView[tab]
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// One task slot serves all tabs. If a load is already running, the
							// indicator is closed at once and nothing is requested.
							if (iGetDataTask == null) {
								page[tab] = 1;
								iGetDataTask = new GetDataTask();
								iGetDataTask.execute(tab + "");
							} else {
								mPullListView[tab].onPullDownRefreshComplete();
							}
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							if (iGetDataTask == null) {
								// The page counter advances before the request. The next
								// GetDataTask sends this new value as "page"; a failed load
								// gives it back.
								page[tab]++;
								iGetDataTask = new GetDataTask();
								iGetDataTask.execute(tab + "");
							} else {
								mPullListView[tab].onPullUpRefreshComplete();
							}
						}
					});
		}
		// This runs on every call, not only the first. It goes through onPullDownToRefresh, so
		// page[tab] is reset to 1 and the list is reloaded.
		mPullListView[tab].doPullRefreshing(true, 200);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// olist is set to null here. onPostExecute checks for that before it merges rows.
		olist.clear();
		olist = null;
		System.gc();
		super.onDestroy();
	}

	/*********************************************************
	 * 监听器
	 ************************************************************/
	private View.OnClickListener myOnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position;
			position = (Integer) v.getTag();
			switch (v.getId()) {
			case R.id.iv_personal_bg:

				startActivity(new Intent(mycollectionActivity.this,
						friendDesActivity.class)
						.putExtra(
								"m_id",
								olist.get(currpage).get(position).get("m_id")
										.toString())
						.putExtra("m_type", mtype[currpage] + ""));
				break;
			}
		}
	};

	/*********************************************************
	 * 抓取网页数据
	 ************************************************************/
	private class GetDataTask extends AsyncTask<String, Void, String> {
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		JSONArray jArray = null;
		String errorString;
		int tab = 0;
		int errcode = 0;
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			// These run on the UI thread before doInBackground, which adds c_type and page to the
			// same list.
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences
					.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences
					.getSp().getString("mtoken", "")));
		}

		@Override
		protected String doInBackground(String... params) {
			// tab is set here, so onPostExecute refreshes the page that made the request.
			tab = Integer.parseInt(params[0]);
			// 参数传信息
			paramsList.add(new BasicNameValuePair("c_type", ctype[tab] + ""));
			paramsList.add(new BasicNameValuePair("page", page[tab] + ""));
			// Posts the parameters to the "my_collection" endpoint. A reply of exactly "601" is
			// passed on unchanged as the message.
			String requery = httpUtil.queryStringForPost("my_collection",
					paramsList);
			Log.i("", "tag sss sucss=2333=" + requery);
			if (requery.equals("601"))
				errorString = "601";
			else {
				try {
					jobj = new JSONObject(requery);
					// A state of 0 is treated as a failure. The code is kept for the toast, and
					// codes 201, 130, 102, 350 and 250 get their own strings, while any other code
					// keeps "err".
					if (jobj.getInt("state") == 0) {
						errcode = jobj.getInt("code");
						errorString = "err";// 错误提示信息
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
					} else {

						// Reply fields are renamed to the adapter keys: m_facelogo becomes m_bg
						// and m_nickname becomes m_name.
						jArray = jobj.getJSONArray("data");
						int len = jArray.length();
						// The page's rows are gathered here; onPostExecute puts them in the list.
						for (int i = 0; i < len; i++) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("m_id",
									jArray.getJSONObject(i).getString("m_id")
											.toString());
							map.put("m_bg",
									jArray.getJSONObject(i)
											.getString("m_facelogo").toString());
							map.put("m_star",
									jArray.getJSONObject(i)
											.getString("m_star").toString());
							map.put("m_name",
									jArray.getJSONObject(i)
											.getString("m_nickname").toString());
							// m_logo defaults to empty. Only entries whose m_type is not "1" get
							// m_logo and m_sex, and only m_type "2" gets m_about from m_styles.
							map.put("m_logo", "");

							if (!jArray.getJSONObject(i).getString("m_type")
									.toString().equals("1")) {
								map.put("m_logo",
										jArray.getJSONObject(i)
												.getString("m_logo").toString());
								map.put("m_sex",
										jArray.getJSONObject(i)
												.getString("m_sex").toString());
							}

							if (jArray.getJSONObject(i).getString("m_type")
									.toString().equals("2"))// 设计师
								map.put("m_about",
										jArray.getJSONObject(i)
												.getString("m_styles")
												.toString());

							rows.add(map);
						}

					}
				} catch (Exception e) {
					// Any parse failure, including a missing field, sets err_300. The rows
					// gathered so far are then dropped, because onPostExecute adds rows only when
					// there is no error.
					errorString = getString(R.string.err_300);
				}
			}
			// The result comes back through the fields, not the return value.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The slot is cleared first, so the next pull on any tab can start a new load.
			iGetDataTask = null;
			if (errorString == null) {
				// Page 1 replaces the page's list, while higher pages append to it. A load that
				// ends after onDestroy finds olist gone.
				if (olist != null) {
					if (page[tab] == 1)
						olist.get(tab).clear();
					olist.get(tab).addAll(rows);
				}
				iComListAdapter[tab].notifyDataSetChanged();
			} else {

				// Shows the error text together with errcode through the app's toast helper.
				comFunction.toastMsg(errorString, mycollectionActivity.this,
						errcode);
			}

			// page[tab] decides which refresh indicator to close. At 1 the pull-down one is
			// closed and its time label updated. Otherwise the pull-up one is closed.
			if (page[tab] == 1) {
				mPullListView[tab].onPullDownRefreshComplete();
				mPullListView[tab]
						.setLastUpdatedLabel(comFunction.getNowDateTime());
			} else
				mPullListView[tab].onPullUpRefreshComplete();
			// A failed pull-up gives its page back, so the next pull-up asks for that page again.
			if (errorString != null) {
				if (page[tab] > 1)
					page[tab]--;
				// Reset so the error does not carry over within this instance.
				errorString = null;
			}

		}

	}
}

/*
 * Runs the app's home screen: an auto-rotating advert banner, a list of decoration cases with
 * upvote buttons and a list of knowledge articles, each filled from a POST request made by its own
 * AsyncTask. onCreate wires the views, starts a scheduler that advances the banner every three
 * seconds through a main-thread Handler, and starts the three loads. onResume refreshes the city
 * label, the message badge and the adverts, and reloads the cases when a stored flag asks for it.
 * Each task field is non-null only while its task runs, so a second request of the same kind is
 * dropped until onPostExecute clears the field. Shared preferences supply the city, member id and
 * token sent with requests, and hold the flags that trigger reloads.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevia.main.Function;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.ALListAdapter;
import com.calvobex.wgt.ComListAdapter;
import com.calvobex.wgt.MyListView;
import com.calvobex.wgt.PageIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 功能描述:App主页
 */
public class homeActivity extends Activity implements OnClickListener
{

	/**
	 * Single background thread that runs only ScrollTask: it is created in onCreate with a first
	 * run after 1 s and one every 3 s after that, and shut down in onDestroy.
	 */
	private ScheduledExecutorService				scheduledExecutorService;

	private TextView								tv_local, tv_anli_more,
			tv_zhishi_more, tv_shejishi, tv_pinpaishang, tv_zhaoguanjia,
			tv_xiangmujili;
	LinearLayout									ll_body;
	TextView										tv_app_name;
	private RelativeLayout							rl_message;
	/**
	 * iv_msg is the badge that both the receiver and onResume show or hide from the stored isnews
	 * flag.
	 */
	private ImageView								iv_msg, iv_topush_dm;
	private ViewPager								vp_map;
	/**
	 * Banner pages, rebuilt by AdvDataTask on each successful load; VpMapAdapter serves them to
	 * vp_map, and ScrollTask uses their count to wrap the page index.
	 */
	private List<ImageView>							imageViews;
	private PageIndicatorView						pv_map_list;
	private MyListView								lv_allist, lv_zslist;
	private ALListAdapter							iALListAdapter;
	private ComListAdapter							iComListAdapter;
	/**
	 * Backing lists held by the two adapters: they are changed in place and followed by
	 * notifyDataSetChanged, never reassigned, so each adapter keeps reading the same list object.
	 */
	private List<HashMap<String, Object>>			anlilst, zslst;
	/**
	 * Each task field doubles as a single-flight guard: it is non-null while its task runs and is
	 * cleared as the first step of onPostExecute.
	 */
	private AdvDataTask								iAdvDataTask				= null;
	private AnliDataTask							iAnliDataTask				= null;
	private ZhiShiDataTask							iZhiShiDataTask				= null;
	private UpvoteTask								iUpvoteTask					= null;
	/**
	 * Passed to both list adapters and to Function.setCKMap for the banner images.
	 */
	private String									TAG							= "home";
	/**
	 * Index of the banner page: ScrollTask advances it on the scheduler thread and onPageSelected
	 * resets it on a swipe, so the rotation carries on from the page on screen.
	 */
	private int										currentItem					= 0;
	/**
	 * Wrapper over shared preferences, read through getSp() and written through updateSp.
	 */
	private SharePreferences						isPreferences;
	/**
	 * 注册广播接收器
	 */
	private BroadcastReceiver						receiver					= new BroadcastReceiver()
																				{
																					// Registered in onCreate for the action
																					// "com.calvobex.main.homeActivity" and unregistered
																					// in onDestroy; each such broadcast re-reads isnews,
																					// where a missing key counts as false, and shows or
																					// hides the badge.
																					@Override
																					public void onReceive(
																							Context context,
																							Intent intent)
																					{
																						if (isPreferences.getSp()
																								.getBoolean("isnews",
																										false) == true)
																							iv_msg.setVisibility(ImageView.VISIBLE);
																						else
																							iv_msg.setVisibility(ImageView.GONE);
																					}
																				};
	// 案例列表点赞点击监听
	private OnClickListener							myOnItemClickListener			= new OnClickListener()
																				{
																					// Shared by both list adapters, but only the upvote
																					// id triggers any action; clicks on other ids fall
																					// through the switch.
																					@Override
																					public void onClick(
																							View v)
																					{
																						// The clicked view's tag must hold the row's Integer
																						// position in anlilst; a view without an Integer tag
																						// makes this cast throw.
																						int pt = (Integer) v
																								.getTag();
																						switch (v.getId())
																						{
																							case R.id.tv_upvote:
																								doUpvote(pt);
																								break;
																						}
																					}																					
																				};
	/**
	 * Time of the last back press that showed the exit toast; because it starts at 0, the first
	 * press always counts as more than 2000 ms ago.
	 */
	private long									exitTime					= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);

		isPreferences = new SharePreferences(this);
		// One font is loaded from the assets once and applied to the title, the headings and the
		// shortcut labels.
		Typeface type_detail = Typeface.createFromAsset(getAssets(),
				"fonts/FZLTHJW.TTF");
		tv_local = (TextView) findViewById(R.id.tv_local);
		tv_local.setOnClickListener(this);
		rl_message = (RelativeLayout) findViewById(R.id.rl_message);
		rl_message.setOnClickListener(this);
		tv_shejishi = (TextView) findViewById(R.id.tv_shejishi);
		tv_shejishi.setTypeface(type_detail);
		tv_shejishi.setOnClickListener(this);
		iv_topush_dm = (ImageView) findViewById(R.id.iv_topush_dm);
		iv_topush_dm.setOnClickListener(this);
		tv_pinpaishang = (TextView) findViewById(R.id.tv_pinpaishang);
		tv_pinpaishang.setTypeface(type_detail);
		tv_pinpaishang.setOnClickListener(this);
		tv_xiangmujili = (TextView) findViewById(R.id.tv_xiangmujili);
		tv_xiangmujili.setTypeface(type_detail);
		tv_xiangmujili.setOnClickListener(this);
		tv_zhaoguanjia = (TextView) findViewById(R.id.tv_zhaoguanjia);
		tv_zhaoguanjia.setTypeface(type_detail);
		tv_zhaoguanjia.setOnClickListener(this);
		ll_body = (LinearLayout) findViewById(R.id.ll_body);
		// Making the body layout focusable in touch mode and then requesting focus puts the
		// initial focus on it rather than on one of its children.
		ll_body.setFocusable(true);
		ll_body.setFocusableInTouchMode(true);
		ll_body.requestFocus();

		tv_app_name = (TextView) findViewById(R.id.tv_app_name);
		tv_app_name.setTypeface(type_detail);
		iv_msg = (ImageView) findViewById(R.id.iv_msg);
		/*---------案例-------*/
		tv_anli_more = (TextView) findViewById(R.id.tv_anli_more);
		tv_anli_more.setTypeface(type_detail);
		tv_anli_more.setOnClickListener(this);
		/*---------知识-------*/
		tv_zhishi_more = (TextView) findViewById(R.id.tv_zhishi_more);
		tv_zhishi_more.setTypeface(type_detail);
		tv_zhishi_more.setOnClickListener(this);

		int wt_yp;
		int ht_yp;
		vp_map = (ViewPager) findViewById(R.id.vp_map);
		imageViews = new ArrayList<ImageView>();
		pv_map_list = (PageIndicatorView) findViewById(R.id.pv_map_list);
		pv_map_list.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The scheduler starts before any advert is loaded; ScrollTask returns early while
		// imageViews is empty, so the early ticks do nothing.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
				TimeUnit.SECONDS);

		wt_yp = getResources().getDisplayMetrics().widthPixels;
		// The banner height keeps a 640:370 ratio to the screen width using integer division: a
		// 1080 px width gives 1080*370/640 = 624 px, with 624.375 truncated. AdvDataTask sizes the
		// images the same way.
		ht_yp = wt_yp * 370 / 640;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ht_yp);
		vp_map.setLayoutParams(layoutParams);
		// onResume calls getAdvs again right after onCreate; the iAdvDataTask guard drops that
		// second call while this request is still running.
		getAdvs();
		// The label is empty when no city_name has been stored.
		tv_local.setText(isPreferences.getSp().getString("city_name", ""));
		/*---------案例-------*/
		lv_allist = (MyListView) findViewById(R.id.lv_allist);
		lv_allist.setSelector(new ColorDrawable(Color.TRANSPARENT));
		anlilst = new ArrayList<HashMap<String, Object>>();
		// The key and id arrays pair up by index: al_map goes to iv_map, al_title to tv_title,
		// al_mji to tv_mji and al_upvote to tv_upvote. AnliDataTask fills exactly these map keys.
		iALListAdapter = new ALListAdapter(this, (GITMApplication) getApplication(), TAG,
				myOnItemClickListener, anlilst,
				R.layout.anlilist_item, new String[]
					{ "al_map", "al_title", "al_mji", "al_upvote" },
				new int[]
					{ R.id.iv_map, R.id.tv_title, R.id.tv_mji,
							R.id.tv_upvote });
		lv_allist.setAdapter(iALListAdapter);
		lv_allist.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i,
					long arg3)
			{
				// Position i indexes anlilst directly, and the row's al_id is passed on as the
				// al_id extra.
				startActivity(new Intent(homeActivity.this, alImagesActivity.class)
						.putExtra("al_id", anlilst.get(i).get("al_id")
						.toString()));
			}
		});
		getAnli();
		/*---------知识-------*/
		lv_zslist = (MyListView) findViewById(R.id.lv_zslist);
		lv_zslist.setSelector(new ColorDrawable(Color.TRANSPARENT));
		zslst = new ArrayList<HashMap<String, Object>>();
		// zs_map, zs_title and zs_time are bound to views; zs_id is not displayed and is read only
		// by the item click below.
		iComListAdapter = new ComListAdapter(this, (GITMApplication) getApplication(), TAG,
				myOnItemClickListener, zslst, R.layout.zslist_item,
				new String[]
					{ "zs_map", "zs_title", "zs_time" }, new int[]
					{ R.id.iv_map, R.id.tv_title, R.id.tv_time });
		lv_zslist.setAdapter(iComListAdapter);
		lv_zslist.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i,
					long arg3)
			{
				// The knowledge id is sent under the extra name dk_id, taken from the row's zs_id.
				startActivity(new Intent(homeActivity.this, knowledgDesActivity.class)
						.putExtra("dk_id", zslst.get(i).get("zs_id")
						.toString()));
			}
		});
		getZhiShi();

		// The receiver stays registered from here until onDestroy, which holds the matching
		// unregister.
		IntentFilter filter = new IntentFilter("com.calvobex.main.homeActivity");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(receiver);
		// Ends the banner scheduler started in onCreate.
		scheduledExecutorService.shutdown();
		super.onDestroy();
	}

	/**
	 * Back needs two presses within 2000 ms. The first press shows the app_exit toast and stamps
	 * exitTime; a second press in time closes this screen and starts welcomeActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP. For example, presses at 5000 and 6500 ms exit, while presses at
	 * 5000 and 7500 ms only toast again. Returning true consumes the back key in both cases; other
	 * keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if ((System.currentTimeMillis() - exitTime) > 2000)
			{
				comFunction.toastMsg(getString(R.string.app_exit),
						getApplicationContext(), 0);
				exitTime = System.currentTimeMillis();
			}
			else
			{
				finish();
				startActivity(new Intent(this, welcomeActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts an upvote for the row at position unless one is already running, in which case
	 * further taps are dropped. The task gets the row map itself, plus the position as a string.
	 */
	private void doUpvote(int position)
	{
		if (!comFunction.isWiFi_3G(this))
			comFunction.toastMsg(getString(R.string.err_not_netlink),
					this, 0);
		else
		{
			if (iUpvoteTask == null)
			{
				iUpvoteTask = new UpvoteTask();
				iUpvoteTask.row = anlilst.get(position);
				iUpvoteTask.execute(String.valueOf(position));
			}
		}
	}

	@Override
	protected void onResume()
	{
		Log.i("", "tag sss== city_change");
		// Read again on each return, so a newly stored city_name appears; getAdvs then reloads the
		// banner for the stored city_id.
		tv_local.setText(isPreferences.getSp().getString("city_name", ""));
		System.out.println("homeActivity === " + isPreferences.getSp().getString("city_name", ""));
		getAdvs();
		if (isPreferences.getSp().getBoolean("isnews", false) == true)
			iv_msg.setVisibility(ImageView.VISIBLE);
		else
			iv_msg.setVisibility(ImageView.GONE);		
		// Cases are refetched only while anliupv_change is true; a successful AnliDataTask sets it
		// back to false.
		if (isPreferences.getSp().getBoolean("anliupv_change", false) == true)
			getAnli();
		super.onResume();
	}

	@Override
	public void onClick(View aView)
	{
		// One handler for every shortcut view registered in onCreate; ids with no case here are
		// ignored.
		switch (aView.getId())
		{
			case R.id.tv_shejishi:
				startActivity(new Intent(homeActivity.this, designerActivity.class));
				break;
			case R.id.tv_pinpaishang:
				startActivity(new Intent(homeActivity.this, brandsTypeActivity.class));
				break;
			case R.id.tv_xiangmujili:
				startActivity(new Intent(homeActivity.this, manageActivity.class));
				break;
			case R.id.tv_zhaoguanjia:
				startActivity(new Intent(homeActivity.this, guanjiaActivity.class));
				break;
			case R.id.iv_topush_dm:
				// An empty stored mtoken means no token is held, so the login screen opens instead
				// of dmPubActivity.
				if (isPreferences.getSp().getString("mtoken", "").equals(""))
					startActivity(new Intent(homeActivity.this, loginActivity.class));
				else
					startActivity(new Intent(homeActivity.this, dmPubActivity.class));
				break;
			case R.id.tv_anli_more:
				startActivity(new Intent(this, caseListActivity.class));
				break;
			case R.id.tv_zhishi_more:
				startActivity(new Intent(this, knowledgListActivity.class));
				break;
			case R.id.tv_local:
				startActivity(new Intent(this, cityActivity.class));
				break;
			case R.id.rl_message:
				startActivity(new Intent(this, msgActivity.class));
				break;
		}
	}

	/**
	 * getAdvs, getAnli and getZhiShi work the same way. When comFunction.isWiFi_3G returns false
	 * they only toast err_not_netlink. Otherwise they start their task, unless the guard field
	 * shows one is already running.
	 */
	private void getAdvs()
	{
		if (!comFunction.isWiFi_3G(this))
			comFunction.toastMsg(getString(R.string.err_not_netlink),
					this, 0);
		else
		{
			if (iAdvDataTask == null)
			{
				iAdvDataTask = new AdvDataTask();
				iAdvDataTask.execute();
			}
		}
	}

	private void getAnli()
	{
		if (!comFunction.isWiFi_3G(this))
			comFunction.toastMsg(getString(R.string.err_not_netlink),
					this, 0);
		else
		{
			if (iAnliDataTask == null)
			{
				iAnliDataTask = new AnliDataTask();
				iAnliDataTask.execute();
			}
		}
	}

	private void getZhiShi()
	{
		if (!comFunction.isWiFi_3G(this))
			comFunction.toastMsg(getString(R.string.err_not_netlink),
					this, 0);
		else
		{
			if (iZhiShiDataTask == null)
			{
				iZhiShiDataTask = new ZhiShiDataTask();
				iZhiShiDataTask.execute();
			}
		}
	}

	// =============广告轮翻======================
	private class ScrollTask implements Runnable
	{
		@Override
		public void run()
		{
			// This runs on the scheduler thread, so it only computes currentItem and posts a
			// message; handler makes the actual page change on the main thread.
			synchronized (vp_map)
			{
				// 广告未加载时跳过，避免除零异常终止定时任务
				if (imageViews.size() == 0)
					return;
				// The index wraps to the first page after the last: with 3 pages, index 2 gives
				// (2+1)%3 = 0.
				currentItem = (currentItem + 1) % imageViews.size();
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	/**
	 * Created by a field initializer while the activity is constructed on the main thread, so it
	 * handles messages there; each empty message moves vp_map to currentItem.
	 */
	private Handler	handler	= new Handler()
							{
								@Override
								public void handleMessage(Message msg)
								{
									vp_map.setCurrentItem(currentItem);
								}
							};

	// =================================获取首页广告===========================================
	private class AdvDataTask extends AsyncTask<String, Void, String>
	{
		JSONObject					jobj		= null;
		JSONArray							advlist	= null;
		/**
		 * errorString stays null on success; any non-null value sends onPostExecute to the toast
		 * branch, with errcode passed along to toastMsg.
		 */
		String								errorString;
		int									errcode	= 0;
		List<NameValuePair>	paramsList;

		@Override
		protected void onPreExecute()
		{
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			// Adverts are requested for the stored city_id, which is an empty string when none is
			// stored.
			paramsList.add(new BasicNameValuePair(
					"city_id", isPreferences.getSp().getString("city_id", "")));
		}

		@Override
		protected String doInBackground(String... params)
		{
			// A literal "601" reply from httpUtil counts as a failure and is shown as-is in the
			// toast; any other reply is parsed as JSON.
			String rtnstr = httpUtil.queryStringForPost("syadvs_list", paramsList);
			Log.i("", "tag sss main=" + rtnstr);
			if ("601".equals(rtnstr))
			{
				errorString = "601";
				rtnstr = null;
			}
			else
			{
				try
				{
					jobj = new JSONObject(rtnstr);
					// state 0 marks a server-side failure: its code and msg are kept, and code 250
					// replaces msg with the err_250 string. Any other state leaves rtnstr intact
					// for onPostExecute.
					if (jobj.getInt("state") == 0)
					{
						rtnstr = null;
						errcode = jobj.getInt("code");
						errorString = jobj.getString("msg");
						if (jobj.getInt("code") == 250)
							errorString = getString(R.string.err_250);
					}
				}
				catch (Exception e)
				{
					// A reply that is not valid JSON, or lacks state, code or msg, ends with the
					// err_300 message.
					rtnstr = null;
					errorString = getString(R.string.err_300);
				}
			}
			return rtnstr;
		}

		@Override
		protected void onPostExecute(String rtnstr)
		{
			// The guard is cleared before anything else, so a later getAdvs can start a new load
			// even if building the pages throws.
			iAdvDataTask = null;
			try
			{
				if (errorString == null)
				{
					// Old pages are dropped and the indicator is hidden until the new count is
					// known; every successful load sets city_change back to false.
					imageViews.clear();
					pv_map_list.setVisibility(View.GONE);
					isPreferences.updateSp("city_change", false);
					// doInBackground already checked the reply; it is parsed again here to read
					// the data array.
					jobj = new JSONObject(rtnstr);
					int wt_yp;
					int ht_yp;
					wt_yp = getResources().getDisplayMetrics().widthPixels;
					ht_yp = wt_yp * 370 / 640;
					advlist = jobj.getJSONArray("data");
					int dcnt = advlist.length();
					for (int i = 0; i < dcnt; i++)
					{
						// advs_id is copied into a final local so each page's click listener keeps
						// its own id.
						final String advs_id = advlist.getJSONObject(i)
								.getString("advs_id").toString();
						ImageView imageView = new ImageView(homeActivity.this);
						// Each page gets its advs_map value and the same width and height that
						// onCreate computes for the banner.
						Function.setCKMap(((GITMApplication) getApplication()),
								TAG,
								imageView,
								advlist.getJSONObject(i).getString("advs_map")
										.toString(), wt_yp, ht_yp);
						imageView.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{
								startActivity(new Intent(homeActivity.this, advsActivity.class)
										.putExtra("advs_id", advs_id));
							}
						});
						imageViews.add(imageView);
					}
					// Setting a new adapter on each load makes the pager read the new imageViews
					// size.
					vp_map.setAdapter(new VpMapAdapter());
					vp_map.setOnPageChangeListener(new OnPageChangeListener()
					{
						@Override
						public void onPageScrollStateChanged(int arg0)
						{
						}

						@Override
						public void onPageScrolled(int arg0, float arg1,
								int arg2)
						{
						}

						@Override
						public void onPageSelected(int arg0)
						{
							// Keeps ScrollTask's index and the indicator in step with manual
							// swipes.
							currentItem = arg0;
							pv_map_list.setCurrentPage(arg0);
						}
					});
					Log.i("", "tag mpurl ==" + dcnt);
					// With no adverts the indicator stays hidden, and ScrollTask keeps skipping
					// because imageViews is empty.
					if (dcnt > 0)
						pv_map_list.setVisibility(View.VISIBLE);
					pv_map_list.setTotalPage(dcnt);
					pv_map_list.setCurrentPage(0);
				}
				else
				{
					comFunction.toastMsg(errorString, homeActivity.this, errcode);
					errorString = null;
				}
			}
			catch (Exception e)
			{
				// An exception while building the pages is only logged; any pages added before it
				// stay in imageViews.
				Log.i("", "tag mpurl" + e.getMessage());
			}
		}
	}

	/**
	 * Serves imageViews directly: each page's key object is the ImageView itself, which is why
	 * isViewFromObject compares by identity.
	 */
	private class VpMapAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return imageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(imageViews.get(position));
			// The view is added to the pager before it is returned as the key, and destroyItem
			// removes that same object.
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1)
		{
		}

		/**
		 * No page state is saved or restored; the pages come only from the adverts load.
		 */
		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View arg0)
		{
		}

		@Override
		public void finishUpdate(View arg0)
		{
		}
	}

	// =================================获取装修案例===========================================
	private class AnliDataTask extends AsyncTask<String, Void, String>
	{
		JSONObject							jobj	= null;
		JSONArray							jArray	= null;
		String								errorString;
		int									errcode	= 0;
		List<NameValuePair>	paramsList;
		/**
		 * rows is filled on the background thread and copied into anlilst only in onPostExecute,
		 * so the adapter's list is changed only on the main thread.
		 */
		List<HashMap<String, Object>>	rows	= new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute()
		{
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			// Both parameters fall back to empty strings when no member id or token is stored.
			paramsList.add(new BasicNameValuePair(
					"app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair(
					"mtoken", isPreferences.getSp().getString("mtoken", "")));
		}

		@Override
		protected String doInBackground(String... params)
		{
			String rtnstr = httpUtil.queryStringForPost("decorate_case", paramsList);
			Log.i("", "tag sss main=" + rtnstr);
			if ("601".equals(rtnstr))
			{
				errorString = "601";
				rtnstr = null;
			}
			else
			{
				try
				{
					jobj = new JSONObject(rtnstr);
					// The state, code and msg handling matches AdvDataTask. If parsing fails
					// partway through the loop, the rows already built go unused, because
					// onPostExecute uses rows only when errorString is null.
					if (jobj.getInt("state") == 0)
					{
						rtnstr = null;
						errcode = jobj.getInt("code");
						errorString = jobj.getString("msg");
						if (jobj.getInt("code") == 250)
							errorString = getString(R.string.err_250);
					}
					else
					{

						jArray = jobj.getJSONArray("data");
						int dcnt = jArray.length();
						// The cases are gathered here; onPostExecute puts them in anlilst.
						for (int i = 0; i < dcnt; i++)
						{
							Log.i("", "tag sss sucss==" + i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("al_id", jArray.getJSONObject(i)
									.getString("case_id").toString());
							// getString on a JSON null returns the text "null", which replace
							// turns into an empty string; the other text fields are treated the
							// same way.
							map.put("al_map", jArray.getJSONObject(i)
									.getString("case_facemap").toString()
									.replace("null", ""));
							map.put("al_title", jArray.getJSONObject(i)
									.getString("case_address").toString()
									.replace("null", ""));
							// The area is inserted by literally replacing "%1$s" in the
							// tv_mji_pfan string; an area of 120 puts "120" where the placeholder
							// was.
							map.put("al_mji", getString(R.string.tv_mji_pfan).replace("%1$s",
									jArray.getJSONObject(i)
											.getString("case_area")
											.toString().replace("null", "")));
							// A null count reads as 0, so the upvote can count from it.
							map.put("al_upvote", jArray.getJSONObject(i)
									.optInt("case_upvote") + "");
							// UpvoteTask later overwrites this value with "1" or "0" on a
							// successful upvote.
							map.put("al_up_state", jArray.getJSONObject(i)
									.getString("up_state").toString()
									.replace("null", ""));
							rows.add(map);
						}
					}
				}
				catch (Exception e)
				{
					Log.i("", "tag sss sucss==" + e.getMessage());
					rtnstr = null;
					errorString = getString(R.string.err_300);
				}
			}
			return rtnstr;
		}

		@Override
		protected void onPostExecute(String rtnstr)
		{
			iAnliDataTask = null;
			try
			{
				if (errorString == null)
				{
					// clear followed by addAll replaces the contents while keeping the list object
					// that iALListAdapter holds.
					anlilst.clear();
					anlilst.addAll(rows);
					iALListAdapter.notifyDataSetChanged();
					isPreferences.updateSp("anliupv_change", false);
				}
				else
				{
					comFunction.toastMsg(errorString, homeActivity.this, errcode);
					errorString = null;
				}
			}
			catch (Exception e)
			{
				Log.i("", "tag mpurl" + e.getMessage());
			}
		}
	}

	// =================================获取装修知识===========================================
	private class ZhiShiDataTask extends AsyncTask<String, Void, String>
	{
		JSONObject							jobj	= null;
		JSONArray							jArray	= null;
		String								errorString;
		int									errcode	= 0;
		List<NameValuePair>	paramsList;
		List<HashMap<String, Object>>	rows	= new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute()
		{
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair(
					"app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair(
					"mtoken", isPreferences.getSp().getString("mtoken", "")));
		}

		@Override
		protected String doInBackground(String... params)
		{
			// The reply handling matches AnliDataTask; only the endpoint name and the dk_ field
			// names differ.
			String rtnstr = httpUtil.queryStringForPost("dc_knowledge", paramsList);
			Log.i("", "tag sss main2=" + rtnstr);
			if ("601".equals(rtnstr))
			{
				errorString = "601";
				rtnstr = null;
			}
			else
			{
				try
				{
					jobj = new JSONObject(rtnstr);
					if (jobj.getInt("state") == 0)
					{
						rtnstr = null;
						errcode = jobj.getInt("code");
						errorString = jobj.getString("msg");
						if (jobj.getInt("code") == 250)
							errorString = getString(R.string.err_250);
					}
					else
					{

						jArray = jobj.getJSONArray("data");
						int dcnt = jArray.length();
						for (int i = 0; i < dcnt; i++)
						{
							Log.i("", "tag sss sucss==" + i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("zs_id", jArray.getJSONObject(i)
									.getString("dk_id").toString());
							map.put("zs_map", jArray.getJSONObject(i)
									.getString("dk_facemap").toString()
									.replace("null", ""));
							map.put("zs_title", jArray.getJSONObject(i)
									.getString("dk_title").toString()
									.replace("null", ""));
							map.put("zs_time", jArray.getJSONObject(i)
									.getString("dk_addtime").toString()
									.replace("null", ""));
							// Knowledge items are gathered here; onPostExecute appends them to zslst.
							rows.add(map);
						}
					}
				}
				catch (Exception e)
				{
					Log.i("", "tag sss sucss==" + e.getMessage());
					rtnstr = null;
					errorString = getString(R.string.err_300);
				}
			}
			return rtnstr;
		}

		@Override
		protected void onPostExecute(String rtnstr)
		{
			iZhiShiDataTask = null;
			try
			{
				if (errorString == null)
				{
					zslst.addAll(rows);
					iComListAdapter.notifyDataSetChanged();
				}
				else
				{
					comFunction.toastMsg(errorString, homeActivity.this, errcode);
					errorString = null;
				}
			}
			catch (Exception e)
			{
				Log.i("", "tag mpurl" + e.getMessage());
			}
		}
	}

	// =================================案例点赞===========================================
	private class UpvoteTask extends AsyncTask<String, Void, String>
	{
		JSONObject							jobj		= null;
		String								errorString;
		/**
		 * up_state and code carry the outcome to onPostExecute, together with errorString, because
		 * doInBackground always returns null.
		 */
		String								up_state	= "0";
		int									code		= 0;
		int									pt			= 0;
		// The tapped row, taken from anlilst by doUpvote, so a reload in between changes neither
		// the case sent nor the row updated.
		HashMap<String, Object>	row;
		List<NameValuePair>	paramsList;
		/**
		 * The dialog is created with the task and shown in onPreExecute. It is cancelable, but no
		 * cancel listener is set, so dismissing it leaves the request running.
		 */
		final ProgressDialog	pd			= new ProgressDialog(homeActivity.this);

		@Override
		protected void onPreExecute()
		{
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair(
					"app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair(
					"mtoken", isPreferences.getSp().getString("mtoken", "")));
			// The case id comes from the row map that doUpvote attaches, so row must be set before
			// execute is called.
			paramsList.add(new BasicNameValuePair("case_id", row
					.get("al_id").toString()));
		}

		@Override
		protected String doInBackground(String... params)
		{
			// params[0] is the row index from doUpvote, passed as a string.
			pt = Integer.parseInt(params[0]);
			String rtnstr = httpUtil.queryStringForPost("dcase_upvote", paramsList);
			// A literal "601" is reported as-is. A state-0 reply maps the codes 201, 202, 130,
			// 102, 350, 250 and 300 to string resources, and any other code leaves the text "err".
			if (rtnstr.equals("601"))
				errorString = "601";
			else
			{
				try
				{
					jobj = new JSONObject(rtnstr);
					if (jobj.getInt("state") == 0)
					{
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
					else
					{
						// data is read as text and parsed into its own object, which works whether
						// the reply nests an object or sends it as a JSON string.
						jobj = new JSONObject(jobj.getString("data"));						
						up_state = jobj.getString("up_state").toString()
								.replace("null", "");
					}
				}
				catch (Exception e)
				{
					errorString = getString(R.string.err_300);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String rtnstr)
		{
			// The guard is cleared and the dialog closed first, so both outcomes leave the screen
			// ready for another tap.
			iUpvoteTask = null;
			if (pd.isShowing())
				pd.cancel();
			if (errorString == null)
			{
				// The count is adjusted locally instead of being refetched. up_state "1" adds one
				// (for example "12" becomes 13); any other value subtracts one. AnliDataTask reads
				// a null count as 0.
				int upcnt = Integer.parseInt(row.get("al_upvote").toString());
				if (up_state.equals("1"))
				{
					row.put("al_up_state", "1");
					upcnt += 1;
				}
				else
				{
					row.put("al_up_state", "0");
					upcnt -= 1;
				}
				row.put("al_upvote", upcnt + "");
				iALListAdapter.notifyDataSetChanged();
			}
			else
			{
				// code goes to toastMsg with the message, just as errcode does in the loading
				// tasks.
				comFunction.toastMsg(errorString, homeActivity.this, code);
				errorString = null;
			}
		}
	}
}

/*
 * An order detail screen with two swipeable pages and a cursor image that slides under two tab
 * headers to mark the current page. Page one is filled from the "my_order_info" request with the
 * order data and an item list. Page two is filled from the "my_order_sop" request with progress
 * rows and action buttons whose state follows the order. Each page binds its views lazily on first
 * display, and the null checks on lv_pjlist and tv_name show whether that has happened. The three
 * AsyncTasks run on background threads but write activity fields such as o_state, s_tel and
 * s_type, which the click handler and the other tasks read later.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralbevia.main.Function;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class orderDesActivity extends Activity implements View.OnClickListener
{

	/**
	 * Passed to Function.setCKMap as the tag when the service logo is loaded into iv_map.
	 */
	private String TAG = "orderDes";

	private TextView tv_back;
	private TextView tv_title;
	private TextView tv_refresh;
	private TextView tv_o_des_content;
	private TextView tv_o_des_about;
	private ImageView iv_cursor;
	private ImageView iv_map;
	private ImageView iv_call;
	private LinearLayout ll_one;
	private LinearLayout ll_two;
	private LinearLayout ll_three;
	private LinearLayout ll_four;
	private LinearLayout ll_five;
	private LinearLayout ll_six;
	private LinearLayout ll_seven;

	private TextView tv_oid;
	private TextView tv_otime;
	private TextView tv_oprice;
	private TextView tv_oalltime;
	private TextView tv_stime;
	private TextView tv_etime;
	private TextView tv_remark;
	private TextView tv_baddress;
	private TextView tv_saddress;
	private TextView tv_tocall_service;
	private MyListView lv_pjlist;
	private TextView tv_name;
	private TextView tv_read_hetong;
	private TextView tv_o_read_worklog;
	private TextView tv_o_tocheck;
	private TextView tv_o_topay;
	private TextView tv_o_tg_set;
	private TextView tv_o_tg_pay;
	private TextView tv_o_topj;
	private ViewPager vp_main;
	private Animation mAnimation; // 动画
	/**
	 * After InitImageView, offset is 0 and bmpW is half the screen width, so the cursor slides
	 * exactly half a screen between the two tabs.
	 */
	private int offset = 0;// 动画图片偏移量
	private int bmpW;// 动画图片宽度
	/**
	 * Index of the last selected page; onPageSelected compares against it to choose the direction
	 * of the cursor animation.
	 */
	private int currpage = 0;
	// 滑动页
	private List<View> listViews;

	/**
	 * Backing list of iSimpleAdapter, changed in place so that notifyDataSetChanged picks up new
	 * rows.
	 */
	private List<HashMap<String, Object>> pjlst;
	private SimpleAdapter iSimpleAdapter;

	private SharePreferences isPreferences;
	private GetOrderInfoTask iGetOrderInfoTask;
	private GetOrderSopTask iGetOrderSopTask;
	private ToQrorderTask iToQrorderTask;

	/**
	 * Read from the "o_id" intent extra. It is sent as bill_id in all three requests and forwarded
	 * to every follow-up screen.
	 */
	private String o_id;

	/**
	 * Starts as "" so the equals checks in onClick work before any fetch. Both fetch tasks
	 * overwrite it.
	 */
	private String o_state = "";
	private String o_total;
	private String o_paystate;
	private String o_discount;
	private String o_paymoney;
	private String o_paytype;
	private String o_tgstage;

	/**
	 * An empty s_tel means no number is known yet, and the dial buttons do nothing until a fetch
	 * fills it.
	 */
	private String s_tel = "";
	private String s_name = "";
	/**
	 * Defaults to "0" and is only replaced by GetOrderInfoTask. GetOrderSopTask reads it for its
	 * button rules, and the payment screens receive it as an extra.
	 */
	private String s_type = "0";
	private String s_logo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_des);

		isPreferences = new SharePreferences(this);

		// Requires the starting intent to carry extras that include "o_id".
		Bundle bd = this.getIntent().getExtras();
		o_id = bd.getString("o_id");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_o_des_about));

		// Must run before InitViewPager, because MyOnPageChangeListener computes its slide
		// distance from offset and bmpW when it is constructed.
		InitImageView();

		tv_o_des_content = (TextView) findViewById(R.id.tv_o_des_content);
		tv_o_des_about = (TextView) findViewById(R.id.tv_o_des_about);

		// Tapping a tab header only moves the pager; the cursor animation and page binding happen
		// in onPageSelected.
		tv_o_des_content.setOnClickListener(new MyOnClickListener(0));
		tv_o_des_about.setOnClickListener(new MyOnClickListener(1));


		// 初始化viewPager

		InitViewPager();

	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{

		/**
		 * Computed once, when the listener is created. With offset 0 and bmpW at half a 1080 px
		 * screen, one = 0 + 540 = 540 px.
		 */
		int one = offset * 1 + bmpW;// 页卡1 -> 页卡2 偏移量

		@Override
		public void onPageSelected(int position)
		{
			Animation animation = null;
			// Page 0 animates the cursor from one back to 0, and page 1 animates it from offset to
			// one, each only when arriving from the other page. Each case also binds its page's
			// views on first visit.
			switch (position)
			{
				case 0:
					if (currpage == 1)
					{
						animation = new TranslateAnimation(one, 0, 0, 0);
					}

					// initViewOne is guarded internally, so selecting this page again does not
					// refetch the order.
					initViewOne(listViews.get(position));

					break;
				case 1:

					if (currpage == 0)
					{
						animation = new TranslateAnimation(offset, one, 0, 0);

					}
					initViewTwo(listViews.get(position));
					break;
			}
			// Recorded before the animation starts, so the next selection treats this page as its
			// origin.
			currpage = position;
			// Without fillAfter the cursor would jump back to its start position when the 300 ms
			// slide ends.
			animation.setFillAfter(true);// true:图片停在动画结束位置
			animation.setDuration(300);
			mAnimation = animation;
			iv_cursor.startAnimation(animation);

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{
		}
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener
	{
		private int index = 0;

		public MyOnClickListener(int i)
		{
			index = i;

		}

		@Override
		public void onClick(View v)
		{
			vp_main.setCurrentItem(index);

		}
	};

	/**
	 * Uses the View-based PagerAdapter callbacks. Its pages are the two views inflated in
	 * InitViewPager, and each page object is the view itself.
	 */
	public class MyPagerAdapter extends PagerAdapter
	{
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews)
		{
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2)
		{
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0)
		{
		}

		@Override
		public int getCount()
		{
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1)
		{
			// Only positions 0 and 1 are added to the pager. arg1 % 2 keeps every index inside the
			// two-element list.
			if (arg1 < 2)
				((ViewPager) arg0).addView(mListViews.get(arg1 % 2), 0);
			if (arg1 == 0)
			{
				// Runs after addView, because initViewOne looks up its widgets through the
				// ViewPager passed in, and that search only finds views already attached to it.
				initViewOne(arg0);
			}

			return mListViews.get(arg1 % 2);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			// Works because instantiateItem returns the page view itself as the key object.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1)
		{
		}

		@Override
		public Parcelable saveState()
		{
			// Returning null means the adapter keeps no state of its own across recreation.
			return null;
		}

		@Override
		public void startUpdate(View arg0)
		{
		}
	}

	/**
	 * 初始化图片
	 */
	private void InitImageView()
	{
		iv_cursor = (ImageView) findViewById(R.id.iv_cursor);
		// bmpW first holds the cursor bitmap width to compute the scale, then is overwritten below
		// with half the screen width for the animation. The cast requires the cursor drawable to
		// be a BitmapDrawable.
		bmpW = ((BitmapDrawable) iv_cursor.getDrawable()).getBitmap()
				.getWidth();// 获取图片宽度

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		int sw = getWindowManager().getDefaultDisplay().getWidth();
		Matrix matrix1 = new Matrix();
		MINSCALECOUNT = 1.0f;

		// Scales the bitmap to span half the screen. For example, a 1080 px screen and a 90 px
		// bitmap give 1080 / (90 × 2) = 6.0. The 1.0f written just above is always replaced.
		MINSCALECOUNT = sw / (bmpW * 2.0f);

		matrix1.postScale(MINSCALECOUNT, MINSCALECOUNT);
		iv_cursor.setImageMatrix(matrix1);

		offset = 0;
		bmpW = screenW / 2;
	}

	/**
	 * Static, so every instance shares it; it only carries the cursor scale between the two lines
	 * that use it.
	 */
	private static float MINSCALECOUNT = 0;

	/**
	 * 初始化viewPager
	 */
	private void InitViewPager()
	{
		// Both pages are inflated with no parent; the adapter attaches them. The listener is set
		// after setCurrentItem(0), so the first page is bound through instantiateItem rather than
		// onPageSelected.
		vp_main = (ViewPager) findViewById(R.id.vp_main);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		listViews.add(mInflater.inflate(R.layout.order_des_one, null));
		listViews.add(mInflater.inflate(R.layout.order_des_two, null));

		vp_main.setAdapter(new MyPagerAdapter(listViews));
		vp_main.setCurrentItem(0);
		vp_main.setOnPageChangeListener(new MyOnPageChangeListener());

	}

	@Override
	public void onClick(View v)
	{
		// One handler serves the back button, the confirm button, refresh, the dial buttons and
		// the follow-up screens. Except for tv_back, these views only exist after initViewOne or
		// initViewTwo has bound them.
		switch (v.getId())
		{
			case R.id.tv_back:
				finish();
				break;
			case R.id.tv_qrorder:

				toqrorder();

				break;
			case R.id.tv_refresh:
				// Refresh is only allowed once page one is bound, because the info result is
				// written into that page's views.
				if (lv_pjlist != null)
				{
					getOrderInfo();
				}
				break;
			case R.id.tv_tocall_service:
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				if (!s_tel.equals(""))
				{

					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + s_tel));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
			case R.id.iv_call:
				if (!s_tel.equals(""))
				{

					Intent intent1 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + s_tel));
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent1);
				}
				break;
			case R.id.tv_read_hetong:
				startActivity(new Intent(orderDesActivity.this, hetongActivity.class)
						.putExtra("o_id", o_id));
				break;
			case R.id.tv_o_tg_set:
				System.out.println("o_money:: " + o_total + ",,,,o_paymoney" + o_paymoney);
				// o_total, o_discount, o_paymoney, o_paytype and o_tgstage stay null until
				// GetOrderSopTask has succeeded once, so earlier taps forward null extras.
				startActivity(new Intent(orderDesActivity.this, tuoguanSetActivity.class).putExtra(
						"o_id", o_id).putExtra("o_money", o_total).putExtra("o_discount",
						o_discount).putExtra("o_paymoney", o_paymoney).putExtra("o_paytype",
						o_paytype).putExtra("o_tgstage", o_tgstage).putExtra("s_type", s_type));
				break;
			case R.id.tv_o_tg_pay:
				startActivity(new Intent(orderDesActivity.this, tuoguanPayActivity.class).putExtra(
						"o_id", o_id).putExtra("o_paymoney", o_paymoney).putExtra("o_money",
						o_total).putExtra("o_discount", o_discount).putExtra("o_paytype", o_paytype)
						.putExtra("o_tgstage", o_tgstage).putExtra("s_type", s_type));
				break;
			case R.id.tv_o_read_worklog:
				startActivity(new Intent(orderDesActivity.this, worklogActivity.class).putExtra(
						"o_id", o_id));
				break;
			case R.id.tv_o_tocheck:
				startActivity(new Intent(orderDesActivity.this, workCheckActivity.class).putExtra(
						"o_id", o_id));
				break;

			case R.id.tv_o_topay:
				startActivity(new Intent(orderDesActivity.this, payforActivity.class).putExtra(
						"o_id", o_id).putExtra("s_type", s_type));
				break;

			case R.id.tv_o_topj:
				// When o_state is "6", this opens orderViewPJActivity; any other state opens
				// orderpjActivity.
				if (o_state.equals("6"))
				{
					startActivity(new Intent(orderDesActivity.this, orderViewPJActivity.class)
							.putExtra("o_id", o_id));
				}
				else
				{
					startActivity(new Intent(orderDesActivity.this, orderpjActivity.class)
							.putExtra("o_id", o_id));
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume()
	{
		// Reloads page two only after it has been bound, and only when another screen has set one
		// of the four preference flags. A successful reload resets tgset and wkcheckset.
		if (tv_name != null)
		{
			if (isPreferences.getSp().getBoolean("tgset", false)
					|| isPreferences.getSp().getBoolean("wkcheckset", false)
					|| isPreferences.getSp().getBoolean("payforset", false)
					|| isPreferences.getSp().getBoolean("tgpay", false))
			{
				getOrderSop();

			}
		}
		super.onResume();
	}

	private void toqrorder()
	{
		// Checks the network first, then starts the task only if none is running; a tap while one
		// runs is dropped, not queued.
		if (!comFunction.isWiFi_3G(this))
		{
			comFunction.toastMsg(this.getString(R.string.err_not_netlink), this, 0);
			return;
		}

		if (iToQrorderTask == null)
		{

			iToQrorderTask = new ToQrorderTask();

			iToQrorderTask.execute();
		}

	}

	private void initViewOne(View mView)
	{
		// lv_pjlist doubles as the "page one bound" marker. The confirm button starts disabled and
		// red until an info response reports state "1".
		if (lv_pjlist == null)
		{
			tv_oid = (TextView) mView.findViewById(R.id.tv_oid);
			tv_otime = (TextView) mView.findViewById(R.id.tv_otime);
			tv_oprice = (TextView) mView.findViewById(R.id.tv_oprice);
			tv_oalltime = (TextView) mView.findViewById(R.id.tv_oalltime);
			tv_stime = (TextView) mView.findViewById(R.id.tv_stime);
			tv_etime = (TextView) mView.findViewById(R.id.tv_etime);
			tv_remark = (TextView) mView.findViewById(R.id.tv_remark);
			tv_baddress = (TextView) mView.findViewById(R.id.tv_baddress);
			tv_saddress = (TextView) mView.findViewById(R.id.tv_saddress);
			tv_qrorder = (TextView) mView.findViewById(R.id.tv_qrorder);
			tv_qrorder.setEnabled(false);
			tv_qrorder.setBackgroundColor(getResources().getColor(R.color.cr_red4));
			tv_qrorder.setOnClickListener(this);
			tv_refresh = (TextView) mView.findViewById(R.id.tv_refresh);
			tv_refresh.setOnClickListener(this);
			tv_tocall_service = (TextView) mView.findViewById(R.id.tv_tocall_service);
			tv_tocall_service.setOnClickListener(this);

			pjlst = new ArrayList<HashMap<String, Object>>();
			lv_pjlist = (MyListView) mView.findViewById(R.id.lv_pjlist);

			lv_pjlist.setSelector(new ColorDrawable(Color.TRANSPARENT));
			// The keys p_name, p_price and p_time must match the ones GetOrderInfoTask puts into
			// each row map.
			iSimpleAdapter = new SimpleAdapter(this, pjlst, R.layout.pjlist_item, new String[] {
					"p_name", "p_price", "p_time" }, new int[] { R.id.tv_pjname, R.id.tv_pjprice,
					R.id.tv_pjtime });
			lv_pjlist.setAdapter(iSimpleAdapter);

			// First load of the order; later loads come from the refresh button.
			getOrderInfo();

		}

	}

	private TextView tv_qrorder;

	private void initViewTwo(View mView)
	{
		// tv_name doubles as the "page two bound" marker. onResume and ToQrorderTask check it
		// before calling getOrderSop, because the result is written into these views.
		if (tv_name == null)
		{
			tv_name = (TextView) mView.findViewById(R.id.tv_name);
			iv_map = (ImageView) mView.findViewById(R.id.iv_map);
			iv_call = (ImageView) mView.findViewById(R.id.iv_call);
			iv_call.setOnClickListener(this);

			ll_one = (LinearLayout) mView.findViewById(R.id.ll_one);
			ll_two = (LinearLayout) mView.findViewById(R.id.ll_two);
			ll_three = (LinearLayout) mView.findViewById(R.id.ll_three);
			ll_four = (LinearLayout) mView.findViewById(R.id.ll_four);
			ll_five = (LinearLayout) mView.findViewById(R.id.ll_five);
			ll_six = (LinearLayout) mView.findViewById(R.id.ll_six);
			ll_seven = (LinearLayout) mView.findViewById(R.id.ll_seven);

			tv_read_hetong = (TextView) mView.findViewById(R.id.tv_read_hetong);
			tv_read_hetong.setOnClickListener(this);

			tv_o_tg_set = (TextView) mView.findViewById(R.id.tv_o_tg_set);
			tv_o_tg_set.setOnClickListener(this);

			tv_o_tg_pay = (TextView) mView.findViewById(R.id.tv_o_tg_pay);
			tv_o_tg_pay.setOnClickListener(this);

			tv_o_read_worklog = (TextView) mView.findViewById(R.id.tv_o_read_worklog);
			tv_o_read_worklog.setOnClickListener(this);

			tv_o_tocheck = (TextView) mView.findViewById(R.id.tv_o_tocheck);
			tv_o_tocheck.setOnClickListener(this);

			tv_o_topay = (TextView) mView.findViewById(R.id.tv_o_topay);
			tv_o_topay.setOnClickListener(this);

			tv_o_topj = (TextView) mView.findViewById(R.id.tv_o_topj);
			tv_o_topj.setOnClickListener(this);

			getOrderSop();

		}

	}

	public void getOrderSop()
	{
		if (!comFunction.isWiFi_3G(this))
		{
			comFunction.toastMsg(this.getString(R.string.err_not_netlink), this, 0);
			return;
		}

		// A non-null task reference means a request is in flight. The task clears the reference in
		// onPostExecute so that later calls can start a new one.
		if (iGetOrderSopTask == null)
		{

			iGetOrderSopTask = new GetOrderSopTask();

			iGetOrderSopTask.execute();
		}

	}

	public void getOrderInfo()
	{
		if (!comFunction.isWiFi_3G(this))
		{
			comFunction.toastMsg(this.getString(R.string.err_not_netlink), this, 0);
			return;
		}

		if (iGetOrderInfoTask == null)
		{

			iGetOrderInfoTask = new GetOrderInfoTask();

			iGetOrderInfoTask.execute();
		}

	}

	/**
	 * onPreExecute builds the mid, mtoken and bill_id parameters on the UI thread. doInBackground
	 * posts the request and parses the reply into fields. onPostExecute applies those fields to
	 * page one.
	 */
	private class GetOrderInfoTask extends AsyncTask<String, Void, String>
	{
		final ProgressDialog pd = new ProgressDialog(orderDesActivity.this);
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		JSONArray jArray = null;
		int errcode = 0;
		String bill_mark;
		String bill_baddress;
		String bill_saddress;
		String bill_addtime;
		String bill_total;
		String bill_starttime;
		String bill_endtime;
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute()
		{
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();

			// A null errorString is the success signal that onPostExecute checks.
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();

			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid",
					"")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString(
					"mtoken", "")));
			paramsList.add(new BasicNameValuePair("bill_id", o_id));
		}

		@Override
		protected String doInBackground(String... params)
		{
			String funcName = "my_order_info";
			String requery = httpUtil.queryStringForPost(funcName, paramsList);
			Log.i("", "tag re2====" + requery);
			// A raw reply of exactly "601" skips parsing, and the text "601" itself is shown as
			// the error.
			if (requery.equals("601"))
			{
				errorString = "601";
			}
			else
			{
				try
				{
					jobj = new JSONObject(requery);
					// A state of 0 marks failure. errorString stays "err" unless the code is one
					// of five known codes with its own string; for example, 130 gives err_130 and
					// 999 gives "err".
					if (jobj.getInt("state") == 0)
					{
						errcode = jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code") == 201)
						{
							errorString = getString(R.string.err_201);

						}
						if (jobj.getInt("code") == 130)
						{
							errorString = getString(R.string.err_130);

						}
						if (jobj.getInt("code") == 102)
						{
							errorString = getString(R.string.err_102);

						}
						if (jobj.getInt("code") == 350)
						{
							errorString = getString(R.string.err_350);

						}
						if (jobj.getInt("code") == 250)
						{
							errorString = getString(R.string.err_250);

						}
					}
					else
					{
						jobj = new JSONObject(jobj.getString("data"));
						// replace("null", "") removes every occurrence of that text, so a JSON
						// null, which getString returns as "null", becomes an empty string.
						o_state = jobj.getString("bill_state").toString().replace("null", "");
						bill_mark = jobj.getString("bill_mark").toString().replace("null", "");
						bill_baddress = jobj.getString("bill_baddress").toString().replace("null",
								"");
						bill_saddress = jobj.getString("bill_saddress").toString().replace("null",
								"");
						bill_addtime = jobj.getString("bill_addtime").toString().replace("null", "");
						bill_total = jobj.getString("bill_total").toString().replace("null", "");
						bill_starttime = jobj.getString("bill_starttime").toString()
								.replace("null", "");
						bill_endtime = jobj.getString("bill_endtime").toString().replace("null", "");
						s_tel = jobj.getString("service_phone").toString().replace("null", "");
						s_type = jobj.getString("service_type").toString().replace("null", "");

						// Each entry becomes one list row. A missing key throws, which the catch
						// below turns into err_300, so no rows are applied.
						jArray = jobj.getJSONArray("bill_items");
						int len = jArray.length();
						for (int i = 0; i < len; i++)
						{
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("p_name", jArray.getJSONObject(i).getString("bitem_name")
									.toString());
							map.put("p_price", jArray.getJSONObject(i).getString("bitem_price")
									.toString());
							map.put("p_time", jArray.getJSONObject(i).getString("bitem_duration")
									.toString());
							rows.add(map);
						}

					}
				}
				catch (Exception ex)
				{// JSON 解析出错
					errorString = getString(R.string.err_300);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Cleared first, so a new request can start even if applying the result throws.
			iGetOrderInfoTask = null;
			try
			{
				pd.dismiss();
				if (errorString == null)
				{
					// Replaces the rows in place, because the adapter holds this same list object.
					pjlst.clear();
					pjlst.addAll(rows);
					iSimpleAdapter.notifyDataSetChanged();

					tv_oid.setText(getString(R.string.tv_oid_tab) + o_id);
					tv_otime.setText(getString(R.string.tv_otime_tab2) + bill_addtime);
					tv_oprice.setText(getString(R.string.tv_oallprice_tab) + bill_total);
					tv_stime.setText(getString(R.string.tv_start_time_tab) + bill_starttime);
					tv_etime.setText(getString(R.string.tv_end_time_tab) + bill_endtime);
					tv_remark.setText(bill_mark);

					tv_baddress.setText(bill_baddress);
					tv_saddress.setText(bill_saddress);

					// The confirm button is enabled only when the order state is exactly "1".
					if (o_state.equals("1"))
					{
						tv_qrorder.setEnabled(true);
						tv_qrorder.setBackgroundColor(getResources().getColor(R.color.cr_blue1));
					}
					else
					{
						tv_qrorder.setEnabled(false);
						tv_qrorder.setBackgroundColor(getResources().getColor(R.color.cr_red4));

					}

					// Adds 1 to the value returned by getDifDays, then shows whole 30-day months
					// if there is at least one. A return of 44 gives 45 days and shows 1 month; a
					// return of 20 gives 21 days. If either date is empty, the field is left
					// unchanged.
					if (!bill_starttime.equals("") && !bill_endtime.equals(""))
					{
						long days = comFunction.getDifDays(bill_starttime, bill_endtime) + 1;
						int ms = (int) (days / 30);
						if (ms > 0)
						{
							tv_oalltime.setText(getString(R.string.tv_oalltime_tab) + ms
									+ getString(R.string.tv_months_tab));
						}
						else
						{
							tv_oalltime.setText(getString(R.string.tv_oalltime_tab) + days
									+ getString(R.string.tv_days_tab));

						}
					}

				}
				else
				{
					// errcode, the server code, is passed with the message to the toast.
					comFunction.toastMsg(errorString, orderDesActivity.this, errcode);
					errorString = null;
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Uses the same request and error protocol as GetOrderInfoTask, but against "my_order_sop". It
	 * fills the payment fields and the service details, then drives page two's rows and buttons.
	 */
	private class GetOrderSopTask extends AsyncTask<String, Void, String>
	{
		final ProgressDialog pd = new ProgressDialog(orderDesActivity.this);
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		int errcode = 0;

		@Override
		protected void onPreExecute()
		{
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();

			errorString = null;
			paramsList = new ArrayList<NameValuePair>();

			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid",
					"")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString(
					"mtoken", "")));
			paramsList.add(new BasicNameValuePair("bill_id", o_id));
		}

		@Override
		protected String doInBackground(String... params)
		{
			String funcName = "my_order_sop";
			String requery = httpUtil.queryStringForPost(funcName, paramsList);
			Log.i("", "tag re2====" + requery);
			if (requery.equals("601"))
			{
				errorString = "601";
			}
			else
			{
				try
				{
					jobj = new JSONObject(requery);
					if (jobj.getInt("state") == 0)
					{
						errcode = jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code") == 201)
						{
							errorString = getString(R.string.err_201);

						}
						if (jobj.getInt("code") == 130)
						{
							errorString = getString(R.string.err_130);

						}
						if (jobj.getInt("code") == 102)
						{
							errorString = getString(R.string.err_102);

						}
						if (jobj.getInt("code") == 350)
						{
							errorString = getString(R.string.err_350);

						}
						if (jobj.getInt("code") == 250)
						{
							errorString = getString(R.string.err_250);

						}
					}
					else
					{

						// o_state and s_tel are overwritten here as well, but s_type is not read
						// from this reply, so it still comes from GetOrderInfoTask.
						jobj = new JSONObject(jobj.getString("data"));
						o_state = jobj.getString("bill_state").toString().replace("null", "");
						o_total = jobj.getString("bill_total").toString().replace("null", "");
						o_paystate = jobj.getString("bill_paystate").toString().replace("null", "");
						o_discount = jobj.getString("bill_discount").toString().replace("null", "");
						o_paymoney = jobj.getString("bill_pay_money").toString()
								.replace("null", "");
						o_paytype = jobj.getString("bill_paytype").toString().replace("null", "");
						o_tgstage = jobj.getString("bill_tgstage").toString().replace("null", "");
						s_name = jobj.getString("service_name").toString().replace("null", "");
						s_tel = jobj.getString("service_phone").toString().replace("null", "");
						s_logo = jobj.getString("service_logo").toString().replace("null", "");

					}
				}
				catch (Exception ex)
				{// JSON 解析出错
					errorString = getString(R.string.err_300);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			iGetOrderSopTask = null;
			try
			{
				pd.dismiss();
				if (errorString == null)
				{

					// Resets two of the flags that onResume checks, so that returning from those
					// screens does not reload again.
					isPreferences.updateSp("tgset", false);
					isPreferences.updateSp("wkcheckset", false);
					tv_name.setText(s_name);

					// Requests a logo of 64 dp in pixels; at density 2.0 that is 128 × 128.
					int rqw = (int) (getResources().getDisplayMetrics().density * 64);
					int rqh = (int) (getResources().getDisplayMetrics().density * 64);
					Function.setCKMap((GITMApplication) getApplication(), TAG, iv_map, s_logo, rqw,
							rqh);

					// An empty or non-numeric o_state throws here, and the outer catch stops the
					// remaining updates after the name and logo are set.
					int tstate = Integer.parseInt(o_state);

					// ll_one is always shown. State 5 shows nothing more; otherwise rows appear
					// cumulatively: state 3 shows ll_one through ll_six, and states above 3 also
					// show ll_seven and the tv_o_topj button.
					ll_one.setVisibility(View.VISIBLE);

					if (tstate != 5)
					{
						if (tstate > 0)
						{

							ll_two.setVisibility(View.VISIBLE);
						}
						if (tstate > 1)
						{

							ll_three.setVisibility(View.VISIBLE);
						}
						if (tstate > 2)
						{

							ll_four.setVisibility(View.VISIBLE);
							ll_five.setVisibility(View.VISIBLE);
							ll_six.setVisibility(View.VISIBLE);
						}
						// Above state 3, the tg pay, check and pay buttons start disabled. The
						// tv_o_tg_pay setting here is later overridden by the tg stage rule below.
						if (tstate > 3)
						{
							if (o_paytype.equals("0"))
							{
								tv_o_tg_set.setEnabled(false);
								tv_o_tg_set.setBackgroundColor(getResources().getColor(
										R.color.cr_red4));
							}
							else
							{
								tv_o_tg_set.setEnabled(true);
								tv_o_tg_set.setBackgroundColor(getResources().getColor(
										R.color.cr_blue1));
							}
							tv_o_tg_pay.setEnabled(false);
							tv_o_tg_pay.setBackgroundColor(getResources().getColor(R.color.cr_red4));
							tv_o_tocheck.setEnabled(false);
							tv_o_tocheck.setBackgroundColor(getResources().getColor(
									R.color.cr_red4));
							tv_o_topay.setEnabled(false);
							tv_o_topay.setBackgroundColor(getResources().getColor(R.color.cr_red4));

							ll_seven.setVisibility(View.VISIBLE);
							tv_o_topj.setVisibility(View.VISIBLE);
						}
					}
					// tv_o_topj is enabled in every state; only its label depends on state 6.
					// Whether it is visible is decided only in the branch above.
					if (tstate == 6)
					{
						tv_o_topj.setText(getResources().getString(R.string.tv_o_haspj));
						tv_o_topj.setEnabled(true);
						tv_o_topj.setBackgroundColor(getResources().getColor(R.color.cr_blue1));
					}
					else
					{
						tv_o_topj.setText(getResources().getString(R.string.tv_o_topj));
						tv_o_topj.setEnabled(true);
						tv_o_topj.setBackgroundColor(getResources().getColor(R.color.cr_blue1));
					}
					// Recomputes the tv_o_tg_set rule for every state, so it also holds for states
					// 3 and 5, which the block above skips.
					if (tstate > 2)
					{
						if (o_paytype.equals("0"))
						{
							tv_o_tg_set.setEnabled(false);
							tv_o_tg_set.setBackgroundColor(getResources()
									.getColor(R.color.cr_red4));
						}
						else
						{
							tv_o_tg_set.setEnabled(true);
							tv_o_tg_set.setBackgroundColor(getResources().getColor(
									R.color.cr_blue1));
						}
					}
					else
					{
						tv_o_tg_set.setEnabled(true);
						tv_o_tg_set.setBackgroundColor(getResources().getColor(R.color.cr_blue1));
					}

					// Applied last, so it overrides the earlier button settings. For s_type 3 or
					// 4, stage "5" disables both tg buttons; for other types, stage "3" does.
					// Otherwise tv_o_tg_pay is enabled. For example, state 4, type "1", stage "2"
					// and paytype "1" leave both buttons enabled.
					if (s_type.equals("3") || s_type.equals("4"))
					{
						if (o_tgstage.equals("5"))
						{
							tv_o_tg_set.setEnabled(false);
							tv_o_tg_set.setBackgroundColor(getResources()
									.getColor(R.color.cr_red4));
							tv_o_tg_pay.setEnabled(false);
							tv_o_tg_pay.setBackgroundColor(getResources()
									.getColor(R.color.cr_red4));
						}
						else
						{
							tv_o_tg_pay.setEnabled(true);
							tv_o_tg_pay.setBackgroundColor(getResources().getColor(
									R.color.cr_blue1));
						}
					}
					else
					{
						if (o_tgstage.equals("3"))
						{
							tv_o_tg_set.setEnabled(false);
							tv_o_tg_set.setBackgroundColor(getResources()
									.getColor(R.color.cr_red4));
							tv_o_tg_pay.setEnabled(false);
							tv_o_tg_pay.setBackgroundColor(getResources()
									.getColor(R.color.cr_red4));
						}
						else
						{
							tv_o_tg_pay.setEnabled(true);
							tv_o_tg_pay.setBackgroundColor(getResources().getColor(
									R.color.cr_blue1));
						}
					}

				}
				else
				{
					comFunction.toastMsg(errorString, orderDesActivity.this, errcode);
					errorString = null;
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Posts "sure_order" with the same three parameters. It only checks the reply for failure and
	 * reads no data from it.
	 */
	private class ToQrorderTask extends AsyncTask<String, Void, String>
	{
		final ProgressDialog pd = new ProgressDialog(orderDesActivity.this);
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		int errcode = 0;

		@Override
		protected void onPreExecute()
		{
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();

			errorString = null;

			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid",
					"")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString(
					"mtoken", "")));
			paramsList.add(new BasicNameValuePair("bill_id", o_id + ""));
		}

		@Override
		protected String doInBackground(String... params)
		{
			String funcName = "sure_order";
			String requery = httpUtil.queryStringForPost(funcName, paramsList);
			Log.i("", "tag re====" + requery);
			if (requery.equals("601"))
			{
				errorString = "601";
			}
			else
			{

				try
				{
					jobj = new JSONObject(requery);
					// Only state 0 counts as failure; any other state, or a reply without a code
					// match, counts as success unless parsing throws.
					if (jobj.getInt("state") == 0)
					{
						errcode = jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code") == 201)
						{
							errorString = getString(R.string.err_201);

						}
						if (jobj.getInt("code") == 130)
						{
							errorString = getString(R.string.err_130);

						}
						if (jobj.getInt("code") == 102)
						{
							errorString = getString(R.string.err_102);

						}
						if (jobj.getInt("code") == 350)
						{
							errorString = getString(R.string.err_350);

						}
						if (jobj.getInt("code") == 250)
						{
							errorString = getString(R.string.err_250);

						}
					}
				}
				catch (Exception ex)
				{// JSON 解析出错
					errorString = getString(R.string.err_300);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{

			iToQrorderTask = null;

			try
			{
				pd.dismiss();
				if (errorString == null)
				{

					// Disables confirming again at once. The page-two data is refreshed directly
					// when page two is already bound; otherwise the switch to page 1 below binds
					// it, and that binding runs getOrderSop itself.
					tv_qrorder.setEnabled(false);
					tv_qrorder.setBackgroundColor(getResources().getColor(R.color.cr_red4));
					comFunction.toastMsg(getString(R.string.tv_toqrorder_suss),
							orderDesActivity.this, 0);
					if (tv_name != null)
					{
						getOrderSop();

					}
					vp_main.setCurrentItem(1);

				}
				else
				{
					comFunction.toastMsg(errorString, orderDesActivity.this, errcode);
					errorString = null;
				}
			}
			catch (Exception e)
			{
			}

		}
	}
}

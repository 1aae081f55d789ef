/*
 * Shows the read-only evaluation of one order: its star rating, remark text and up to six photo
 * thumbnails. onCreate reads the order id, binds the views and calls getData, which starts one
 * background request if a network is available. GetEvalResultTask posts the member id, token and
 * bill id to "eval_result" and parses the reply off the UI thread. onPostExecute then fills the
 * stars, remark and thumbnails, or shows an error toast. Tapping a thumbnail opens an image viewer
 * with the whole url list and the tapped index.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.main.Function;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class orderViewPJActivity extends Activity implements View.OnClickListener {

	private String TAG = " orderViewPJ";

	private TextView tv_back, tv_title, tv_remark;
	private SharePreferences isPreferences;
	private ImageView iv_map_one, iv_map_two, iv_map_three, iv_map_four, iv_map_five, iv_map_six;
	private LinearLayout ll_map_one, ll_map_two;
	/**
	 * Slot i shows map_s[i], and onClick maps each of these views back to the same index.
	 */
	private ImageView[] imageViews;

	private String o_id;

	private ImageView iv_star_one, iv_star_two, iv_star_three, iv_star_four, iv_star_five;

	/**
	 * Number of filled stars drawn by initStarView; it stays 5 until a successful reply replaces
	 * it.
	 */
	private int rating = 5;

	/**
	 * Filled in onPostExecute by splitting the maps string on commas; it stays null until a
	 * request succeeds.
	 */
	private String[] map_s;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_viewpj);
		isPreferences = new SharePreferences(orderViewPJActivity.this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry an "o_id" extra; its value is sent to the server as
		// bill_id.
		o_id = bundle.getString("o_id");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_o_pjtitle));

		tv_remark = (TextView) findViewById(R.id.tv_remark);

		ll_map_one = (LinearLayout) findViewById(R.id.ll_map_one);
		ll_map_two = (LinearLayout) findViewById(R.id.ll_map_two);

		imageViews = new ImageView[6];

		imageViews[0] = (ImageView) findViewById(R.id.iv_map_one);
		imageViews[1] = (ImageView) findViewById(R.id.iv_map_two);
		imageViews[2] = (ImageView) findViewById(R.id.iv_map_three);
		imageViews[3] = (ImageView) findViewById(R.id.iv_map_four);
		imageViews[4] = (ImageView) findViewById(R.id.iv_map_five);
		imageViews[5] = (ImageView) findViewById(R.id.iv_map_six);

		imageViews[0].setOnClickListener(this);
		imageViews[1].setOnClickListener(this);
		imageViews[2].setOnClickListener(this);
		imageViews[3].setOnClickListener(this);
		imageViews[4].setOnClickListener(this);
		imageViews[5].setOnClickListener(this);

		iv_star_one = (ImageView) findViewById(R.id.iv_star_one);
		iv_star_two = (ImageView) findViewById(R.id.iv_star_two);
		iv_star_three = (ImageView) findViewById(R.id.iv_star_three);
		iv_star_four = (ImageView) findViewById(R.id.iv_star_four);
		iv_star_five = (ImageView) findViewById(R.id.iv_star_five);
		getData();
	}

	/**
	 * The first star is always filled, and star k is filled when rating > k-1, so a rating of 3
	 * fills stars one to three and a rating of 0 still shows one star.
	 */
	private void initStarView() {
		iv_star_one.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
		iv_star_two.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));
		iv_star_three.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));
		iv_star_four.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));
		iv_star_five.setImageDrawable(getResources().getDrawable(R.drawable.icon_unstar_big));

		if (rating > 1) {
			iv_star_two.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
		}
		if (rating > 2) {
			iv_star_three.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
		}
		if (rating > 3) {
			iv_star_four.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
		}
		if (rating > 4) {
			iv_star_five.setImageDrawable(getResources().getDrawable(R.drawable.icon_star_big));
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.iv_map_one:
			viewBigMap(0);
			break;
		case R.id.iv_map_two:
			viewBigMap(1);
			break;
		case R.id.iv_map_three:
			viewBigMap(2);
			break;
		case R.id.iv_map_four:
			viewBigMap(3);
			break;
		case R.id.iv_map_five:
			viewBigMap(4);
			break;
		case R.id.iv_map_six:
			viewBigMap(5);
			break;
		}
	}

	/**
	 * Any exception from building or starting the viewer intent is swallowed, so a failed tap does
	 * nothing.
	 */
	private void viewBigMap(int index) {
		try {
			Intent intent = new Intent(orderViewPJActivity.this, imagesActivity.class);
			intent.putExtra("image_index", index);
			intent.putExtra("image_urls", map_s);
			startActivity(intent);
		} catch (Exception e) {

		}
	}

	/**
	 * Non-null while a request is running, so getData never starts a second one; onPostExecute
	 * sets it back to null.
	 */
	private GetEvalResultTask iGetEvalResultTask;

	public void getData() {
		// With no Wi-Fi or mobile network, only a toast is shown and nothing is loaded or retried.
		if (!comFunction.isWiFi_3G(orderViewPJActivity.this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), orderViewPJActivity.this, 0);
		} else if (iGetEvalResultTask == null) {
			iGetEvalResultTask = new GetEvalResultTask();
			iGetEvalResultTask.execute();
		}
	}

	private class GetEvalResultTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(orderViewPJActivity.this);
		List<NameValuePair> paramsList;
		String errorString;
		JSONObject jobj = null;
		int errcode = 0;
		String star, maps, my_content;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();

			// The id and token come from shared preferences and default to empty strings when
			// absent.
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("bill_id", o_id));
		}

		@Override
		protected String doInBackground(String... params) {
			final String url = "eval_result";
			String re = httpUtil.queryStringForPost(url, paramsList);
			Log.i("", "tag re====" + re);
			// A raw "601" reply is not parsed as JSON; it becomes the error text that
			// onPostExecute shows in the toast.
			if (re.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(re);
					// State 0 marks a failed request: the code selects a localized message, e.g.
					// 130 gives err_130, and any unlisted code leaves the text "err".
					if (jobj.getInt("state") == 0) {
						errcode = jobj.getInt("code");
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
						if (jobj.getInt("code") == 202) {
							errorString = getString(R.string.err_pjv_202);
						}

					} else {
						// On success the payload sits under "data"; replacing "null" turns a JSON
						// null field into an empty string.
						jobj = new JSONObject(jobj.getString("data"));
						star = jobj.getString("star").toString().replace("null", ""); // 1-5
						maps = jobj.getString("maps").toString().replace("null", ""); // xx,xx
						my_content = jobj.getString("my_content").toString().replace("null", "");
					}
				} catch (Exception e) {
					// Parse failures are only logged, and errorString stays null, so onPostExecute
					// takes the success branch with whatever fields were set.
					Log.i("", "tag re====" + e.getMessage());
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			iGetEvalResultTask = null;
			// The dialog is dismissed first, and any exception while filling the views is
			// swallowed.
			try {
				pd.dismiss();
				if (errorString == null) {
					// Thumbnail side length: (screen width - 44dp) / 3. For example, 1080px at
					// density 3 gives (1080 - 132) / 3 = 316px.
					int wh = (int) ((getResources().getDisplayMetrics().widthPixels - (44 * getResources().getDisplayMetrics().density)) / 3.0f);

					// The star value may carry a fraction; parsing it as a float and truncating
					// turns "4.5" into 4.
					rating = (int) Float.parseFloat(star);
					initStarView();
					tv_remark.setText(my_content);
					// "a,b" gives two entries; an empty maps string gives one empty entry, which
					// is skipped below and hidden at the len check.
					map_s = maps.split(",");
					int len = map_s.length;
					for (int i = 0; i < len; i++) {
						if (!map_s[i].equals("")) {
							Function.setZFMap((GITMApplication) getApplication(), TAG, imageViews[i], map_s[i], wh);
						}
					}
					// With fewer than four photos, the second row is removed and unused first-row
					// slots are made INVISIBLE so the spacing stays. With len 2, only slot 2 is
					// hidden.
					if (len < 4) {
						ll_map_two.setVisibility(View.GONE);
						if (len < 3)
							imageViews[2].setVisibility(View.INVISIBLE);
						if (len < 2)
							imageViews[1].setVisibility(View.INVISIBLE);
						if (len == 0 || map_s[0].equals(""))
							imageViews[0].setVisibility(View.INVISIBLE);
					} else {
						// With four or five photos, the unused second-row slots are blanked the
						// same way.
						if (len < 6)
							imageViews[5].setVisibility(View.INVISIBLE);
						if (len < 5)
							imageViews[4].setVisibility(View.INVISIBLE);
					}
				} else {
					// errcode is passed along with the message, and errorString is cleared after
					// it is shown.
					comFunction.toastMsg(errorString, orderViewPJActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {

			}
		}
	}

}

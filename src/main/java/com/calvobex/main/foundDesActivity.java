/*
 * Shows one posted item, picked by the "dynamic_id" intent extra, with its publisher, text,
 * photos, upvoters and replies, and lets a signed-in user upvote it, reply, or delete their own
 * replies. onCreate wires the views and starts GetDesTask, which fills the header and uplist, and
 * GetCommentTask, which fills cmlist behind the list adapter. Each AsyncTask is kept in a field
 * that is non-null only while it runs, so its starter method does nothing while one is in flight,
 * and onPostExecute clears the field first. The fields rmid and rpt_cnt carry state between the
 * click handlers and the tasks: the reply target and the shown reply count.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.main.Function;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.CMListAdapter;
import com.calvobex.wgt.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class foundDesActivity extends Activity implements OnClickListener {

	/**
	 * Wraps the app preferences; "mid" and "mtoken" are read on every request, and an empty
	 * "mtoken" is treated as not signed in, which sends the user to loginActivity.
	 */
	private SharePreferences isPreferences;

	/**
	 * dynamic_id comes from the launching intent and is posted as "dis_id" by every task except
	 * the delete; TAG is handed to CMListAdapter.
	 */
	private String dynamic_id = "", TAG = "foundDes";

	// views
	private TextView tv_back, tv_title, tv_name, tv_time, tv_about,
			tv_upcnt, tv_plcnt, tv_send, tv_mupvote, tv_mreply;
	/**
	 * iv_logos are five avatar slots for uplist positions 0 to 4; iv_logo_more opens the full
	 * upvote list.
	 */
	private ImageView iv_logo_more, iv_logo, iv_logos[];
	private EditText et_content;
	/**
	 * Receives one ImageView per non-empty photo URL, rebuilt on each details load.
	 */
	private LinearLayout ll_mpas;
	/**
	 * Publisher id and type, written by GetDesTask and passed to friendDesActivity when the
	 * publisher avatar is tapped; they stay null until the details load.
	 */
	private String mid, mtype;
	private MyListView mListView;

	/**
	 * Each task field is set when its task starts and cleared in its onPostExecute, so a second
	 * tap during a request starts nothing.
	 */
	private GetDesTask iGetDesTask;
	private GetCommentTask iGetCommentTask;
	private SendCommentTask iSendCommentTask;

	private UpvoteTask iUpvoteTask;
	private DelCommentTask iDelCommentTask;
	/**
	 * Reply count taken from the server, then adjusted locally: plus one after a send, minus one
	 * after a delete with a floor of zero.
	 */
	private int rpt_cnt = 0;
	/**
	 * Member id the next reply answers; an empty value means a reply to the item itself. A list
	 * tap sets it; the reply button and a successful send reset it.
	 */
	private String rmid;

	// data
	private List<HashMap<String, Object>> cmlist;
	/**
	 * Binds the keys "m_logo", "m_name", "m_time" and "m_about" of each cmlist map to the row
	 * views.
	 */
	private CMListAdapter iCMListAdapter;
	/**
	 * Upvoter maps with keys up_mid, up_type, up_logo and up_name, rebuilt by GetDesTask on every
	 * details load.
	 */
	private List<HashMap<String, Object>> uplist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.found_des);

		isPreferences = new SharePreferences(this);

		// head
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_des));

		// The intent must carry extras with "dynamic_id"; getExtras() returns null when there are
		// none, and onCreate would then stop here.
		dynamic_id = getIntent().getExtras().getString("dynamic_id");

		// body
		iv_logo = (ImageView) findViewById(R.id.iv_logo);
		iv_logo.setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_about = (TextView) findViewById(R.id.tv_about);
		ll_mpas = (LinearLayout) findViewById(R.id.ll_mpas);

		tv_mupvote = (TextView) findViewById(R.id.tv_mupvote);
		tv_mupvote.setOnClickListener(this);
		tv_mreply = (TextView) findViewById(R.id.tv_mreply);
		tv_mreply.setOnClickListener(this);
		tv_upcnt = (TextView) findViewById(R.id.tv_upcnt);
		tv_plcnt = (TextView) findViewById(R.id.tv_plcnt);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_send = (TextView) findViewById(R.id.tv_send);
		tv_send.setOnClickListener(this);

		iv_logo_more = (ImageView) findViewById(R.id.iv_logo_more);
		iv_logo_more.setOnClickListener(this);

		iv_logos = new ImageView[5];
		iv_logos[0] = (ImageView) findViewById(R.id.iv_logo_one);
		iv_logos[1] = (ImageView) findViewById(R.id.iv_logo_two);
		iv_logos[2] = (ImageView) findViewById(R.id.iv_logo_three);
		iv_logos[3] = (ImageView) findViewById(R.id.iv_logo_four);
		iv_logos[4] = (ImageView) findViewById(R.id.iv_logo_five);

		iv_logos[0].setOnClickListener(this);
		iv_logos[1].setOnClickListener(this);
		iv_logos[2].setOnClickListener(this);
		iv_logos[3].setOnClickListener(this);
		iv_logos[4].setOnClickListener(this);

		// Both lists are created before getDes() because GetDesTask clears and fills uplist from
		// its background thread.
		uplist = new ArrayList<HashMap<String, Object>>();
		cmlist = new ArrayList<HashMap<String, Object>>();

		getDes();

		// list
		mListView = (MyListView) findViewById(R.id.lv_list);
		mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		mListView.setFocusable(false);
		mListView.setVerticalScrollBarEnabled(true);
		mListView.setDividerHeight(1);
		// The adapter wraps cmlist itself, so the tasks change that same list and then call
		// notifyDataSetChanged rather than building a new adapter.
		iCMListAdapter = new CMListAdapter(this, (GITMApplication) getApplication(), TAG,
				cmlist, R.layout.cmlist_item, new String[] { "m_logo",
						"m_name", "m_time", "m_about" }, new int[] {
						R.id.iv_logo, R.id.tv_name, R.id.tv_time,
						R.id.tv_about });
		mListView.setAdapter(iCMListAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// own comment: offer deletion; otherwise reply to its author
				if (isPreferences.getSp().getString("mid", "")
						.equals(cmlist.get(position).get("m_id").toString())) {
					deleteDialog(position);
				} else {
					// SendCommentTask posts this value as "reply_mid", and the hint names the
					// author being answered.
					rmid = cmlist.get(position).get("m_id").toString();
					et_content.setHint(getString(R.string.tv_content_tab2)
							+ cmlist.get(position).get("m_name").toString());
				}
			}
		});

		// Started after setAdapter because GetCommentTask's onPostExecute calls
		// notifyDataSetChanged on iCMListAdapter.
		getReplies();
	}

	/**
	 * Builds a cancel/delete dialog for the tapped row; delete checks connectivity and starts
	 * DelCommentTask with the row position.
	 */
	private void deleteDialog(final int position) {
		View mView = LayoutInflater.from(this).inflate(
				R.layout.delete_dialog2, null);
		final Dialog mDialog = new Dialog(this, R.style.iDialog2);
		mDialog.setContentView(mView);
		TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
		TextView tv_delete = (TextView) mView.findViewById(R.id.tv_delete);
		tv_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		tv_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes before the checks, so a tap while a delete is still running is
				// dropped without a message.
				mDialog.dismiss();
				if (!comFunction.isWiFi_3G(foundDesActivity.this)) {
					comFunction.toastMsg(
							getString(R.string.err_not_netlink),
							foundDesActivity.this, 0);
				} else {
					if (iDelCommentTask == null) {
						iDelCommentTask = new DelCommentTask();
						// The position goes as a string because the task's parameter type is
						// String; doInBackground parses it back.
						iDelCommentTask.execute(position + "");
					}
				}
			}
		});

		mDialog.show();
	}

	/**
	 * Dispatches by view id. Upvote, reply and send first require a non-empty "mtoken" and
	 * otherwise open loginActivity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			this.finish();
			break;
		case R.id.iv_logo:
			// mid and mtype are null until GetDesTask finishes, so an early tap passes null
			// extras.
			startActivity(new Intent(foundDesActivity.this, friendDesActivity.class)
					.putExtra("m_id", mid).putExtra("m_type", mtype));
			break;
		case R.id.tv_mupvote:
			if (isPreferences.getSp().getString("mtoken", "").equals("")) {
				startActivity(new Intent(foundDesActivity.this, loginActivity.class));
			} else {
				doUpvote();
			}
			break;
		case R.id.tv_mreply:
			if (isPreferences.getSp().getString("mtoken", "").equals("")) {
				startActivity(new Intent(foundDesActivity.this, loginActivity.class));
			} else {
				// Clearing rmid makes the next send a reply to the item rather than to a
				// commenter, and the hint goes back to the default.
				rmid = "";
				et_content.setHint(getString(R.string.tv_content_tab));
			}
			break;

		case R.id.tv_send:
			if (isPreferences.getSp().getString("mtoken", "").equals("")) {
				startActivity(new Intent(foundDesActivity.this, loginActivity.class));
			} else {
				// A blank or whitespace-only entry is refused, but the text sent by
				// SendCommentTask is the untrimmed field content.
				if (et_content.getText().toString().trim().equals("")) {
					comFunction.toastMsg(getString(R.string.err_content_no), this,
							0);
				} else {
					sendComment();
				}
			}
			break;

		// Slots one to five map to uplist indexes 0 to 4; tofriendDes reads uplist at that index,
		// so it needs those entries to be loaded.
		case R.id.iv_logo_one:
			tofriendDes(0);
			break;
		case R.id.iv_logo_two:
			tofriendDes(1);
			break;
		case R.id.iv_logo_three:
			tofriendDes(2);
			break;
		case R.id.iv_logo_four:
			tofriendDes(3);
			break;
		case R.id.iv_logo_five:
			tofriendDes(4);
			break;
		// Opens the complete upvoter list for the same item.
		case R.id.iv_logo_more:
			startActivity(new Intent(foundDesActivity.this, upvoteListActivity.class).putExtra(
					"dynamic_id", dynamic_id));
			break;
		}
	}

	/**
	 * Checks connectivity, then starts SendCommentTask unless one is still running; getDes,
	 * doUpvote and getReplies follow the same pattern.
	 */
	public void sendComment() {
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		} else {
			if (iSendCommentTask == null) {
				iSendCommentTask = new SendCommentTask();
				iSendCommentTask.execute();
			}
		}
	}

	private void doUpvote() {
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		} else {
			if (iUpvoteTask == null) {
				iUpvoteTask = new UpvoteTask();
				iUpvoteTask.execute();
			}
		}
	}

	/**
	 * Passes the upvoter's up_mid and up_type under the same "m_id" and "m_type" extras used for
	 * the publisher avatar.
	 */
	private void tofriendDes(int position) {
		startActivity(new Intent(foundDesActivity.this, friendDesActivity.class).putExtra(
				"m_id", uplist.get(position).get("up_mid").toString()).putExtra(
				"m_type", uplist.get(position).get("up_type").toString()));
	}

	/**
	 * Called from onCreate and again after a successful upvote, so the count and heart icon are
	 * refreshed from the server.
	 */
	public void getDes() {
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		} else {
			if (iGetDesTask == null) {
				iGetDesTask = new GetDesTask();
				iGetDesTask.execute();
			}
		}
	}

	/**
	 * Adds one photo view at position index of maps to v; any exception drops that photo without a
	 * message.
	 */
	private void initHScrollView(final LinearLayout v, final String[] maps,
			final int index) {
		final ImageView iv = new ImageView(foundDesActivity.this);
		try {
			// Width is the screen width minus 40dp (10+15+15) and height keeps a 380:640 ratio; on
			// a 1080px screen at density 3, w = 1080 - 120 = 960 and h = 380 * 960 / 640 = 570.
			int w = (int) (getResources().getDisplayMetrics().widthPixels - getResources()
					.getDisplayMetrics().density
					* (10 + 15 + 15));
			int h = (int) (380.0f * (getResources().getDisplayMetrics().widthPixels - getResources()
					.getDisplayMetrics().density
					* (10 + 15 + 15)) / 640f);

			// particular layout params
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					w, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 5dp margins on each side; height wraps content with adjustViewBounds, so the
			// placeholder drawable sets the size until the image loads.
			layoutParams.setMargins(
					(int) (getResources().getDisplayMetrics().density * 5),
					0,
					(int) (getResources().getDisplayMetrics().density * 5),
					0);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_act_des_bg));
			iv.setAdjustViewBounds(true);
			iv.setLayoutParams(layoutParams);

			// set onclick listener
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Does nothing for a missing or empty URL; otherwise opens the viewer at this
					// index with the whole array.
					if (maps == null || maps.length <= index
							|| maps[index].equals("")) {

					} else {
						viewBigMap(index, maps);
					}
				}
			});
			// The image is requested at w by h for the URL at this index; the placeholder set
			// above shows until then.
			Function.setCKMap((GITMApplication) getApplication(), "foundDes", iv, maps[index], w, h);
			v.addView(iv);
		} catch (Exception ex1) {

		}
	}

	/**
	 * Passes the start index and the full URL array; indexes count empty entries too, so for
	 * "a,,b" the photo b opens at index 2.
	 */
	private void viewBigMap(int index, String[] maps) {
		try {
			Intent intent = new Intent(this, imagesActivity.class);
			intent.putExtra("image_index", index);
			intent.putExtra("image_urls", maps);
			startActivity(intent);
		} catch (Exception ex) {

		}
	}

	/**
	 * Get dynamic details
	 */
	private class GetDesTask extends AsyncTask<String, Void, String> {
		/**
		 * The dialog is cancelable, so the user can dismiss it while the request keeps running.
		 */
		final ProgressDialog pd = new ProgressDialog(foundDesActivity.this);
		List<NameValuePair> paramsList;
		private JSONObject jobj = null;
		private JSONArray jArray = null, tArray = null;
		private String errorString;
		/**
		 * Result fields are written in doInBackground and read in onPostExecute, which runs
		 * afterwards on the UI thread.
		 */
		String m_name, m_time, m_about, m_logo, m_maps;
		/**
		 * upv_state 1 selects the filled heart icon; any other value selects the empty one.
		 */
		int errcode = 0, upv_state, upv_cnt;

		/**
		 * Runs on the UI thread, so the preferences and dynamic_id are read here before the
		 * background request.
		 */
		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences
					.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences
					.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("dis_id", dynamic_id));
		}

		@Override
		protected String doInBackground(String... params) {
			// Posts to "dis_info"; a raw response of exactly "601" skips JSON parsing and is shown
			// as the message text.
			String requery = httpUtil.queryStringForPost("dis_info", paramsList);
			Log.i("", "tag ssss==" + requery);
			if (requery.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);

					// State 0 means failure: errorString defaults to "err" and each listed code
					// swaps in its own string resource, while errcode goes to toastMsg.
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
					} else {
						// The "data" value is read as text and parsed again as a JSON object.
						jobj = new JSONObject(jobj.getString("data"));
						// replace("null", "") turns a JSON null, read as the text "null", into an
						// empty string.
						mid = jobj.getString("publisher_mid").toString()
								.replace("null", "");
						m_logo = jobj.getString("publisher_avatar").toString()
								.replace("null", "");
						m_name = jobj.getString("publisher_nickname")
								.toString().replace("null", "");
						mtype = jobj.getString("publisher_type").toString()
								.replace("null", "");
						m_time = comFunction.timeShow(jobj.getString("publish_time")
								.toString(), jobj.getString("now_time")
								.toString());
						m_about = jobj.getString("publish_content").toString()
								.replace("null", "");
						upv_cnt = Integer.parseInt(jobj
								.getString("praise_number").toString());
						upv_state = Integer.parseInt(jobj
								.getString("praise_state").toString());

						// Sets the activity field, so later send and delete adjustments start from
						// the server's count.
						rpt_cnt = Integer.parseInt(jobj
								.getString("comment_number").toString());
						// A comma-separated list of photo URLs, split in onPostExecute.
						m_maps = jobj.getString("publish_photos").toString();
						// upvotes

						uplist.clear();
						tArray = new JSONArray(jobj.getString("upvotes")
								.toString());
						int tlen = tArray.length();
						for (int j = 0; j < tlen; j++) {
							HashMap<String, Object> map = new HashMap<String, Object>();

							map.put("up_mid",
									tArray.getJSONObject(j)
											.getString("praise_mid").toString());
							map.put("up_type",
									tArray.getJSONObject(j)
											.getString("praise_type")
											.toString());
							map.put("up_logo",
									tArray.getJSONObject(j)
											.getString("praise_avatar")
											.toString());
							map.put("up_name",
									tArray.getJSONObject(j)
											.getString("praise_nickname")
											.toString());
							uplist.add(map);
						}
					}
				} catch (Exception e) {
					Log.i("", "tag sss sucss==" + e.getMessage());
				}
			}
			// Results travel through the fields, so the return value is always null.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared before any UI work so a later getDes can start even if the code below
			// throws.
			iGetDesTask = null;

			try {
				pd.dismiss();
				if (errorString == null) {
					tv_name.setText(m_name);
					tv_time.setText(m_time);
					tv_about.setText(m_about);

					tv_mupvote.setText(upv_cnt + "");
					tv_mreply.setText(rpt_cnt + "");

					if (upv_state == 1) {
						tv_mupvote.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(R.drawable.icon_heat),
								null, null, null);
					} else {
						tv_mupvote
								.setCompoundDrawablesWithIntrinsicBounds(
										getResources().getDrawable(
												R.drawable.icon_un_heat), null,
										null, null);
					}

					tv_upcnt.setText(upv_cnt + getString(R.string.tv_comeon));
					tv_plcnt.setText(getString(R.string.tv_fd_pl) + rpt_cnt);

					// The publisher avatar is loaded only when a URL was given, as a 50dp circle.
					if (!m_logo.equals("")) {
						int w = (int) (50.0f * getResources()
								.getDisplayMetrics().density);
						Function.setCircleMap(
								(GITMApplication) getApplication(), "foundDes",
								iv_logo, m_logo, w);
					}
					// Empty entries are skipped but keep their index, so viewBigMap positions
					// match the split array; removeAllViews keeps a reload from appending a second
					// set.
					final String[] maps = m_maps.split(",");
					int len = maps.length;
					ll_mpas.removeAllViews();
					for (int i = 0; i < len; i++) {
						if (maps[i].equals("")) {
						} else
							initHScrollView(ll_mpas, maps, i);
					}

					// All five slots are hidden first; then only slots with an upvoter and a
					// non-empty avatar are shown, each at its own uplist index.
					iv_logos[0].setVisibility(View.GONE);
					iv_logos[1].setVisibility(View.GONE);
					iv_logos[2].setVisibility(View.GONE);
					iv_logos[3].setVisibility(View.GONE);
					iv_logos[4].setVisibility(View.GONE);

					Log.i("", "tag  dssosososo=" + uplist.size());

					// Upvoter avatars are drawn as 40dp circles.
					int wd = (int) (40.0f * getResources().getDisplayMetrics().density);
					len = uplist.size();
					for (int i = 0; i < len; i++) {
						if (i < 5
								&& !uplist.get(i).get("up_logo").toString()
										.equals("")) {
							iv_logos[i].setVisibility(View.VISIBLE);
							Function.setCircleMap(
									(GITMApplication) getApplication(),
									"foundDes", iv_logos[i], uplist.get(i)
											.get("up_logo").toString(), wd);
						}
					}
					// With five or more upvoters the "more" button appears; with four, every
					// upvoter already has a slot and it stays as it was.
					if (len >= 5) {
						iv_logo_more.setVisibility(View.VISIBLE);
					}

				} else {
					comFunction.toastMsg(errorString, foundDesActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {
				Log.i("", "tag  dssosososo=" + e.getMessage());
			}
		}
	}

	private void getReplies() {
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		} else {
			if (iGetCommentTask == null) {
				iGetCommentTask = new GetCommentTask();
				iGetCommentTask.execute();
			}
		}
	}

	/**
	 * Get comments
	 */
	private class GetCommentTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(foundDesActivity.this);
		List<NameValuePair> paramsList;
		private JSONObject jobj = null;
		private JSONArray jArray = null;
		private String errorString;
		int errcode = 0;
		/**
		 * A new task object is made for each load, so rows always starts empty and cmlist is
		 * touched only on the UI thread.
		 */
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_loading));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences
					.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences
					.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("dis_id", dynamic_id));
		}

		@Override
		protected String doInBackground(String... params) {
			// Posts to "dis_replies" with the same three parameters as the details request.
			String requery = httpUtil.queryStringForPost("dis_replies", paramsList);
			if (requery.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);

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
					} else {
						jArray = jobj.getJSONArray("data");
						// The replies are gathered here; onPostExecute puts them in cmlist.
						int len = jArray.length();
						for (int i = 0; i < len; i++) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("r_id",
									jArray.getJSONObject(i)
											.getString("reply_id").toString());

							String t_title = "";
							// When the reply answers someone, m_about starts with an HTML
							// fragment: a fixed label, the nickname in a colored font tag, and a
							// colon, followed by the content.
							if (!jArray.getJSONObject(i)
									.getString("link_nickname").toString()
									.replace("null", "").equals("")) {
								t_title += "回复<font color='#ff6666'>"
										+ jArray.getJSONObject(i)
												.getString("link_nickname")
												.toString() + "</font>:";
							}

							map.put("m_about",
									t_title
											+ jArray.getJSONObject(i)
													.getString("reply_content")
													.toString());
							map.put("m_time", comFunction.timeShow(jArray
									.getJSONObject(i).getString("reply_time").toString(),jArray
									.getJSONObject(i).getString("now_time").toString()));
							// onItemClick compares m_id with the signed-in "mid" to choose between
							// deleting and replying.
							map.put("m_id",
									jArray.getJSONObject(i)
											.getString("replier_mid").toString());
							map.put("m_type",
									jArray.getJSONObject(i)
											.getString("replier_type")
											.toString());
							map.put("m_name",
									jArray.getJSONObject(i)
											.getString("replier_nickname")
											.toString());
							map.put("m_logo",
									jArray.getJSONObject(i)
											.getString("replier_avatar")
											.toString());
							rows.add(map);
						}
					}
				} catch (Exception e) {

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iGetCommentTask = null;

			try {
				pd.dismiss();
				if (errorString == null) {
					// Clear then addAll replaces the whole list in place, keeping the adapter's
					// reference valid.
					cmlist.clear();
					cmlist.addAll(rows);
					iCMListAdapter.notifyDataSetChanged();
				} else {
					comFunction.toastMsg(errorString, foundDesActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * send comments
	 */
	private class SendCommentTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(foundDesActivity.this);
		List<NameValuePair> paramsList;
		private JSONObject jobj = null;
		private String errorString;
		int errcode = 0;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences
					.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences
					.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("dis_id", dynamic_id));
			// rmid picks the reply target; empty sends a reply to the item itself.
			paramsList.add(new BasicNameValuePair("reply_mid", rmid));
			paramsList
					.add(new BasicNameValuePair("content", et_content.getText()
							.toString()));
		}

		@Override
		protected String doInBackground(String... params) {
			// Posts to "send_dis_replay"; only the state and code are checked, and no reply data
			// is read back.
			String requery = httpUtil.queryStringForPost("send_dis_replay", paramsList);
			if (requery.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);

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
					}
				} catch (Exception e) {

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iSendCommentTask = null;

			try {
				pd.dismiss();
				if (errorString == null) {

					// On success the target, text and hint are reset, the count goes up by one
					// locally, and the list is reloaded to show the new reply.
					rmid = "";
					et_content.setText("");
					et_content.setHint(getString(R.string.tv_content_tab));
					rpt_cnt += 1;
					tv_mreply.setText(rpt_cnt + "");
					tv_plcnt.setText(getString(R.string.tv_fd_pl) + rpt_cnt);
					getReplies();

					// Sets the "foundDes_resh" preference to true; the same flag is set after an
					// upvote.
					isPreferences.updateSp("foundDes_resh", true);
				} else {
					comFunction.toastMsg(errorString, foundDesActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * comments delete
	 */
	private class DelCommentTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(foundDesActivity.this);
		List<NameValuePair> paramsList;
		private JSONObject jobj = null;
		private String errorString;
		int errcode = 0, position = 0;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences
					.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences
					.getSp().getString("mtoken", "")));
		}

		@Override
		protected String doInBackground(String... params) {
			// The row position arrives as a string and is parsed back here.
			position = Integer.parseInt(params[0]);
			// reply_id is read from cmlist at send time, so the row must not have moved since the
			// tap.
			paramsList.add(new BasicNameValuePair("reply_id", cmlist.get(
					position).get("r_id").toString()));
			String requery = httpUtil.queryStringForPost("del_dis_reply", paramsList);
			Log.i("", "tag sss===" + requery);
			if (requery.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);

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
					}
				} catch (Exception e) {

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iDelCommentTask = null;

			try {
				pd.dismiss();
				if (errorString == null) {

					// The count is lowered locally with a floor at zero: 0 becomes -1 and is set
					// back to 0.
					rpt_cnt -= 1;
					if (rpt_cnt < 0) {
						rpt_cnt = 0;
					}
					tv_mreply.setText(rpt_cnt + "");
					tv_plcnt.setText(getString(R.string.tv_fd_pl) + rpt_cnt);
					// The row is removed at the same position instead of reloading, which relies
					// on cmlist not having been replaced since the tap.
					cmlist.remove(position);
					iCMListAdapter.notifyDataSetChanged();
				} else {
					comFunction.toastMsg(errorString, foundDesActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Upvote the dynamic
	 */
	private class UpvoteTask extends AsyncTask<String, Void, String> {
		final ProgressDialog pd = new ProgressDialog(foundDesActivity.this);
		List<NameValuePair> paramsList;
		private JSONObject jobj = null;
		private String errorString;
		/**
		 * The server's error code, handed to toastMsg on failure.
		 */
		int code = 0;

		@Override
		protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences
					.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences
					.getSp().getString("mtoken", "")));
			paramsList.add(new BasicNameValuePair("dis_id", dynamic_id));
		}

		@Override
		protected String doInBackground(String... params) {
			// Posts to "dis_upvote"; besides the shared codes, 202 and 300 map to their own
			// messages.
			String requery = httpUtil.queryStringForPost("dis_upvote", paramsList);
			if (requery.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);

					if (jobj.getInt("state") == 0) {
						code = jobj.getInt("code");
						errorString = "err";
						if (jobj.getInt("code") == 201) {
							errorString = getString(R.string.err_201);
						}
						if (jobj.getInt("code") == 202) {
							errorString = getString(R.string.err_202);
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
						if (jobj.getInt("code") == 300) {
							errorString = getString(R.string.err_300);
						}

					}
				} catch (Exception e) {

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iUpvoteTask = null;

			// Unlike the other tasks there is no try block here, and the dialog is closed with
			// cancel() only if it is still showing.
			if (pd.isShowing()) {
				pd.cancel();
			}
			if (errorString == null) {
				// On success the details are reloaded so the count, icon and upvoter avatars come
				// from the server; if a details load is already running, getDes does nothing.
				getDes();
				isPreferences.updateSp("foundDes_resh", true);
			} else {
				comFunction.toastMsg(errorString, foundDesActivity.this, code);

				errorString = null;
			}
		}
	}
}

/*
 * Shows and edits one group chat, the group whose id arrives in the "g_id" intent extra. On create
 * it asks the IM client whether the chat is pinned and muted, then GetDesTask loads the group
 * details and members into a grid. That grid also holds an "add" tile and, for admins, a "del"
 * tile. The name, my-nickname, notice, report and quit actions each open a dialog and then run an
 * AsyncTask that posts to a server action; on success they update AppContext, the IM client's
 * caches or shared-preference flags. A new logo goes through LogoDialog and UploadUtil, whose
 * callback reaches mhandler. A new background goes only to AppContext and a preference flag.
 * is_groupadmin, filled by GetDesTask, opens the admin-only rows, and each task field is null only
 * while that task is idle.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.main.Function;
import com.ralbevia.main.LogoDialog;
import com.ralbevia.main.LogoDialog.OnBackClickListener;
import com.ralbevia.main.PicSelectActivity;
import com.calvobex.function.AppContext;
import com.calvobex.function.comFunction;
import com.calvobex.net.UploadUtil;
import com.calvobex.net.UploadUtil.OnUploadProcessListener;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.GMListAdapter;
import com.calvobex.wgt.MyGridView;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ErrorCode;
import io.rong.imlib.RongIMClient.ResultCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationNotificationStatus;
import io.rong.imlib.model.Conversation.ConversationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class groupDesActivity extends Activity implements OnClickListener,
		OnUploadProcessListener {

	/**
	 * The same tag is passed with the application to GMListAdapter and to every Function.setZFMap
	 * call in this screen.
	 */
	private String TAG = "groupDes";

	/**
	 * Read once in onCreate and used as the group key in every server request, IM client call and
	 * AppContext lookup here.
	 */
	private String g_id = "";
	/**
	 * Compared only with "1". Any other value, including an empty string left after the server's
	 * "null" is stripped, closes the admin rows. It stays "0" until the first successful load.
	 */
	private String is_groupadmin = "0"; // 1是0否

	private TextView tv_title, tv_back, tv_mcnt;
	private TextView tv_exist;
	private ImageView iv_group_top, iv_group_darao, iv_group_logo;
	// 群聊天置顶
	private LinearLayout ll_group_top, ll_group_darao, ll_group_jubao,
			ll_group_logo, ll_group_name, ll_group_notice, ll_group_myname,
			ll_group_background;
	private TextView tv_group_name, tv_group_notice, tv_group_myname;

	private MyGridView gv_mlist;
	private GMListAdapter iGMListAdapter;
	/**
	 * Backs the member grid and is replaced whole in GetDesTask.onPostExecute. Each row has the
	 * keys gm_id, gm_logo, gm_name and gm_type. Rows whose gm_id is empty are action tiles, not
	 * members.
	 */
	private List<HashMap<String, Object>> mlst;

	/**
	 * Non-null only while a load runs. getData starts no second load while it is set, and
	 * onPostExecute resets it.
	 */
	private GetDesTask iGetDesTask;
	private String group_name = "";
	private String group_myname = "";
	private String group_notice = "";
	/**
	 * Kept as text because it is put in place of "%sd" in the count label and in the member-list
	 * title; it reads "0" until a load succeeds.
	 */
	private String group_cnt = "0";
	/**
	 * Filled from the group info reply or from the upload reply. An empty value means the logo
	 * view is left as it is.
	 */
	private String group_logo = "";
	
	/**
	 * Each task field also acts as a busy flag: a dialog's confirm button starts its task only
	 * while the field is null, and the task's onPostExecute sets it back to null.
	 */
	private GroupNameTask iGroupNameTask;
	private GroupMyNameTask iGroupMyNameTask;
	private GroupNoticeTask iGroupNoticeTask;
	
	/**
	 * Started only from the success callback of exitGroup, after the IM client has removed the
	 * local conversation.
	 */
	private DelGroupTask iDelGroupTask;
	
	private GroupJuBaoTask iGroupJuBaoTask;
	/**
	 * Trimmed report text. It is set in the report dialog before GroupJuBaoTask starts, because
	 * the task reads it in onPreExecute.
	 */
	private String gjubao_content = "";

	/**
	 * Decides which way the pin row toggles. Only the conversation query in initGroupIsTopView and
	 * a successful setConversationToTop change it.
	 */
	private boolean gIsTop = false;
	/**
	 * Starts false and changes only in the IM client's success callbacks, so a failed call leaves
	 * both this flag and the icon as they were.
	 */
	private boolean gDoNotDisturb = false;

	// 头像

	private ProgressDialog iPDialog;
	private String IMAGE_FILE_NAME = "";

	/**
	 * Created on the first logo tap and reused afterwards. It also gets every activity result
	 * forwarded from onActivityResult.
	 */
	private LogoDialog mLogoDialog;
	
	/**
	 * Shown only after a group info load succeeds, so a failed load keeps the details hidden.
	 */
	private LinearLayout ll_content;
	
	/**
	 * Holds the mid, mtoken and uname values sent with requests, plus the flags this screen reads
	 * or writes: group_des_resh, gname_change, gBackground_change and conversaiton_finish.
	 */
	private SharePreferences isPreferences;
	
	/**
	 * Path of the last logo picked in LogoDialog. mhandler draws it after an upload the server
	 * accepts.
	 */
	private String mapSavePath;
	
	private ImageView iv_group_background;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.groupdes);

		isPreferences = new SharePreferences(this);
		// This starting value is replaced once the IM client answers in initGroupIsTopView.
		gIsTop = isPreferences.getSp().getBoolean("group_is_top", false);

		// A single progress dialog shared by all logo uploads. toUploadFile shows it and
		// onUploadDone dismisses it.
		iPDialog = new ProgressDialog(this);
		iPDialog.setIndeterminate(true);
		iPDialog.setMessage(getString(R.string.tv_map_uploading));
		iPDialog.setCancelable(true);

		ll_content = (LinearLayout) findViewById(R.id.ll_content);

		// The starting intent must carry extras; getExtras() returns null when it has none, and
		// the chained call would then throw.
		g_id = getIntent().getExtras().getString("g_id");

		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_group_des));
		tv_group_name = (TextView) findViewById(R.id.tv_group_name);

		tv_group_notice = (TextView) findViewById(R.id.tv_group_notice);
		tv_mcnt = (TextView) findViewById(R.id.tv_mcnt);
		tv_mcnt.setOnClickListener(this);
		iv_group_top = (ImageView) findViewById(R.id.iv_group_top);
		iv_group_darao = (ImageView) findViewById(R.id.iv_group_darao);
		iv_group_logo = (ImageView) findViewById(R.id.iv_group_logo);
		tv_group_myname = (TextView) findViewById(R.id.tv_group_myname);

		tv_exist = (TextView) findViewById(R.id.tv_exist);
		tv_exist.setOnClickListener(this);

		ll_group_top = (LinearLayout) findViewById(R.id.ll_group_top);
		ll_group_top.setOnClickListener(this);
		ll_group_darao = (LinearLayout) findViewById(R.id.ll_group_darao);
		ll_group_darao.setOnClickListener(this);
		ll_group_notice = (LinearLayout) findViewById(R.id.ll_group_notice);
		ll_group_notice.setOnClickListener(this);
		ll_group_myname = (LinearLayout) findViewById(R.id.ll_group_myname);
		ll_group_myname.setOnClickListener(this);
		ll_group_name = (LinearLayout) findViewById(R.id.ll_group_name);
		ll_group_name.setOnClickListener(this);

		ll_group_logo = (LinearLayout) findViewById(R.id.ll_group_logo);
		ll_group_logo.setOnClickListener(this);
		
		ll_group_background = (LinearLayout) findViewById(R.id.ll_group_background);
		ll_group_background.setOnClickListener(this);
		iv_group_background = (ImageView) findViewById(R.id.iv_group_background);
		
		ll_group_jubao = (LinearLayout) findViewById(R.id.ll_group_jubao);
		ll_group_jubao.setOnClickListener(this);
		// Admin status is checked when the press happens, so it depends on a group load having
		// finished by then.
		ll_group_background.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Only an admin gets the delete-background dialog. The long press is consumed, so
				// the normal click (the admin's picture picker) does not follow.
				if(is_groupadmin.equals("1")){
					delbgAlertShow();	
				} 
				return true;
			}
		});
		// Called after the top and mute icons are looked up, because its callbacks set their
		// drawables.
		initGroupIsTopView();
		gv_mlist = (MyGridView) findViewById(R.id.gv_mlist);
		// for click no color, 列表点击无颜色
		gv_mlist.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv_mlist.setHaveScrollbar(false);
		mlst = new ArrayList<HashMap<String, Object>>();
		// The adapter binds each row's gm_logo and gm_name to tv_logo and tv_name in gmlist_item.
		iGMListAdapter = new GMListAdapter(this,
				(GITMApplication) getApplication(), TAG, mlst,
				R.layout.gmlist_item, new String[] { "gm_logo", "gm_name" },
				new int[] { R.id.tv_logo, R.id.tv_name });
		gv_mlist.setAdapter(iGMListAdapter);
		// Tile positions follow the order of the rows. For an admin in a 3-member group, positions
		// 0 to 2 are members, 3 is "add" and 4 is "del".
		gv_mlist.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// An empty gm_id marks an action tile, and gm_name then tells "add" from
						// "del". An empty-id row with any other name does nothing.
						if (mlst.get(arg2).get("gm_id").toString().equals("")) {
							if (mlst.get(arg2).get("gm_name").toString()
									.equals("add")) {
								startActivity(new Intent(groupDesActivity.this,
										startGroupChatActivity.class).putExtra(
										"g_id", g_id));
							}

							if (mlst.get(arg2).get("gm_name").toString()
									.equals("del")) {
								// Opens the same member list as the count label, with is_del set
								// to "1".
								startActivity(new Intent(groupDesActivity.this,
										groupMListActivity.class).putExtra(
										"g_id", g_id).putExtra(
										"g_title",
										getString(R.string.tv_group_mcnt2)
												.replace("%sd", group_cnt))
										.putExtra("is_del", "1"));
							}
						} else {
							// The user's own tile, matched against the stored mid, opens the
							// personal page. Any other member opens the friend page with that
							// member's id and type.
							if (mlst.get(arg2).get("gm_id").toString()
									.equals(isPreferences.getSp().getString("mid", ""))) {
								startActivity(new Intent(groupDesActivity.this,
										personalDesActivity.class));
							} else {
								startActivity(new Intent(groupDesActivity.this,
										friendDesActivity.class)
										.putExtra(
												"m_id",
												mlst.get(arg2).get("gm_id")
														.toString())
										.putExtra(
												"m_type",
												mlst.get(arg2).get("gm_type")
														.toString()));
							}
						}

					}

				});
		
		// A background saved earlier in AppContext is drawn at once; null means none was saved. rd
		// is 50 dp in pixels, for example 100 at density 2.0.
		String background = AppContext.getInstance().getGroupBackground(g_id);
		if(background != null){
			int rd = (int) (50 * getResources().getDisplayMetrics().density);
			Function.setZFMap(
			(GITMApplication) getApplication(), TAG,
					iv_group_background, background, rd);
		}
		// Runs last so that the adapter and every view exist before the task's onPostExecute uses
		// them.
		getData();
	}
	
	/**
	 * The dialog is the screen width minus 50 dp. For example, 1080 px at density 3.0 gives 1080 -
	 * 150 = 930 px.
	 */
	private void delbgAlertShow(){
		View mView = LayoutInflater.from(groupDesActivity.this).inflate(
				R.layout.delbg_dialog, null);

		int dWidth = getResources().getDisplayMetrics().widthPixels
				- (int) (50 * getResources().getDisplayMetrics().density);
		final Dialog mDialog = new Dialog(groupDesActivity.this,
				R.style.iDialog2);
		mDialog.setContentView(mView, new ViewGroup.LayoutParams(
				dWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tv_del_bg = (TextView) mView.findViewById(R.id.tv_del_bg);
		tv_del_bg.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mDialog.dismiss();
				// Removing the background stores null in AppContext, raises gBackground_change for
				// other screens to read and clears the view. No server call is made.
				AppContext.getInstance().updateGroupBackground(g_id, null);
				isPreferences.updateSp("gBackground_change", true);
				iv_group_background.setImageDrawable(null);
				
			}
		});
		mDialog.show();
	}

	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume in onResume so the analytics agent can track the time
		// spent on this page.
		MobclickAgent.onPause(this);
	}

	// 初始化群聊 是否置顶和勿扰
	private void initGroupIsTopView() {
		// Sends two separate async queries whose answers may come back in either order. Their
		// onError bodies are empty, so a failure leaves the pin flag from preferences, the mute
		// flag false and the icons from the layout.
		RongIM.getInstance().getRongIMClient()
				.getConversation(ConversationType.GROUP, g_id,
						new ResultCallback<Conversation>() {

							@Override
							public void onError(ErrorCode arg0) {
							}

							@Override
							public void onSuccess(Conversation arg0) {
								try {
									// A null conversation throws here, before the assignment, so
									// the exception is only logged and gIsTop keeps its earlier
									// value.
									gIsTop = arg0.isTop();
									if (gIsTop) {
										iv_group_top.setImageDrawable(getResources()
														.getDrawable(
																R.drawable.icon_on));
									} else {
										iv_group_top.setImageDrawable(getResources()
														.getDrawable(
																R.drawable.icon_off));
									}
								} catch (Exception e) {
									Log.i("", "tag sss==sss==0100="
											+ e.getMessage());
								}
							}
						});

		RongIM.getInstance()
				.getRongIMClient()
				.getConversationNotificationStatus(
						ConversationType.GROUP,
						g_id,
						new RongIMClient.ResultCallback<ConversationNotificationStatus>() {

							@Override
							public void onError(
									RongIMClient.ErrorCode errorCode) {

							}

							@Override
							public void onSuccess(
									ConversationNotificationStatus notificationStatus) {
								try {
									// Every status other than DO_NOT_DISTURB counts as notifying
									// and shows the off icon.
									if (notificationStatus == ConversationNotificationStatus.DO_NOT_DISTURB) {
										gDoNotDisturb = true;
										iv_group_darao.setImageDrawable(getResources()
														.getDrawable(
																R.drawable.icon_on));
									} else {
										gDoNotDisturb = false;

										iv_group_darao.setImageDrawable(getResources()
														.getDrawable(
																R.drawable.icon_off));
									}
								} catch (Exception e) {
									Log.i("", "tag sss==sss==0110="
											+ e.getMessage());
								}
							}

						});
	}

	@Override
	protected void onResume() {

		// A reload is asked for through the "group_des_resh" flag, and the flag is cleared before
		// the load starts.
		if (isPreferences.getSp().getBoolean("group_des_resh", false)) {
			isPreferences.updateSp("group_des_resh", false);
			getData();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Without a network it only shows a toast. While a load is running it does nothing, so
	 * repeated calls never stack loads.
	 */
	public void getData() {
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink), this, 0);
		} else if (iGetDesTask == null) {
			iGetDesTask = new GetDesTask();
			iGetDesTask.execute();
		}

	}

	/**
	 * An admin-only row that a non-admin taps falls through with no message.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ll_group_top:
			// Asks for the opposite of the current flag. The flag changes only on success, so a
			// second tap before the answer asks for the same state again.
			if (gIsTop) {
				setConversationToTop(false);
			} else {
				setConversationToTop(true);
			}
			break;
		case R.id.ll_group_darao:
			if (gDoNotDisturb) {
				setConversationNotificationStatus(ConversationNotificationStatus.NOTIFY);
			} else {
				setConversationNotificationStatus(ConversationNotificationStatus.DO_NOT_DISTURB);
			}
			break;
		case R.id.ll_group_background:
			if(is_groupadmin.equals("1")){
				// Asks the picker for at most one image. The request code must equal the one
				// checked in onActivityResult.
				startActivityForResult(new Intent(groupDesActivity.this, PicSelectActivity.class).putExtra("pic_sel_limit", 1), 
						49424);
			}
			break;
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_mcnt:
			// The title is tv_group_mcnt2 with "%sd" replaced by group_cnt; for a 12-member group
			// "%sd" becomes "12".
			startActivity(new Intent(groupDesActivity.this,
					groupMListActivity.class).putExtra("g_id", g_id).putExtra(
					"g_title",
					getString(R.string.tv_group_mcnt2).replace("%sd",
							group_cnt)));
			break;
		case R.id.ll_group_name:
			if(is_groupadmin.equals("1")){
				editNameDialog();
				
			}
			break;
		case R.id.ll_group_logo:
			if(is_groupadmin.equals("1")){
				logoDialogShow();
			}
			break;
		case R.id.ll_group_notice:
			if(is_groupadmin.equals("1")){
				editGroupNoticeDialog();	
			}
			break;
		case R.id.ll_group_myname:
			// Unlike the admin rows, any member can change their own nickname, report the group or
			// quit it.
			editMyNameDialog();
			break;
		case R.id.ll_group_jubao:
			jubaoDialog();
			break;
		case R.id.tv_exist:
			deleteGroupDialog();
			break;
		}
	}
	
	/**
	 * In the LogoDialog callback the picked image is scaled to a 70 dp bound. When that gives a
	 * bitmap, it is written back over the same path; when it gives null, the file is uploaded
	 * unchanged.
	 */
	@SuppressWarnings("deprecation")
	private void logoDialogShow() {

		// The dialog and its callback are built once, so later taps reuse the same instance.
		if (mLogoDialog == null) {
			mLogoDialog = new LogoDialog(this,
					getString(R.string.tv_p_logo_tab),
					new OnBackClickListener() {
						public void onBack(String path) {
							mapSavePath = path;
							int rd = (int) (70 * getResources()
									.getDisplayMetrics().density);
							Bitmap iBitmap = Function.getZFBitmapByPath(path,
									rd);
							if (iBitmap != null) {
								Function.saveBitmap(iBitmap, path);
							}
							toUploadFile(path);
						}
					});
		}
		mLogoDialog.show();
	}
	
	/**
	 * Reuses the notice_dialog layout. A text that trims to empty, such as "   ", shows a toast
	 * and keeps the dialog open.
	 */
	private void jubaoDialog() {
		View mView = LayoutInflater.from(groupDesActivity.this).inflate(
				R.layout.notice_dialog, null);
		TextView tv_title = (TextView) mView.findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_group_jubao_title));
		TextView tv_message = (TextView) mView.findViewById(R.id.tv_message);
		tv_message.setText(getString(R.string.tv_group_jubao_tab));

		int dWidth = getResources().getDisplayMetrics().widthPixels
				- (int) (50 * getResources().getDisplayMetrics().density);
		final Dialog mDialog = new Dialog(groupDesActivity.this,
				R.style.iDialog2);
		mDialog.setContentView(mView, new ViewGroup.LayoutParams(
				dWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes);
		tv_yes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gjubao_content = ((EditText) mView.findViewById(R.id.et_content))
						.getText().toString().trim();
				if (gjubao_content.equals("")) {
					comFunction.toastMsg(
							getString(R.string.err_group_jubao_none),
							groupDesActivity.this, 0);
				} else {
					mDialog.dismiss();
					// The dialog is already closed here, so with no network the typed report is
					// dropped and must be entered again.
					if (!comFunction.isWiFi_3G(groupDesActivity.this)) {
						comFunction.toastMsg(
								getString(R.string.err_not_netlink),
								groupDesActivity.this, 0);
					} else {
						if (iGroupJuBaoTask == null) {
							iGroupJuBaoTask = new GroupJuBaoTask();
							iGroupJuBaoTask.execute();
						}
					}
				}
			}
		});
		mDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded before the request-code check, so the logo dialog sees every result this
		// activity receives.
		if (mLogoDialog != null) {
			mLogoDialog.onActivityResult(requestCode, resultCode, data);
		}
		
		// Only the picker's own request code with RESULT_OK goes on. An empty "maplist" changes
		// nothing, and only the first entry is used.
		if(requestCode == 49424 && resultCode == RESULT_OK){
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> rtmaplst = 
			(List<HashMap<String, Object>>) data.getSerializableExtra("maplist");
			int mapsize = rtmaplst.size();
			if(mapsize != 0){
				String fpath = rtmaplst.get(0).get("map_path").toString();
				int rd = (int) (50 * getResources()
						.getDisplayMetrics().density);
				Function.setZFMap(
				(GITMApplication) getApplication(), TAG,
						iv_group_background, fpath, rd);
				// The new background is stored in AppContext and flagged through
				// gBackground_change; no upload of it happens here.
				AppContext.getInstance().updateGroupBackground(g_id, fpath);
				isPreferences.updateSp("gBackground_change", true);
				}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Registers this activity on the shared UploadUtil instance on every call and then uploads the
	 * file under the "mlogo" field. The stored mid, mtoken and the group id go with it as form
	 * parameters. The parameter hides the field of the same name.
	 */
	private void toUploadFile(String mapSavePath) {
		// The check keeps a second upload from showing the same dialog twice.
		if (!iPDialog.isShowing()) {
			iPDialog.show();
		}
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this); // 设置监听器监听上传状态

		Map<String, String> params = new HashMap<String, String>();
		params.put("file_param", "mlogo");
		params.put("app_mid", isPreferences.getSp().getString("mid", ""));
		params.put("mtoken", isPreferences.getSp().getString("mtoken", ""));
		params.put("group_id", g_id);
		uploadUtil.uploadFile(mapSavePath, "mlogo",
				comFunction.upmygrouplogourl, params);
	}
	/**
	 * Upload results arrive on a worker thread through onUploadDone and are handed to this
	 * main-thread handler. A what value of UPLOAD_SUCCESS means the transfer finished, and the
	 * JSON "state" then tells whether the server accepted it. Parse errors are dropped silently.
	 */
	private Handler mhandler = new Handler() {
		// A what of UPLOAD_SUCCESS with state 1 draws the local file, saves the server's logo
		// value and refreshes the IM group cache.
		public void handleMessage(Message msg) {
			try {
				if (msg.what == UploadUtil.UPLOAD_SUCCESS) { // 成功
					JSONObject jobj = new JSONObject(msg.obj.toString());
					if (jobj.getInt("state") == 1) {
						comFunction.toastMsg(
								getString(R.string.tv_map_upload_success),
								groupDesActivity.this, 0);
						float td = getResources().getDisplayMetrics().density;
						int rd = (int) (50 * td);
						Function.setZFMap(
								(GITMApplication) getApplication(),
								TAG,
								iv_group_logo, mapSavePath, rd);

				        // "data" holds a JSON string that is parsed a second time. AppContext is
				        // updated before the IM refresh because the refresh reads the group entry
				        // back from AppContext.
				        JSONObject dataObj = new JSONObject(jobj.getString("data"));
				        group_logo = dataObj.getString("group_logo").replace("null", "");
				        AppContext.getInstance().updateGroupportrait(g_id, group_logo);
				        RongIM.getInstance().refreshGroupInfoCache(
								AppContext.getInstance().getGroupInfoById(g_id));
					} else {
						// Any state other than 1 shows the server's own "msg" text.
						comFunction.toastMsg(jobj.getString("msg"),
								groupDesActivity.this, 0);
					}
				} else {
					// Any what other than UPLOAD_SUCCESS shows the generic failure text, and the
					// reply body is not read.
					comFunction.toastMsg(getString(R.string.tv_map_upload_failure), groupDesActivity.this, 0);
				}
			} catch (JSONException e) {
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Copies the code into what and the reply text into obj, the two fields mhandler reads.
	 */
	@Override
	public void onUploadDone(int responseCode, String message) {
		try {
			iPDialog.dismiss();
			Message msg = new Message();
			msg.what = responseCode;
			msg.obj = message;
			mhandler.sendMessage(msg);
		} catch (Exception e) {
		}
	}

	/**
	 * Progress callbacks are not used; the indeterminate dialog stays until onUploadDone.
	 */
	public void onUploadProcess(int uploadSize) {
	}

	public void initUpload(int fileSize) {
	}
	
	/**
	 * The field is filled with the current name. On confirm the text is sent only if no rename is
	 * running; otherwise the dialog still closes and the text is dropped. No empty-name check is
	 * made here.
	 */
	private void editNameDialog() {
		View mView = LayoutInflater.from(groupDesActivity.this).inflate(
				R.layout.notice_dialog, null);
		EditText et_content = (EditText) mView.findViewById(R.id.et_content);
		et_content.setText(tv_group_name.getText().toString());
		TextView tv_title = (TextView) mView.findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_group_name_title));
		TextView tv_message = (TextView) mView.findViewById(R.id.tv_message);
		tv_message.setText(getString(R.string.tv_group_name_tab));

		int dWidth = getResources().getDisplayMetrics().widthPixels
				- (int) (50 * getResources().getDisplayMetrics().density);
		final Dialog mDialog = new Dialog(groupDesActivity.this,
				R.style.iDialog2);
		mDialog.setContentView(mView, new ViewGroup.LayoutParams(
				dWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes);
		tv_yes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog closes before the network check, so an offline confirm loses the
				// typed name.
				mDialog.dismiss();
				if (!comFunction.isWiFi_3G(groupDesActivity.this)) {
					comFunction.toastMsg(
							getString(R.string.err_not_netlink),
							groupDesActivity.this, 0);
				} else {
					if (iGroupNameTask == null) {
						// group_name must be set before execute because GroupNameTask.onPreExecute
						// builds the request from it.
						group_name = ((EditText) mView
								.findViewById(R.id.et_content)).getText()
								.toString();
						iGroupNameTask = new GroupNameTask();
						iGroupNameTask.execute();
					}
				}
			}
		});
		mDialog.show();
	}
	
	
	/**
	 * Follows the same pattern as the name dialog, but any member may use it and the value goes
	 * into group_myname.
	 */
	private void editMyNameDialog() {
		View mView = LayoutInflater.from(groupDesActivity.this).inflate(
				R.layout.notice_dialog, null);
		EditText et_content = (EditText) mView.findViewById(R.id.et_content);
		et_content.setText(tv_group_myname.getText().toString());
		TextView tv_title = (TextView) mView.findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_group_myname_title));
		TextView tv_message = (TextView) mView.findViewById(R.id.tv_message);
		tv_message.setText(getString(R.string.tv_group_myname_tab));

		int dWidth = getResources().getDisplayMetrics().widthPixels
				- (int) (50 * getResources().getDisplayMetrics().density);
		final Dialog mDialog = new Dialog(groupDesActivity.this,
				R.style.iDialog2);
		mDialog.setContentView(mView, new ViewGroup.LayoutParams(
				dWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes);
		tv_yes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
				if (!comFunction.isWiFi_3G(groupDesActivity.this)) {
					comFunction.toastMsg(
							getString(R.string.err_not_netlink),
							groupDesActivity.this, 0);
				} else {
					if (iGroupMyNameTask == null) {
						group_myname = ((EditText) mView
								.findViewById(R.id.et_content)).getText()
								.toString();
						iGroupMyNameTask = new GroupMyNameTask();
						iGroupMyNameTask.execute();
					}
				}
			}
		});
		mDialog.show();
	}
	
	
	/**
	 * Only the text field is filled here; the title and message text come from the layout as they
	 * are.
	 */
	private void editGroupNoticeDialog() {
		View mView = LayoutInflater.from(groupDesActivity.this).inflate(
				R.layout.notice_dialog, null);
		EditText et_content = (EditText) mView.findViewById(R.id.et_content);
		et_content.setText(tv_group_notice.getText().toString());

		int dWidth = getResources().getDisplayMetrics().widthPixels
				- (int) (50 * getResources().getDisplayMetrics().density);
		final Dialog mDialog = new Dialog(groupDesActivity.this,
				R.style.iDialog2);
		mDialog.setContentView(mView, new ViewGroup.LayoutParams(
				dWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes);
		tv_yes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
				if (!comFunction.isWiFi_3G(groupDesActivity.this)) {
					comFunction.toastMsg(
							getString(R.string.err_not_netlink),
							groupDesActivity.this, 0);
				} else {
					if (iGroupNoticeTask == null) {
						group_notice = ((EditText) mView
								.findViewById(R.id.et_content)).getText()
								.toString();
						iGroupNoticeTask = new GroupNoticeTask();
						iGroupNoticeTask.execute();
					}
				}
			}
		});
		mDialog.show();
	}
	
	/**
	 * Confirming needs a network and then hands off to exitGroup; cancelling only closes the
	 * dialog.
	 */
	private void deleteGroupDialog() {//删除群聊前选择
		View mView = LayoutInflater.from(groupDesActivity.this).inflate(
				R.layout.delete_dialog, null);

		TextView tv_title = (TextView) mView.findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_del_myq_tab));

		TextView tv_message = (TextView) mView.findViewById(R.id.tv_message);
		tv_message.setText(getString(R.string.tv_del_group__tab));

		int dWidth = getResources().getDisplayMetrics().widthPixels
				- (int) (50 * getResources().getDisplayMetrics().density);
		final Dialog mDialog = new Dialog(groupDesActivity.this,
				R.style.iDialog2);
		mDialog.setContentView(mView, new ViewGroup.LayoutParams(
				dWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes);
		tv_yes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
				if (!comFunction.isWiFi_3G(groupDesActivity.this)) {
					comFunction.toastMsg(
							getString(R.string.err_not_netlink),
							groupDesActivity.this, 0);
				} else {
					exitGroup();
				}

			}
		});
		mDialog.show();
	}
	
	/**
	 * Removes the local IM conversation first and calls the server only after that succeeds. A
	 * failed removal never reaches the server, while a later server failure leaves the
	 * conversation already removed.
	 */
	private void exitGroup() {
		RongIM.getInstance()
				.getRongIMClient()
				.removeConversation(
						ConversationType.GROUP,
						g_id,
						new ResultCallback<Boolean>() {

							@Override
							public void onError(ErrorCode arg0) {
								comFunction.toastMsg(
										getString(R.string.tv_del_group_fail),
										groupDesActivity.this, 0);
							}

							@Override
							public void onSuccess(Boolean arg0) {
								// The guard keeps a repeated success callback from starting a
								// second quit request.
								if (iDelGroupTask == null) {
									iDelGroupTask = new DelGroupTask();
									iDelGroupTask.execute();
								}
							}
						});
	}
	
	// 勿扰
	private void setConversationNotificationStatus(
			ConversationNotificationStatus notificationStatus) {
		// The icon and flag follow the status the IM client returns, not the one that was asked
		// for.
		RongIM.getInstance()
				.getRongIMClient()
				.setConversationNotificationStatus(
						ConversationType.GROUP,
						g_id,
						notificationStatus,
						new ResultCallback<ConversationNotificationStatus>() {
							@Override
							public void onError(ErrorCode arg0) {
								comFunction.toastMsg(
										getString(R.string.tv_group_darao_fail),
										groupDesActivity.this, 0);
							}

							@Override
							public void onSuccess(
									ConversationNotificationStatus arg0) {
								if (arg0 == ConversationNotificationStatus.DO_NOT_DISTURB) {
									gDoNotDisturb = true;
									iv_group_darao.setImageDrawable(getResources()
											.getDrawable(R.drawable.icon_on));
								} else {
									gDoNotDisturb = false;

									iv_group_darao.setImageDrawable(getResources()
											.getDrawable(R.drawable.icon_off));
								}
							}
						});
	}

	// 置顶
	private void setConversationToTop(final boolean isTop) {
		// isTop is final so the success callback can apply it after the call returns.
		RongIM.getInstance()
				.getRongIMClient()
				.setConversationToTop(
						ConversationType.GROUP,
						g_id,
						isTop,
						new ResultCallback<Boolean>() {

							@Override
							public void onError(ErrorCode arg0) {
								comFunction.toastMsg(
										getString(R.string.tv_group_top_fail),
										groupDesActivity.this, 0);
							}

							@Override
							public void onSuccess(Boolean arg0) {
								// The client's Boolean only reports success; the icon follows the
								// state that was asked for.
								gIsTop = isTop;
								if (gIsTop) {
									iv_group_top.setImageDrawable(getResources()
											.getDrawable(R.drawable.icon_on));
								} else {
									iv_group_top.setImageDrawable(getResources()
											.getDrawable(R.drawable.icon_off));
								}
							}
						});
	}

	/**
	 * Loads the group's details and member list from "get_groupinfo". The task fills the group_*
	 * fields and its own rows on the background thread, and onPostExecute puts the rows in mlst
	 * and pushes them to the views. A "601" reply, or state 0 with a code, sets errorString. Known
	 * codes map to text, and any other code leaves the plain "err". A reply that fails to parse
	 * shows the busy message.
	 */
	private class GetDesTask extends AsyncTask<String, Void, String> {
		/**
		 * First holds the whole reply, then is replaced by the parsed "data" object.
		 */
		JSONObject jobj = null;
		JSONArray jArray = null;
		/**
		 * Passed to toastMsg with the error text. It stays 0 unless a state-0 reply supplied a
		 * code.
		 */
		int errcode = 0;
		String errorString;
		List<NameValuePair> paramsList;
		/**
		 * Each task instance builds its own progress dialog, shown in onPreExecute and dismissed
		 * in onPostExecute.
		 */
		final ProgressDialog pd = new ProgressDialog(groupDesActivity.this);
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
			paramsList.add(new BasicNameValuePair("group_id", g_id));

		}

		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost(
					"get_groupinfo", paramsList);
			Log.i("", "tag re====" + requery);
			// The raw reply is compared with "601" before any JSON parsing.
			if (requery.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);
					// Only state 0 counts as failure; any other state is taken as success.
					if (jobj.getInt("state") == 0) {
						errcode = jobj.getInt("code");
						errorString = "err";

						// The checks are separate ifs that read the code again each time. Code 130
						// ends with the err_130 text, while code 999 keeps "err".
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
						jobj = new JSONObject(jobj.getString("data"));

						// Every occurrence of the text "null" is removed, so a JSON null, which
						// getString returns as "null", becomes an empty string.
						group_name = jobj.getString("group_name").toString()
								.replace("null", "");
						group_notice = jobj.getString("group_notice").toString()
								.replace("null", "");
						group_cnt = jobj.getString("group_number").toString()
								.replace("null", "");
						group_logo = jobj.getString("group_logo").toString()
								.replace("null", "");
						group_myname = jobj.getString("mgroup_nickname")
								.toString().replace("null", "");
						// Written on the worker thread and read later by the click handlers on the
						// main thread.
						is_groupadmin = jobj.getString("is_admin")
								.toString().replace("null", "");
						jArray = jobj.getJSONArray("group_members");
						int len = jArray.length();
						// The members are gathered here; onPostExecute puts them in mlst.
						HashMap<String, Object> map;
						for (int i = 0; i < len; i++) {
							map = new HashMap<String, Object>();
							map.put("gm_id", jArray.getJSONObject(i)
									.getString("m_id").toString());
							map.put("gm_logo", jArray.getJSONObject(i)
									.getString("m_logo").toString());
							map.put("gm_name", jArray.getJSONObject(i)
									.getString("m_nickname").toString());
							map.put("gm_type", jArray.getJSONObject(i)
									.getString("m_type").toString());
							rows.add(map);
						}

						// The "add" tile is always appended after the members. An admin of a
						// 2-member group gets 4 rows: 2 members, "add" and "del".
						map = new HashMap<String, Object>();
						map.put("gm_id", "");
						map.put("gm_logo", "");
						map.put("gm_name", "add");
						map.put("gm_type", "");
						rows.add(map);

						if (is_groupadmin.equals("1")) {
							map = new HashMap<String, Object>();
							map.put("gm_id", "");
							map.put("gm_logo", "");
							map.put("gm_name", "del");
							map.put("gm_type", "");
							rows.add(map);
						}

					}
				} catch (Exception e) {
					// Any exception, such as a missing key, sets the busy text. Rows collected so
					// far are never shown, but group fields assigned before the failure keep their
					// new values.
					errorString = getString(R.string.err_300);
					Log.i("", "tag re====" + e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so a later getData can start even if the code below throws.
			iGetDesTask = null;
			try {
				pd.dismiss();
				if (errorString == null) {
					// The list is refilled in place on the main thread, so the adapter keeps the
					// same list object.
					mlst.clear();
					mlst.addAll(rows);
					iGMListAdapter.notifyDataSetChanged();
					tv_group_name.setText(group_name);
					tv_group_notice.setText(group_notice);
					tv_mcnt.setText(getString(R.string.tv_group_mcnt).replace(
							"%sd", group_cnt));
					tv_group_myname.setText(group_myname);
					
					// An empty logo leaves whatever image the view already shows.
					if(!group_logo.equals("")){
						int rd = (int) (50 * getResources()
								.getDisplayMetrics().density);
						Function.setZFMap(
						(GITMApplication) getApplication(), TAG,
								iv_group_logo, group_logo, rd);			
					}
					
					ll_content.setVisibility(View.VISIBLE);
				} else {
					comFunction
							.toastMsg(errorString, groupDesActivity.this, errcode);
					// Reset so a reused task object would not carry a stale error.
					errorString = null;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Posts the new name to "edit_groupname". On success it applies locally the name that was sent
	 * and does not read the reply body.
	 */
	private class GroupNameTask extends AsyncTask<String, Void, String> {
		JSONObject jobj = null;
		int errcode = 0;
		String errorString;
		List<NameValuePair> paramsList;
		final ProgressDialog pd = new ProgressDialog(groupDesActivity.this);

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
			paramsList.add(new BasicNameValuePair("group_id", g_id));
			// group_name is read here, on the main thread, after the dialog has set it.
			paramsList.add(new BasicNameValuePair("group_name", group_name));

		}

		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost(
					"edit_groupname", paramsList);
			Log.i("", "tag sss===" + requery);
			if (requery.equals("601")) {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(requery);
					// Uses the same code-to-text checks as the group load.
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
					errorString = getString(R.string.err_300);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iGroupNameTask = null;
			try {
				pd.dismiss();
				if (errorString == null) {
					// AppContext is updated before the IM refresh because the refresh reads the
					// group entry back from it. gname_change is raised for other screens.
					AppContext.getInstance().updateGroupname(g_id, group_name);
					RongIM.getInstance().refreshGroupInfoCache(
							AppContext.getInstance().getGroupInfoById(g_id));
					isPreferences.updateSp("gname_change", true);
					tv_group_name.setText(group_name);
					comFunction.toastMsg(
							getString(R.string.tv_group_name_suss),
							groupDesActivity.this, 0);
				} else {
					comFunction
							.toastMsg(errorString, groupDesActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Posts to "quit_group" after the local conversation is gone. It adds code 202, mapped to
	 * err_g_202, to the usual code checks.
	 */
	private class DelGroupTask extends AsyncTask<String, Void, String> {
		JSONObject jobj = null;
		int errcode = 0;
		String errorString;
		List<NameValuePair> paramsList;
		final ProgressDialog pd = new ProgressDialog(groupDesActivity.this);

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
			paramsList.add(new BasicNameValuePair("group_id", g_id));

		}

		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost(
					"quit_group", paramsList);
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
						if (jobj.getInt("code") == 202) {
							errorString = getString(R.string.err_g_202);
						}
					}
				} catch (Exception e) {
					errorString = getString(R.string.err_300);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iDelGroupTask = null;
			try {
				pd.dismiss();
				if (errorString == null) {
					// The preference key is spelled "conversaiton_finish", and any reader must use
					// that exact key. The screen then closes.
					isPreferences.updateSp("conversaiton_finish", true);
					comFunction
							.toastMsg(getString(R.string.tv_del_group_suss),
									groupDesActivity.this, 0);
					finish();
				} else {
					comFunction
							.toastMsg(errorString, groupDesActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Posts the user's nickname in this group to "edit_mgroupnickname" under the group_nickname
	 * parameter.
	 */
	private class GroupMyNameTask extends AsyncTask<String, Void, String> {
		JSONObject jobj = null;
		int errcode = 0;
		String errorString;
		List<NameValuePair> paramsList;
		final ProgressDialog pd = new ProgressDialog(groupDesActivity.this);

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
			paramsList.add(new BasicNameValuePair("group_id", g_id));
			paramsList.add(new BasicNameValuePair("group_nickname", group_myname));

		}

		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost(
					"edit_mgroupnickname", paramsList);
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
					errorString = getString(R.string.err_300);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iGroupMyNameTask = null;
			try {
				pd.dismiss();
				if (errorString == null) {
					// AppContext is updated first, then the IM user cache is refreshed with an
					// entry built from the group id, the stored mid and the stored uname.
					AppContext.getInstance().updateGroupmyname(g_id, group_myname);
					RongIM.getInstance().refreshGroupUserInfoCache(
							AppContext.getInstance().getGroupUserInfoById(g_id, isPreferences
							.getSp().getString("mid", ""), isPreferences.getSp().getString("uname", "")));
					tv_group_myname.setText(group_myname);
					comFunction.toastMsg(
							getString(R.string.tv_group_myname_suss),
							groupDesActivity.this, 0);
				} else {
					comFunction
							.toastMsg(errorString, groupDesActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Posts to "edit_groupnotice" and maps code 202 to err_gnotice_202. On success only the label
	 * changes, with no cache update or flag.
	 */
	private class GroupNoticeTask extends AsyncTask<String, Void, String> {
		JSONObject jobj = null;
		int errcode = 0;
		String errorString;
		List<NameValuePair> paramsList;
		final ProgressDialog pd = new ProgressDialog(groupDesActivity.this);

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
			paramsList.add(new BasicNameValuePair("group_id", g_id));
			paramsList.add(new BasicNameValuePair("group_notice", group_notice));

		}

		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost(
					"edit_groupnotice", paramsList);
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
						if (jobj.getInt("code") == 202) {
							errorString = getString(R.string.err_gnotice_202);
						}

					}
				} catch (Exception e) {
					errorString = getString(R.string.err_300);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iGroupNoticeTask = null;
			try {
				pd.dismiss();
				if (errorString == null) {
					tv_group_notice.setText(group_notice);
					comFunction.toastMsg(
							getString(R.string.tv_group_notice_suss),
							groupDesActivity.this, 0);
				} else {
					comFunction
							.toastMsg(errorString, groupDesActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sends the report text to "group_feedback" and maps code 202 to err_202. On success it only
	 * shows a toast.
	 */
	private class GroupJuBaoTask extends AsyncTask<String, Void, String> {
		JSONObject jobj = null;
		int errcode = 0;
		String errorString;
		List<NameValuePair> paramsList;
		final ProgressDialog pd = new ProgressDialog(groupDesActivity.this);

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
			paramsList.add(new BasicNameValuePair("group_id", g_id));
			paramsList.add(new BasicNameValuePair("content", gjubao_content));
		}

		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost(
					"group_feedback", paramsList);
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

						if (jobj.getInt("code") == 202) {
							errorString = getString(R.string.err_202);
						}
					}
				} catch (Exception e) {
					errorString = getString(R.string.err_300);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			iGroupJuBaoTask = null;
			try {
				pd.dismiss();
				if (errorString == null) {
					comFunction.toastMsg(getString(R.string.tv_group_jubao_suss), groupDesActivity.this, 0);
				} else {
					comFunction.toastMsg(errorString, groupDesActivity.this, errcode);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}
	}
}

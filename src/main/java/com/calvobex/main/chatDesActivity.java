/*
 * Shows the settings page for one private chat whose target id comes from the "chat_id" extra, and
 * lets the user pin the chat, mute it, pick or remove a background picture, clear its messages, or
 * open people from a small member grid. Pin and mute state are fetched from the RongIM client in
 * initView and kept in two flags. Each toggle reads its flag to request the opposite state, and
 * the flag and icon change only when the client's callback answers. The background path is stored
 * per chat in AppContext, and every change to it also sets the "cBackground_change" preference.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.main.Function;
import com.ralbevia.main.PicSelectActivity;
import com.calvobex.db.Userinfos;
import com.calvobex.function.AppContext;
import com.calvobex.function.comFunction;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.GMListAdapter;
import com.calvobex.wgt.MyGridView;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient.ErrorCode;
import io.rong.imlib.RongIMClient.ResultCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationNotificationStatus;
import io.rong.imlib.model.Conversation.ConversationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class chatDesActivity extends Activity implements OnClickListener {
	private String TAG = "groupDes";
	private TextView tv_back, tv_title;
	private SharePreferences isPreferences;
	private ProgressDialog iPDialog;
	private MyGridView gv_mlist;
	private List<HashMap<String, Object>> mlst;
	private GMListAdapter iGMListAdapter;
	/**
	 * Target id of the private conversation, read once in onCreate; every IM call, user lookup and
	 * background lookup is keyed by it.
	 */
	private String chat_id = "";
	private LinearLayout ll_group_top, ll_group_darao,ll_group_background,ll_clear_chat_log;
	private ImageView iv_group_top, iv_group_darao,iv_group_background;
	/**
	 * Local copies of the client's pin and mute state. They start false, so a tap before the first
	 * fetch answers asks to turn the option on.
	 */
	private boolean gIsTop = false;
	private boolean gDoNotDisturb = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatdes);
		isPreferences = new SharePreferences(this);
		chat_id = getIntent().getExtras().getString("chat_id");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_chat_des));
		iPDialog = new ProgressDialog(this);
		iPDialog.setIndeterminate(true);
		iPDialog.setMessage(getString(R.string.tv_map_uploading));
		iPDialog.setCancelable(true);
		iv_group_top = (ImageView) findViewById(R.id.iv_group_top);
		iv_group_darao = (ImageView) findViewById(R.id.iv_group_darao);
		ll_group_top = (LinearLayout) findViewById(R.id.ll_group_top);
		ll_group_top.setOnClickListener(this);
		ll_group_darao = (LinearLayout) findViewById(R.id.ll_group_darao);
		ll_group_darao.setOnClickListener(this);
		ll_group_background = (LinearLayout) findViewById(R.id.ll_group_background);
		ll_group_background.setOnClickListener(this);
		iv_group_background = (ImageView) findViewById(R.id.iv_group_background);
		ll_clear_chat_log = (LinearLayout) findViewById(R.id.ll_clear_chat_log);
		ll_clear_chat_log.setOnClickListener(this);
		
		ll_group_background.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				delbgAlertShow();
				// The long press is consumed, so the normal click (the picture picker) does not follow.
				return true;
			}
		});
		
		
		gv_mlist = (MyGridView) findViewById(R.id.gv_mlist);
		// A transparent selector keeps the grid from drawing a highlight on pressed items.
		gv_mlist.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv_mlist.setHaveScrollbar(false);
		mlst = new ArrayList<HashMap<String, Object>>();
		iGMListAdapter = new GMListAdapter(chatDesActivity.this,
				(GITMApplication) getApplication(), TAG, mlst,
				R.layout.gmlist_item, new String[] { "gm_logo", "gm_name" },
				new int[] { R.id.tv_logo, R.id.tv_name });
		gv_mlist.setAdapter(iGMListAdapter);
		gv_mlist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// An empty gm_id marks a non-person entry, and only the one named "add" reacts; it
				// opens group creation and passes this chat's id as "has_mid".
				if (mlst.get(arg2).get("gm_id").toString().equals("")) {
					if (mlst.get(arg2).get("gm_name").toString()
							.equals("add")) {
						startActivity(new Intent(chatDesActivity.this,
								startGroupChatActivity.class).putExtra(
								"has_mid", chat_id));
					}
				} else {
					// A tap on your own id, compared with the "mid" preference, opens your
					// personal page; any other id opens the friend page with its id and gm_type.
					if (mlst.get(arg2).get("gm_id").toString()
							.equals(isPreferences.getSp().getString("mid", ""))) {
						startActivity(new Intent(chatDesActivity.this,
								personalDesActivity.class));
					} else {
						startActivity(new Intent(chatDesActivity.this,
								friendDesActivity.class).putExtra("m_id",
								mlst.get(arg2).get("gm_id").toString()).putExtra("m_type", mlst.get(arg2).get("gm_type").toString()));
					}
				}

			}
		});
		// initView runs after setAdapter and fills the same list object the adapter was given, so
		// the grid gets its entries without a new adapter.
		initView();
		
		// A null path means no background is saved for this chat, so the preview stays empty.
		String background = AppContext.getInstance().getChatBackground(chat_id);
		if(background != null){
			// The 50 dp value is converted to pixels, e.g. 100 px at density 2.0, and passed to
			// the image loader along with the path.
			int rd = (int) (50 * getResources().getDisplayMetrics().density);
			Function.setZFMap((GITMApplication) getApplication(), TAG, iv_group_background,
					background, rd);
		}
		
	}

	
	/**
	 * Builds and shows a dialog whose only action removes the saved background for this chat.
	 */
	private void delbgAlertShow(){
		 final View mView = LayoutInflater.from(this).inflate(R.layout.delbg_dialog, null);
		 // The dialog is 50 dp narrower than the screen, e.g. 1080 - 150 = 930 px at density 3.0.
		 final int dWidth = getResources().getDisplayMetrics().widthPixels
					- (int) (50 * getResources().getDisplayMetrics().density);
		final Dialog mDialog = new Dialog(this, R.style.iDialog2);
		mDialog.setContentView(mView, new LayoutParams(dWidth,
				LayoutParams.WRAP_CONTENT));
		
		((TextView) mView.findViewById(R.id.tv_del_bg)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// Storing null removes the background, the same state that onCreate reads as
				// having no picture.
				AppContext.getInstance().updateChatBackground(chat_id, null);
				isPreferences.updateSp("cBackground_change", true);
				iv_group_background.setImageDrawable(null);
			}
		});
		mDialog.show();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Starts two asynchronous reads of pin and mute state, then rebuilds the member list at once
	 * without waiting for them. The callbacks set the flags and icons later.
	 */
	private void initView() {
		RongIM.getInstance()
				.getRongIMClient()
				.getConversation(ConversationType.PRIVATE, chat_id,
						new ResultCallback<Conversation>() {
							@Override
							public void onError(ErrorCode arg0) {

							}

							@Override
							public void onSuccess(Conversation conversation) {
								try {
									// The client's pin state decides both the flag and which icon
									// is shown.
									gIsTop = conversation.isTop();

									if (gIsTop) {
										iv_group_top.setImageDrawable(getResources()
												.getDrawable(R.drawable.icon_on));
									} else {
										iv_group_top.setImageDrawable(getResources()
												.getDrawable(R.drawable.icon_off));
									}
								} catch (Exception e) {
									Log.i("", "tag sss==sss==0100=" + e.getMessage());
								}
							}
						});

		RongIM.getInstance()
				.getRongIMClient()
				.getConversationNotificationStatus(ConversationType.PRIVATE, chat_id,
						new ResultCallback<ConversationNotificationStatus>() {
							@Override
							public void onError(ErrorCode arg0) {

							}

							@Override
							public void onSuccess(
									ConversationNotificationStatus notificationStatus) {
								try {
									// Only DO_NOT_DISTURB counts as muted; any other status sets
									// the flag false.
									if (notificationStatus == ConversationNotificationStatus.DO_NOT_DISTURB) {
										gDoNotDisturb = true;
										iv_group_darao.setImageDrawable(getResources()
												.getDrawable(R.drawable.icon_on));
									} else {
										gDoNotDisturb = false;
										iv_group_darao.setImageDrawable(getResources()
												.getDrawable(R.drawable.icon_off));
									}
								} catch (Exception e) {
									Log.i("", "tag sss==sss==0110=" + e.getMessage());
								}
							}
						});

		// The list is cleared first, so calling this again does not duplicate entries.
		mlst.clear();
		// If the partner is unknown locally, the grid holds only the "add" entry.
		Userinfos iUserinfos = AppContext.getInstance().getUserInfosById(chat_id);
		// the chat partner, followed by the "add" entry

		if (iUserinfos != null) {

			HashMap<String, Object> iPartnerMap = new HashMap<String, Object>();
			iPartnerMap.put("gm_id", chat_id);
			iPartnerMap.put("gm_logo",
					iUserinfos.getPortrait());
			iPartnerMap.put("gm_name", iUserinfos.getUsername());
			iPartnerMap.put("gm_type", iUserinfos.getType());
			mlst.add(iPartnerMap);
		}

		// The "add" entry is recognised in the click handler by its empty gm_id and the name
		// "add". gm_type is filled so every entry has the same keys.
		HashMap<String, Object> iMap = new HashMap<String, Object>();
		iMap.put("gm_id", "");
		iMap.put("gm_logo", "");
		iMap.put("gm_name", "add");
		iMap.put("gm_type", "0");
		mlst.add(iMap);
	}

	@Override
	public void onClick(View v) {

		// Dispatches taps from the back button and the four option rows, all registered in
		// onCreate.
		switch (v.getId()) {
		case R.id.ll_group_top:
			Log.i("", "tag nono ss");
			// Requests the opposite of the current flag. The flag itself is changed only in the
			// callback, so a failed request leaves it as it was.
			if (gIsTop) {
				Log.i("", "tag nono ss1");
				setConversationToTop(false);
			} else {
				Log.i("", "tag nono ss2");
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
			// Opens the picture picker for at most one picture. The same request code is checked
			// in onActivityResult.
			startActivityForResult(new Intent(this,PicSelectActivity.class).putExtra("pic_sel_limit", 1), 49424);
			break;
			
		case R.id.ll_clear_chat_log:
			// Deletes this conversation's messages through the IM client, then shows the
			// confirmation toast.
			RongIM.getInstance().getRongIMClient().clearMessages(Conversation.ConversationType.PRIVATE, chat_id);
			comFunction.toastMsg(getString(R.string.tv_ll_clear_chat_suss), chatDesActivity.this, 0);
			break;

		case R.id.tv_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Builds a file name from the current time in milliseconds, e.g. "1700000000000.jpg".
	 */
	public String getTempName() {
		return System.currentTimeMillis() + ".jpg";
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Results are used only for the picker's request code and only when it returned RESULT_OK;
		// a cancelled pick changes nothing.
		if (requestCode == 49424 && resultCode == RESULT_OK) {

			List<HashMap<String, Object>> rtmaplst = (List<HashMap<String, Object>>) intent
					.getSerializableExtra("maplist");
			// The picker returns a list of maps; an empty list leaves the current background in
			// place.
			int mapsize = rtmaplst.size();

			if (mapsize != 0) {

				// Only the first picked entry's "map_path" is used, which matches the limit of one
				// picture passed to the picker.
				String fpath = rtmaplst.get(0).get("map_path").toString();
				int rd = (int) (50 * getResources().getDisplayMetrics().density);
				Function.setZFMap((GITMApplication) getApplication(), TAG, iv_group_background,
						fpath, rd);
				// The path is shown first, then saved for this chat, and the change preference is
				// set so the new background can be noticed.
				AppContext.getInstance().updateChatBackground(chat_id, fpath);
				isPreferences.updateSp("cBackground_change", true);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Asks the client to pin or unpin this chat. The flag and icon change only when the client
	 * reports success.
	 */
	private void setConversationToTop(final boolean isTop) {
		RongIM.getInstance()
				.getRongIMClient()
				.setConversationToTop(ConversationType.PRIVATE, chat_id, isTop,
						new ResultCallback<Boolean>() {

							@Override
							public void onError(ErrorCode arg0) {
								comFunction.toastMsg(
										getString(R.string.tv_group_top_fail),
										chatDesActivity.this, 0);
							}

							@Override
							public void onSuccess(Boolean arg0) {
								// A false result counts as no change, so the flag keeps its old
								// value and no toast is shown.
								if (arg0) {
									gIsTop = isTop;

									if (isTop) {
										iv_group_top.setImageDrawable(getResources()
												.getDrawable(R.drawable.icon_on));
									} else {
										iv_group_top.setImageDrawable(getResources()
												.getDrawable(R.drawable.icon_off));
									}
								}
							}
						});
	}

	/**
	 * Asks the client to set this chat's notification status. The flag and icon then follow the
	 * status the client returns, not the one requested.
	 */
	private void setConversationNotificationStatus(
			ConversationNotificationStatus notificationStatus) {

		RongIM.getInstance()
				.getRongIMClient()
				.setConversationNotificationStatus(ConversationType.PRIVATE, chat_id,
						notificationStatus,
						new ResultCallback<ConversationNotificationStatus>() {
							@Override
							public void onError(ErrorCode arg0) {
								// Only a failed request shows the failure toast; the flag and icon
								// stay as they were.
								comFunction.toastMsg(
										getString(R.string.tv_group_darao_fail),
										chatDesActivity.this, 0);
							}

							@Override
							public void onSuccess(
									ConversationNotificationStatus arg0) {
								// DO_NOT_DISTURB turns the mute icon on, and any other returned
								// status turns it off.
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

}

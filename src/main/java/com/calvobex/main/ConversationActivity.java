package com.calvobex.main;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevia.main.Function;
import com.calvobex.function.AppContext;
import com.calvobex.pref.SharePreferences;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.RealTimeLocationConstant;
import io.rong.imlib.model.Conversation;

import java.util.Locale;

public class ConversationActivity extends FragmentActivity implements
		View.OnClickListener, RongIMClient.RealTimeLocationListener {
	private TextView tv_back, tv_title;// 导航栏
	private SharePreferences isPreferences;
	private RelativeLayout rl_more;
	private String mTargetId;
	private Conversation.ConversationType mConversationType;
	private ImageView iv_more;
	private LinearLayout ll_cn_bg;
	private RealTimeLocationConstant.RealTimeLocationStatus currentLocationStatus;// 实时位置共享状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation);
		isPreferences = new SharePreferences(ConversationActivity.this);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		// The title shown at first is the Uri's title query parameter; onResume may later replace
		// it with the stored group name.
		tv_title.setText(getIntent().getData().getQueryParameter("title"));
		rl_more = (RelativeLayout) findViewById(R.id.rl_more);
		rl_more.setOnClickListener(this);
		// The more button starts hidden, and only setActionBarTitle reveals it for private or
		// group chats while the RongIM client is available.
		rl_more.setVisibility(View.GONE);
		iv_more = (ImageView) findViewById(R.id.iv_more);
		ll_cn_bg = (LinearLayout) findViewById(R.id.ll_cn_bg);
		Intent intent = getIntent();

		getIntentData(intent);
	}

	private void getIntentData(Intent intent) {

		// Both targetId and the conversation type come from the launch Uri; the last path segment
		// is upper-cased (in English, whatever the device's language) so that
		// Conversation.ConversationType.valueOf matches the enum constant, and any other segment
		// throws IllegalArgumentException.
		mTargetId = intent.getData().getQueryParameter("targetId");// 目标id
		mConversationType = Conversation.ConversationType.valueOf(intent
				.getData().getLastPathSegment().toUpperCase(Locale.ENGLISH));// 聊天类型
		setActionBarTitle(mConversationType, mTargetId);
		enterFragment(mConversationType, mTargetId);
		initChatBackground();
	}

	@Override
	protected void onResume() {
		// Each flag is reset to false before it is acted on, so a change is handled once. The
		// finish flag does not return early, so the later checks and super.onResume still run in
		// this call.
		if (isPreferences.getSp().getBoolean("conversaiton_finish", false)) {
			isPreferences.updateSp("conversaiton_finish", false);
			finish();
		}

		if (isPreferences.getSp().getBoolean("gname_change", false)) {
			isPreferences.updateSp("gname_change", false);
			// Only group chats take the new name, and a null name from AppContext leaves the
			// current title in place.
			if (mConversationType.equals(Conversation.ConversationType.GROUP)) {
				String tmp_name = AppContext.getInstance().getGroupname(
						mTargetId);
				if (tmp_name != null) {
					tv_title.setText(tmp_name);
				}
			}
		}

		if (isPreferences.getSp().getBoolean("gBackground_change", false)) {
			isPreferences.updateSp("gBackground_change", false);
			Log.i("", "tag bkmap ===00=== ");
			initChatBackground();
		}

		if (isPreferences.getSp().getBoolean("cBackground_change", false)) {
			isPreferences.updateSp("cBackground_change", false);
			initChatBackground();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initChatBackground() {
		String background = null;
		// Only group and private chats look up a stored background; any other type keeps null and
		// falls back to the cr_gray1 color.
		if (mConversationType.equals(Conversation.ConversationType.GROUP)) {
			background = AppContext.getInstance().getGroupBackground(mTargetId);
		}

		if (mConversationType.equals(Conversation.ConversationType.PRIVATE)) {
			background = AppContext.getInstance().getChatBackground(mTargetId);
		}

		if (background == null) {
			ll_cn_bg.setBackgroundColor(getResources().getColor(
					R.color.cr_gray1));
		} else {
			// The image is sized to the screen width and to the height of the window's visible
			// display frame rather than the full screen height.
			int w = getResources().getDisplayMetrics().widthPixels;
			View v = getWindow().findViewById(android.R.id.content);
			Rect rect = new Rect();
			v.getWindowVisibleDisplayFrame(rect);
			int h = rect.height();
			Function.setBGMap((GITMApplication) getApplication(),
					"Conversation", ll_cn_bg, background, w, h);
		}
	}

	// 根据会话类型显示更多按钮
	private void setActionBarTitle(Conversation.ConversationType conversationType, String targetId) {

		// Without a type or a live RongIM client the more button stays hidden.
		if (conversationType == null || RongIM.getInstance() == null
				|| RongIM.getInstance().getRongIMClient() == null) {
			return;
		}
		
		//设置更多样式
		if (conversationType.equals(Conversation.ConversationType.PRIVATE)) { // 私聊
			rl_more.setVisibility(View.VISIBLE);
			iv_more.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_chat_cy));
		} else if (conversationType.equals(Conversation.ConversationType.GROUP)) { // 群聊
			rl_more.setVisibility(View.VISIBLE);
			iv_more.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_group_cy));
		} 
	}

	// 加载会话页面 ConversationFragment
	private void enterFragment(Conversation.ConversationType mConversationType,
			String mTargetId) {

		ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager()
				.findFragmentById(R.id.conversation);

		Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName)
				.buildUpon().appendPath("conversation")
				.appendPath(mConversationType.getName().toLowerCase())
				.appendQueryParameter("targetId", mTargetId).build();

		fragment.setUri(uri);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		// The more button opens group details with the id as g_id, or private chat details with
		// the id as chat_id; other types open nothing.
		case R.id.rl_more:
			if (mConversationType
					.equals(Conversation.ConversationType.GROUP)) {
				startActivity(new Intent(ConversationActivity.this,
						groupDesActivity.class).putExtra("g_id", mTargetId));
			}

			if (mConversationType
					.equals(Conversation.ConversationType.PRIVATE)) {
				startActivity(new Intent(ConversationActivity.this,
						chatDesActivity.class).putExtra("chat_id", mTargetId));
			}
			break;
		}
	}

	@Override
	public void onParticipantsJoin(String userId) {
	}

	@Override
	public void onParticipantsQuit(String userId) {
	}

	@Override
	public void onReceiveLocation(double latitude, double longitude, String userId) {
	}

	@Override
	public void onError(RealTimeLocationConstant.RealTimeLocationErrorCode errorCode) {
	}

	@Override
	public void onStatusChange(RealTimeLocationConstant.RealTimeLocationStatus status) {

	}


}

/*
 * Sets or clears the push alias through the JPush SDK. When the SDK reports result code 6002 while
 * the device is online, the alias is set again after a delay. setAlias and each retry go through
 * the same Handler message, and every SDK call reports to mAliasCallback.
 */
package com.ralbevia.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.Set;

public class JPushHandler {

	private Context context;
	private static final int MSG_SET_ALIAS = 1001;

	public JPushHandler(Context context) {
		this.context = context;
	}

	/**
	 * 清除Push标记
	 */
	public void clearAlias() {
		// Passes an empty alias and no tags. The result reaches the same callback, so a 6002 code
		// schedules a retry with the alias the callback reports.
		JPushInterface.setAliasAndTags(context, "", null, mAliasCallback);
	}

	/**
	 * 设置Push标记
	 */
	public void setAlias(String alias) {
		// Posted through mHandler so the SDK call runs on the looper of the thread that created
		// this object, the same path the delayed retry uses.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				JPushInterface.setAliasAndTags(context, (String) msg.obj,
						null, mAliasCallback);
				break;

			default:
				break;
			}
		}

	};

	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 6002:
				// 延迟 60 秒来调用 Handler 设置别名
				if (isConnected(context)) {
					// The retry reuses the alias reported back, and nothing is scheduled while
					// offline.
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_ALIAS, alias),
							60 * 1000);
				}
				break;
			default:
			}
		}
	};

	/**
	 * Returns false when there is no active network or it is not connected.
	 */
	private static boolean isConnected(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
}

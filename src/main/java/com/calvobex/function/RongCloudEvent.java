package com.calvobex.function;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calvobex.main.sosoLocationActivity;
import com.calvobex.pref.SharePreferences;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

/**
 * Serves RongIM the app's users, groups, the user's own group nickname and the location picker,
 * through AppContext with the signed-in "mid"/"mtoken".
 */
public class RongCloudEvent implements RongIM.UserInfoProvider, RongIM.GroupInfoProvider,
		RongIM.GroupUserInfoProvider, RongIM.LocationProvider {
	private static RongCloudEvent mRongCloudInstance;

	/**
	 * Lazily created; synchronized so concurrent first calls still share one instance.
	 */
	public static synchronized RongCloudEvent getInstance() {
		if (mRongCloudInstance == null) {
			mRongCloudInstance = new RongCloudEvent();
		}
		return mRongCloudInstance;
	}

	/** Registers this object as RongIM's user, group, group-user and location provider. */
	public void setOtherListener() {
		// The same object serves all four providers, so replacing one of them means splitting this
		// class.
		RongIM.setUserInfoProvider(this);
		RongIM.setGroupInfoProvider(this);
		RongIM.setGroupUserInfoProvider(this);
		RongIM.setLocationProvider(this);
	}

	private SharedPreferences prefs() {
		// Read on every call, so a later sign-in or sign-out is seen without registering again.
		return new SharePreferences(AppContext.getInstance().mContext).getSp();
	}

	@Override
	public UserInfo getUserInfo(String userId) {
		SharedPreferences sp = prefs();
		// When nobody is signed in, both credentials go out as empty strings.
		return AppContext.getInstance().getUserInfoById(userId, sp.getString("mid", ""), sp.getString("mtoken", ""));
	}

	/** The stored group, else the server's (which is then stored). */
	@Override
	public Group getGroupInfo(String groupId) {
		// The server is asked only when nothing is stored for groupId.
		Group group = AppContext.getInstance().getGroupInfoById(groupId);
		if (group == null) {
			SharedPreferences sp = prefs();
			group = AppContext.getInstance().getGroupByServer(groupId, sp.getString("mid", ""), sp.getString("mtoken", ""));
		}
		return group;
	}

	/** Only the signed-in user's own group nickname is stored; others show their user name. */
	@Override
	public GroupUserInfo getGroupUserInfo(String groupId, String userId) {
		SharedPreferences sp = prefs();
		// A signed-out user has an empty "mid", so this returns null for any non-empty userId; a
		// null userId also returns null.
		if (!sp.getString("mid", "").equals(userId)) {
			return null;
		}
		return AppContext.getInstance().getGroupUserInfoById(groupId, userId, sp.getString("uname", ""));
	}

	/** Opens the map picker, which answers the callback kept in AppContext. */
	@Override
	public void onStartLocation(Context context, LocationCallback callback) {
		// Stored before the picker starts so it is there when the picker answers; a later call
		// replaces an earlier callback.
		AppContext.getInstance().setLastLocationCallback(callback);
		context.startActivity(new Intent(context, sosoLocationActivity.class));
	}
}

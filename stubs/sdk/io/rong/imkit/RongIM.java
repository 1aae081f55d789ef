// Stands in for RongCloud IMKit's RongIM (the IM service is not here).
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calvobex.main.BuildConfig;

import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;
import io.rong.message.LocationMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The IM kit. connect asks the app server stand-in ("rong_check") whether it issued the token;
 * chats open the app's conversation screen by the kit's VIEW intent; the kit gets users and groups
 * from its cache, else from the providers the app set, and caches them.
 */
public class RongIM {
	private static final RongIM instance = new RongIM();
	private static UserInfoProvider userInfoProvider;
	private static GroupInfoProvider groupInfoProvider;
	private static LocationProvider locationProvider;
	private final Map<String, UserInfo> users = new ConcurrentHashMap<String, UserInfo>();
	private final Map<String, Group> groups = new ConcurrentHashMap<String, Group>();

	/** The kit's start: the stand-in keeps no client state to set up. */
	public static void init(Context context) {
	}

	public static RongIM getInstance() {
		return instance;
	}

	public RongIMClient getRongIMClient() {
		return RongIMClient.getInstance();
	}

	/**
	 * Checks the token on a worker thread and answers on the main thread: onSuccess(user id) when
	 * the server issued it, onTokenIncorrect when not, onError when the server cannot be reached.
	 */
	public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					final String userId = check(token);
					main.post(new Runnable() {
						@Override
						public void run() {
							if (userId == null) {
								callback.onTokenIncorrect();
							} else {
								callback.onSuccess(userId);
							}
						}
					});
				} catch (Exception e) {
					// Any failure, even a malformed reply, is reported as RC_NET_UNAVAILABLE; the
					// real client has many error codes.
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE);
						}
					});
				}
			}
		}.start();
	}

	/** The user id the server gives for the token, or null when it did not issue it. */
	private static String check(String token) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(BuildConfig.API_URL + "rong_check").openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(("token=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8"));
			out.close();
			JSONObject reply = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			return reply.getInt("state") == 1 ? new JSONObject(reply.getString("data")).getString("user_id") : null;
		} finally {
			conn.disconnect();
		}
	}

	public void startPrivateChat(Context context, String targetUserId, String title) {
		startConversation(context, ConversationType.PRIVATE, targetUserId, title);
	}

	public void startGroupChat(Context context, String targetGroupId, String title) {
		startConversation(context, ConversationType.GROUP, targetGroupId, title);
	}

	private void startConversation(Context context, ConversationType type, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
				.appendPath("conversation").appendPath(type.getName())
				.appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build();
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName()));
	}

	public static void setUserInfoProvider(UserInfoProvider provider) {
		userInfoProvider = provider;
	}

	public static void setGroupInfoProvider(GroupInfoProvider provider) {
		groupInfoProvider = provider;
	}

	/** The stand-in's conversation shows no group nicknames, so it asks no one for them. */
	public static void setGroupUserInfoProvider(GroupUserInfoProvider provider) {
	}

	public static void setLocationProvider(LocationProvider provider) {
		locationProvider = provider;
	}

	/** What the kit's location button asks for a location to send. */
	public static LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public void refreshGroupInfoCache(Group group) {
		if (group != null) {
			groups.put(group.getId(), group);
		}
	}

	/**
	 * Empty, whereas the real kit caches the info it is given.
	 */
	public void refreshGroupUserInfoCache(GroupUserInfo info) {
	}

	/** The kit's user look-up; may call the provider, so not on the main thread. */
	public UserInfo getUserInfo(String userId) {
		UserInfo info = users.get(userId);
		if (info == null && userInfoProvider != null) {
			info = userInfoProvider.getUserInfo(userId);
			if (info != null) {
				users.put(userId, info);
			}
		}
		return info;
	}

	/** The kit's group look-up; may call the provider, so not on the main thread. */
	public Group getGroupInfo(String groupId) {
		Group group = groups.get(groupId);
		if (group == null && groupInfoProvider != null) {
			group = groupInfoProvider.getGroupInfo(groupId);
			refreshGroupInfoCache(group);
		}
		return group;
	}

	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	public interface GroupInfoProvider {
		Group getGroupInfo(String groupId);
	}

	public interface GroupUserInfoProvider {
		GroupUserInfo getGroupUserInfo(String groupId, String userId);
	}

	/** Gives the kit a location: the app picks one and answers the callback. */
	public interface LocationProvider {
		void onStartLocation(Context context, LocationCallback callback);

		interface LocationCallback {
			void onSuccess(LocationMessage message);

			void onFailure(String msg);
		}
	}
}

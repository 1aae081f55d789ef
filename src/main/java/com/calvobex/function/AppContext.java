/*
 * Process-wide holder that caches chat users and groups in the local database and turns them into
 * the chat SDK's user, group and group-member objects. init() must run first: it stores the
 * instance and takes both DAOs from the database manager's session. An instance made by
 * getInstance() before init() has no Context and null DAOs, so every database method on it throws.
 * Update methods read a row by its external id, change one field and write it back with
 * insertOrReplace. The two server methods POST to the backend, build the SDK object from the JSON
 * reply and refresh the cache.
 */
package com.calvobex.function;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.calvobex.db.DBManager;
import com.calvobex.db.Groupinfos;
import com.calvobex.db.GroupinfosDao;
import com.calvobex.db.Userinfos;
import com.calvobex.db.UserinfosDao;
import com.calvobex.net.httpUtil;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 荣云上下文
 */
public class AppContext {
	public Context mContext;
	/**
	 * Assigned by the Context constructor, so init() replaces any instance getInstance() made
	 * before it.
	 */
	private static AppContext mAppContext = null;

	public static void init(Context context) {
		new AppContext(context);
	}

	public static AppContext getInstance() {
		if (mAppContext == null) {
			mAppContext = new AppContext();
		}
		return mAppContext;
	}

	private AppContext() {
	}

	private AppContext(Context context) {
		this.mContext = context;
		mAppContext = this;
		mUserInfoDao = DBManager.getInstance(mContext).getDaoSession().getUserinfosDao();
		mGroupInfosDao = DBManager.getInstance(mContext).getDaoSession().getGroupinfosDao();
	}

	/**
	 * Only stored and handed back here; nothing in this class calls it.
	 */
	private RongIM.LocationProvider.LocationCallback mLastLocationCallback;

	public RongIM.LocationProvider.LocationCallback getLastLocationCallback() {
		return mLastLocationCallback;
	}

	public void setLastLocationCallback(RongIM.LocationProvider.LocationCallback lastLocationCallback) {
		mLastLocationCallback = lastLocationCallback;
	}

	private UserinfosDao mUserInfoDao;

	private GroupinfosDao mGroupInfosDao;

	/**
	 * unique() gives null when no row has this user id, so the user must already be cached or
	 * setBackground throws a NullPointerException.
	 */
	public void updateChatBackground(String uid, String background) {
		Userinfos userInfos = mUserInfoDao.queryBuilder()
				.where(UserinfosDao.Properties.UserId.eq(uid)).unique();
		userInfos.setBackground(background);
		mUserInfoDao.insertOrReplace(userInfos);
	}

	/**
	 * Returns null both when the user is not cached and when the stored type is null.
	 */
	public String getUserType(String uid) {
		Userinfos userInfos = mUserInfoDao.queryBuilder()
				.where(UserinfosDao.Properties.UserId.eq(uid)).unique();
		return null == userInfos ? null : userInfos.getType();
	}

	public String getChatBackground(String uid) {
		Userinfos userInfos = mUserInfoDao.queryBuilder()
				.where(UserinfosDao.Properties.UserId.eq(uid)).unique();
		return null == userInfos ? null : userInfos.getBackground();
	}

	/**
	 * Same read-modify-write as updateChatBackground: the group must already be cached, and its
	 * other columns are written back unchanged.
	 */
	public void updateGroupBackground(String gid, String background) {
		Groupinfos gInfos = mGroupInfosDao.queryBuilder().where(GroupinfosDao.Properties.GroupId.eq(gid)).unique();
		gInfos.setBackground(background);
		mGroupInfosDao.insertOrReplace(gInfos);
	}

	public String getGroupBackground(String gid) {
		Groupinfos gInfos = mGroupInfosDao.queryBuilder().where(GroupinfosDao.Properties.GroupId.eq(gid)).unique();
		return null == gInfos ? null : gInfos.getBackground();
	}

	public String getGroupname(String gid) {
		Groupinfos gInfos = mGroupInfosDao.queryBuilder().where(GroupinfosDao.Properties.GroupId.eq(gid)).unique();
		return null == gInfos ? null : gInfos.getGroupname();
	}

	/**
	 * Needs a cached group, like the other group update methods.
	 */
	public void updateGroupportrait(String gid, String portrait) {
		Groupinfos gInfos = mGroupInfosDao.queryBuilder().where(GroupinfosDao.Properties.GroupId.eq(gid)).unique();
		gInfos.setPortrait(portrait);
		mGroupInfosDao.insertOrReplace(gInfos);
	}

	public void updateGroupname(String gid, String groupname) {
		Groupinfos gInfos = mGroupInfosDao.queryBuilder().where(GroupinfosDao.Properties.GroupId.eq(gid)).unique();
		gInfos.setGroupname(groupname);
		mGroupInfosDao.insertOrReplace(gInfos);
	}

	public void updateGroupmyname(String gid, String groupmyname) {
		Groupinfos gInfos = mGroupInfosDao.queryBuilder().where(GroupinfosDao.Properties.GroupId.eq(gid)).unique();
		gInfos.setGroupmyname(groupmyname);
		mGroupInfosDao.insertOrReplace(gInfos);
	}

	/**
	 * Writes the object as given; no lookup by group id is made first, so the caller sets the key.
	 */
	public void insertOrReplaceGroupinfos(Groupinfos info) {
		mGroupInfosDao.insertOrReplace(info);
	}

	public void insertOrReplaceGroupinfos2(Groupinfos info) {
		mGroupInfosDao.insertOrReplace(info);
	}

	/**
	 * An existing row is reused so its id and background survive; an unknown user gets a new
	 * entity carrying only the id before the three fields are set.
	 */
	public void insertOrReplaceUserInfos(String uid, String uname, String portrait, String utype) {
		Userinfos userInfos = mUserInfoDao.queryBuilder().where(UserinfosDao.Properties.UserId.eq(uid)).unique();
		if (null == userInfos) {
			userInfos = new Userinfos();
			userInfos.setUserId(uid);
		}

		userInfos.setUsername(uname);
		userInfos.setPortrait(portrait);
		userInfos.setType(utype);
		mUserInfoDao.insertOrReplace(userInfos);
	}

	public Userinfos getUserInfosById(String uid) {
		return mUserInfoDao.queryBuilder().where(UserinfosDao.Properties.UserId.eq(uid)).unique();
	}

	/**
	 * Returns null for a null id or a reply with state 0. Any network, JSON or database exception
	 * is swallowed, and the method returns whatever mUserInfo held by then, so a failure while
	 * caching still returns the built UserInfo.
	 */
	public UserInfo getUserInfoById(String uId, String mid, String token) {
		UserInfo mUserInfo = null;
		if (uId == null)
			return null;

		try {
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", mid));
			paramsList.add(new BasicNameValuePair("mtoken", token));
			paramsList.add(new BasicNameValuePair("friend_id", uId));

			String requery = httpUtil.queryStringForPost("get_otherinfo", paramsList);
			JSONObject jobj = new JSONObject(requery);
			if (jobj.getInt("state") == 0)
				return null;
			JSONObject jobj1 = new JSONObject(jobj.getString("data"));
			// replace strips every occurrence of the text null, so an m_type of "null" or blank
			// leaves the default "0"; otherwise the raw, unstripped value is kept.
			String mtype = "0";
			if (!jobj1.getString("m_type").toString().replace("null", "").trim().equals("")) {
				mtype = jobj1.getString("m_type").toString();
			}

			Log.i("", "tag sss === conversation map == " + jobj1.getString("m_logo").toString().replace("null", "").trim());
			// A logo empty after stripping gives a UserInfo without a portrait URI.
			if (!jobj1.getString("m_logo").toString().replace("null", "").trim().equals("")) {
				mUserInfo = new UserInfo(uId, jobj1.getString("friend_name").toString().replace("null", ""), Uri.parse(jobj1.getString("m_logo").toString().replace("null", "")));
			} else {
				mUserInfo = new UserInfo(uId, jobj1.getString("friend_name").toString().replace("null", ""), null);
			}
			// The fetched name, logo and type are also cached, reusing the row when the user id is
			// already known.
			Userinfos userInfos = mUserInfoDao.queryBuilder().where(UserinfosDao.Properties.UserId.eq(uId)).unique();
			if (null == userInfos) {
				userInfos = new Userinfos();
				userInfos.setUserId(uId);
			}
			userInfos.setUsername(jobj1.getString("friend_name").toString().replace("null", ""));
			userInfos.setPortrait(jobj1.getString("m_logo").toString().replace("null", ""));
			userInfos.setType(mtype);
			mUserInfoDao.insertOrReplace(userInfos);
		} catch (Exception e) {
		}
		return mUserInfo;
	}

	/**
	 * 从服务器查找群组信息
	 */
	public Group getGroupByServer(String gId, String mid, String token) {
		// Same request pattern as getUserInfoById against get_groupname: null for a null id or
		// state 0, and exceptions swallowed.
		Group mGroup = null;
		if (gId == null)
			return null;
		try {
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", mid));
			paramsList.add(new BasicNameValuePair("mtoken", token));
			paramsList.add(new BasicNameValuePair("group_id", gId));

			String requery = httpUtil.queryStringForPost("get_groupname", paramsList);
			JSONObject jobj = new JSONObject(requery);
			if (jobj.getInt("state") == 0)
				return null;
			JSONObject jobj1 = new JSONObject(jobj.getString("data"));
			// Unlike the user path, the logo is always parsed, so an empty logo gives an empty URI
			// rather than null.
			mGroup = new Group(gId, jobj1.getString("group_name").toString().replace("null", ""), Uri.parse(jobj1.getString("group_logo").toString().replace("null", "")));

			// Name and logo are written in both branches; only a new row gets the group id, and a
			// cached row keeps its background and nickname.
			Groupinfos gInfos = mGroupInfosDao.queryBuilder().where(GroupinfosDao.Properties.GroupId.eq(gId)).unique();
			if (null == gInfos) {
				gInfos = new Groupinfos();
				gInfos.setGroupname(jobj1.getString("group_name").toString().replace("null", ""));
				gInfos.setPortrait(jobj1.getString("group_logo").toString().replace("null", ""));
				gInfos.setGroupId(gId);

			} else {
				gInfos.setPortrait(jobj1.getString("group_logo").toString().replace("null", ""));
				gInfos.setGroupname(jobj1.getString("group_name").toString().replace("null", ""));
			}
			mGroupInfosDao.insertOrReplace(gInfos);
		} catch (Exception e) {
		}
		return mGroup;
	}

	/**
	 * 从数据库中查找群组信息
	 */
	public Group getGroupInfoById(String gId) {
		// Reads only the local cache; returns null for a null id or an uncached group and never
		// contacts the server.
		Group mGroup = null;
		if (gId == null)
			return null;

		Groupinfos groupinfos = mGroupInfosDao.queryBuilder().where(GroupinfosDao.Properties.GroupId.eq(gId)).unique();
		if (groupinfos == null)
			return null;

		Log.i("", "tag ss=====ssss+" + groupinfos.getGroupname() + "=mp=" + groupinfos.getPortrait());
		try {
			// Only a null portrait leaves the group without an icon; an empty string is still
			// parsed.
			if (groupinfos.getPortrait() == null) {
				mGroup = new Group(gId, groupinfos.getGroupname(), null);
			} else {
				mGroup = new Group(gId, groupinfos.getGroupname(), Uri.parse(groupinfos.getPortrait()));
			}
			if (mGroup != null)
				Log.i("", "tag ss=====ssss=+" + mGroup.getName()+"=mp=");
		} catch (Exception e) {
			Log.i("", "tag ss=====ssss=+" + e.getMessage());
		}

		return mGroup;
	}

	/**
	 * Picks the user's display name in this group: the cached group nickname when non-empty, else
	 * uName.
	 */
	public GroupUserInfo getGroupUserInfoById(String gId, String uId, String uName) {
		String myname = null;
		if (gId == null)
			return null;
		Groupinfos groupinfos = mGroupInfosDao.queryBuilder().where(GroupinfosDao.Properties.GroupId.eq(gId)).unique();

		if (groupinfos != null) {
			myname = groupinfos.getGroupmyname();
		}
		// A null myname (uncached group or no nickname) throws here; the exception is swallowed
		// and the null falls to the uName fallback. A stored "" also becomes null, so it too
		// yields uName.
		try {
			if (myname.equals(""))
				myname = null;
		} catch (Exception e) {
		}
		if (myname == null) {
			myname = uName;
		}

		return new GroupUserInfo(gId, uId, myname);
	}

}

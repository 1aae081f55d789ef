/*
 * Runs a QQ login and passes the resulting user profile to a callback. The constructor creates the
 * Tencent instance and a login listener. When a reply has ret 0, that listener stores openid, the
 * token and its expiry on the instance, then requests user info. toLogin installs the user-info
 * listener that calls QQLoginCallback.Finish, and it must run before any login reply, because
 * getQQUserInfo uses that listener. The host activity has to forward its activity results through
 * onActivityResultData, or the login reply never reaches the listener.
 */
package com.ralbevia.thirdlogin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQLogin {

	private IUiListener userInfoListener;
	private IUiListener mIUiListener;
	Activity activity;
	private String openid;
	private Tencent mTencent;
	// QQ登录参数
	private String APP_ID = "";

	// 权限，默认获取用户信息权限
	private String SCOPE = "get_user_info";

	public QQLogin(Activity activity, String APP_ID) {
		this.activity = activity;
		this.APP_ID = APP_ID;
		// mTencent is always null in a newly built object, so an instance is always created here.
		if (mTencent == null) {
			mTencent = Tencent.createInstance(APP_ID, activity.getApplicationContext());
		}
		 // This replaces the "get_user_info" default, so login always requests the "all" scope.
		 SCOPE = "all";
		 
		 mIUiListener =new IUiListener() {
				
				@Override
				public void onError(UiError arg0) {
					
				}
				
				@Override
				public void onComplete(Object arg0) {
					try {
						JSONObject jo = (JSONObject) arg0;
						int ret = jo.getInt("ret");
						
						Log.i("", "tagsss 0=  "+jo);
						// A nonzero ret ends the flow here without calling the callback.
						if (ret == 0) {
							openid = jo.getString("openid");
							String accessToken = jo.getString("access_token");
							String expires = jo.getString("expires_in");
							mTencent.setOpenId(openid);
							mTencent.setAccessToken(accessToken, expires);
							
							getQQUserInfo();
						}
					} catch (Exception e) {
					}
				}
				
				@Override
				public void onCancel() {
					
				}
			};
	}
	
	public void onActivityResultData(int requestCode, int resultCode, Intent data){
		Tencent.onActivityResultData(requestCode, resultCode, data, mIUiListener);
	}
	
	public void toLogin(final QQLoginCallback mCallback) {
		
		openid = "";
		// Each call replaces the listener, so user info is always delivered to the most recent
		// callback.
		userInfoListener = new IUiListener() {
			@Override
			public void onComplete(Object arg0) {
				try {
					JSONObject jo = (JSONObject) arg0;
					int ret = jo.getInt("ret");
					Log.i("", "tagsss 0=  "+jo);
					System.out.println("json=" + jo);
					if (ret == 0) {
						mCallback.Finish(openid, jo.getString("nickname"),
								jo.getString("gender"),
								jo.getString("figureurl"));
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onError(UiError arg0) {

			}
		};

		// If the session is still valid, the login screen is skipped and the openid already held
		// by the Tencent instance is used.
		if (!mTencent.isSessionValid()) {
			mTencent.login(activity, SCOPE, mIUiListener);
		} else {
			openid = mTencent.getOpenId();
			getQQUserInfo();
		}
	}

	private void getQQUserInfo() {
		UserInfo mUserInfo = new UserInfo(activity, mTencent.getQQToken());
		mUserInfo.getUserInfo(userInfoListener);
	}

	public interface QQLoginCallback {
		void Finish(String openid, String nickname, String gender,
				String figureurl);
	}
}

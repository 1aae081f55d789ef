package com.calvobex.main;

import cn.jpush.android.api.JPushInterface;

import com.calvobex.function.AppContext;
import com.ralbevia.main.CUApplication;

import io.rong.imkit.RongIM;

/**
 * The app's Application: the library's CUApplication (image cache, image loader) plus the app's
 * own set-up of the local user/group store, RongIM and JPush.
 */
public class GITMApplication extends CUApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.init(this);
		RongIM.init(this);
		JPushInterface.init(this);
	}
}

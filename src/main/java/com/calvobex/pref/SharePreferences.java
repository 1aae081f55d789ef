package com.calvobex.pref;

import android.content.Context;

/**
 * The app's preferences: the library's "cu_sp" store plus an int setter.
 */
public class SharePreferences extends com.ralbevia.main.SharePreferences {

	public SharePreferences(Context context) {
		super(context);
	}

	public void updateSp(String key, int value) {
		// commit writes before returning, and its boolean result is ignored.
		getSp().edit().putInt(key, value).commit();
	}
}

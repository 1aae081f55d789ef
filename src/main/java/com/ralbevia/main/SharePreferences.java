package com.ralbevia.main;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file, "cu_sp", shared by the library and the app.
 */
public class SharePreferences {

	private SharedPreferences sp;

	public SharePreferences(Context context) {
		sp = context.getSharedPreferences("cu_sp", Context.MODE_PRIVATE);
	}

	public void updateSp(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public void updateSp(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public SharedPreferences getSp() {
		return sp;
	}
}

// Stand-in for the Umeng analytics SDK's MobclickAgent (analytics service not here).
package com.umeng.analytics;

import android.content.Context;

/** Usage statistics: records nothing. */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onProfileSignIn(String id) {
	}
}

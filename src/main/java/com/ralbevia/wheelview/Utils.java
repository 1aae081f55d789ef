package com.ralbevia.wheelview;

import android.content.Context;

/**
 * Size conversion for the wheel rows.
 */
public class Utils {
	/** Pixels for {@code dp} density-independent pixels; negative layout constants (WRAP_CONTENT) pass through. */
	public static float pixelToDp(Context context, int dp) {
		if (dp < 0) {
			return dp;
		}
		// At density 2, 10 dp gives 20 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}
}

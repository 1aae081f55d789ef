/*
 * Adapter for upvoters that shows names as plain text and uses the base image loading.
 */
package com.calvobex.wgt;

import android.content.Context;
import android.view.View;

import com.calvobex.main.GITMApplication;

import java.util.HashMap;
import java.util.List;

/**
 * Upvoter rows (upvoteList): avatar and name.
 */
public class UPListAdapter extends RowAdapter {

	public UPListAdapter(Context context, GITMApplication app, String tag,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, app, tag, null, data, resource, from, to, new int[0], null);
		// Turns off HTML parsing, so names with markup show exactly as given.
		html = false;
	}
}

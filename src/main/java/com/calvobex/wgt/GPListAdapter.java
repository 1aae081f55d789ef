/*
 * Lists groups with plain-text names and logos loaded at 48 dp.
 */
package com.calvobex.wgt;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.calvobex.main.GITMApplication;
import com.ralbevia.main.Function;

import java.util.HashMap;
import java.util.List;

/**
 * My groups rows (myGroups): group name and group logo.
 */
public class GPListAdapter extends RowAdapter {

	public GPListAdapter(Context context, GITMApplication app, String tag,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, app, tag, null, data, resource, from, to, new int[0], null);
		html = false;
	}

	@Override
	protected void bindImage(ImageView iv, String key, String url) {
		// Rows with no logo URL keep whatever image the layout sets.
		if (!url.equals("")) {
			Function.setZFMap(app, tag, iv, url, dp(48));
		}
	}
}

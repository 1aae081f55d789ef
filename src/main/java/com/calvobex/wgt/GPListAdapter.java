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
public class GPListAdapter extends KeyRowAdapter {

	public GPListAdapter(Context context, GITMApplication app, String tag,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, app, tag, null, data, resource, from, to);
	}

	@Override
	protected void image(ImageView iv, String url) {
		if (!url.equals("")) {
			Function.setZFMap(mApp, mTag, iv, url, dp(48));
		}
	}
}

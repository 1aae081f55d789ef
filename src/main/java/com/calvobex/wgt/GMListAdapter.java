/*
 * Grid of group members that loads each logo at 48 dp and turns the synthetic "add" and "del"
 * entries into action tiles.
 */
package com.calvobex.wgt;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvobex.main.GITMApplication;
import com.calvobex.main.R;
import com.ralbevia.main.Function;

import java.util.HashMap;
import java.util.List;

/**
 * Group member grid cells (groupDes, chatDes): logo and name, or the add/remove tile for the
 * synthetic rows whose gm_name is "add" or "del" and gm_id empty.
 */
public class GMListAdapter extends RowAdapter {

	public GMListAdapter(Context context, GITMApplication app, String tag,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, app, tag, null, data, resource, from, to, new int[0], null);
		html = false;
	}

	@Override
	protected void bindImage(ImageView iv, String key, String url) {
		// Empty URLs are skipped, so the synthetic tiles get no network image.
		if (!url.equals("")) {
			Function.setZFMap(app, tag, iv, url, dp(48));
		}
	}

	@Override
	protected void bindRow(int position, HashMap<String, Object> item, View row) {
		String name = value(item, "gm_name");
		// Ends the method for any row with a real gm_id, and also for any name other than "add" or
		// "del".
		if (!value(item, "gm_id").equals("") || !(name.equals("add") || name.equals("del"))) {
			return;
		}
		ImageView logo = (ImageView) row.findViewById(R.id.tv_logo);
		if (logo != null) {
			logo.setImageResource(name.equals("add") ? R.drawable.icon_map_add : R.drawable.icon_map_del);
		}
		TextView tv = (TextView) row.findViewById(R.id.tv_name);
		if (tv != null) {
			// Clears the name the base binding wrote, so the tile shows only its icon.
			tv.setText("");
		}
	}
}

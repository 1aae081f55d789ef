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
public class GMListAdapter extends KeyRowAdapter {

	public GMListAdapter(Context context, GITMApplication app, String tag,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, app, tag, null, data, resource, from, to);
	}

	@Override
	protected void image(ImageView iv, String url) {
		if (!url.equals("")) {
			Function.setZFMap(mApp, mTag, iv, url, dp(48));
		}
	}

	@Override
	protected void bindRow(View row, HashMap<String, Object> item, int position) {
		String name = text(item, "gm_name");
		if (!text(item, "gm_id").equals("") || !(name.equals("add") || name.equals("del"))) {
			return;
		}
		ImageView logo = (ImageView) row.findViewById(R.id.tv_logo);
		if (logo != null) {
			logo.setImageResource(name.equals("add") ? R.drawable.icon_map_add : R.drawable.icon_map_del);
		}
		TextView tv = (TextView) row.findViewById(R.id.tv_name);
		if (tv != null) {
			tv.setText("");
		}
	}
}

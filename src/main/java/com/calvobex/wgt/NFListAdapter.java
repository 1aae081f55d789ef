package com.calvobex.wgt;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.calvobex.main.GITMApplication;
import com.ralbevia.main.Function;

import java.util.HashMap;
import java.util.List;

/**
 * Member search rows (searchfriend, searchmyfriends): avatar, name and a second line (remark).
 * The listener is accepted as the callers pass it; no row view needs it, the rows are item-clicked.
 */
public class NFListAdapter extends RowAdapter {

	public NFListAdapter(Context context, GITMApplication app, String tag, View.OnClickListener listener,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		// The listener is dropped: null goes to the base, so no view gets it.
		super(context, app, tag, null, data, resource, from, to, new int[0], null);
		html = false;
	}

	@Override
	protected void bindImage(ImageView iv, String key, String url) {
		if (!url.equals("")) {
			// Avatars are always round and 48dp wide here, whatever the view id.
			Function.setCircleMap(app, tag, iv, url, dp(48));
		}
	}
}

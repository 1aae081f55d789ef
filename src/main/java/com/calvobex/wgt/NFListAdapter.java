package com.calvobex.wgt;

import android.content.Context;
import android.view.View;

import com.calvobex.main.GITMApplication;

import java.util.HashMap;
import java.util.List;

/**
 * Member search rows (searchfriend, searchmyfriends): avatar, name and a second line (remark).
 * The listener is accepted as the callers pass it; no row view needs it, the rows are item-clicked.
 */
public class NFListAdapter extends KeyRowAdapter {

	public NFListAdapter(Context context, GITMApplication app, String tag, View.OnClickListener listener,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, app, tag, null, data, resource, from, to);
	}
}

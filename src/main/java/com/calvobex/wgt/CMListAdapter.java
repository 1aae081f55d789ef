package com.calvobex.wgt;

import android.content.Context;

import com.calvobex.main.GITMApplication;

import java.util.HashMap;
import java.util.List;

/** Comment rows of a discovery post: avatar, name, time and the (HTML) comment text. */
public class CMListAdapter extends RowAdapter {

	public CMListAdapter(Context context, GITMApplication app, String tag, List<HashMap<String, Object>> data,
			int resource, String[] from, int[] to) {
		// html stays true, so comment text is rendered as HTML. No view gets a listener.
		super(context, app, tag, null, data, resource, from, to, new int[0], null);
	}
}

package com.calvobex.wgt;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvobex.main.GITMApplication;
import com.calvobex.main.R;

import java.util.HashMap;
import java.util.List;

/**
 * Case list rows: cover, title, area and upvote count; the upvote count is clickable and shows a
 * full heart when al_up_state is "1".
 */
public class ALListAdapter extends RowAdapter {

	public ALListAdapter(Context context, GITMApplication app, String tag, View.OnClickListener listener,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		// tv_upvote gets the row position as its tag and the listener.
		super(context, app, tag, listener, data, resource, from, to, new int[] { R.id.tv_upvote }, null);
	}

	@Override
	protected void bindRow(int position, HashMap<String, Object> item, View row) {
		TextView tv = (TextView) row.findViewById(R.id.tv_upvote);
		// Any al_up_state other than "1", including a missing one, shows the empty heart.
		if (tv != null)
			tv.setCompoundDrawablesWithIntrinsicBounds(value(item, "al_up_state").equals("1") ? R.drawable.icon_heat : R.drawable.icon_un_heat, 0, 0, 0);
	}
}

package com.calvobex.wgt;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvobex.main.GITMApplication;
import com.calvobex.main.R;

import java.util.HashMap;
import java.util.List;

/**
 * Discovery feed rows (found, personalFound): avatar, name, age, text, photo strip, upvote count with
 * its heart by m_upstate, and reply count; upvote and reply carry the row position for the listener.
 */
public class FXListAdapter extends RowAdapter {

	public FXListAdapter(Context context, GITMApplication app, String tag, View.OnClickListener listener,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		// Both views get the row position as an Integer tag, so the listener can find the item.
		super(context, app, tag, listener, data, resource, from, to, new int[] { R.id.tv_mupvote, R.id.tv_mreply }, null);
		// Post text is shown as typed, not parsed as HTML.
		html = false;
	}

	@Override
	protected void bindRow(int position, HashMap<String, Object> item, View row) {
		TextView up = (TextView) row.findViewById(R.id.tv_mupvote);
		if (up != null) {
			// Only "1" shows the full heart.
			up.setCompoundDrawablesWithIntrinsicBounds(value(item, "m_upstate").equals("1")
					? R.drawable.icon_heat : R.drawable.icon_un_heat, 0, 0, 0);
		}
	}
}

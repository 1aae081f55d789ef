/*
 * Shows each brand category as a row whose ll_content box holds that category's sub-types in lines
 * of four inflated cells. The base adapter binds the category fields, then bindRow adds the
 * sub-type cells and gives each one the listener.
 */
package com.calvobex.wgt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvobex.main.GITMApplication;
import com.calvobex.main.R;

import java.util.HashMap;
import java.util.List;

/**
 * Brand category rows: the category name over its sub-types, four cells (btlist_sub_item) a line;
 * each cell (ll_sb_bt) is clickable with the String tag "position=subposition".
 */
public class BTListAdapter extends RowAdapter {
	/**
	 * Also used as the weight sum, so every cell takes one quarter of its line.
	 */
	private static final int COLUMNS = 4;
	/**
	 * Parallel to categories: entry i holds the sub-types shown under category row i.
	 */
	private final List<List<HashMap<String, Object>>> subTypes;

	public BTListAdapter(Context context, GITMApplication app, String tag, View.OnClickListener listener,
			List<HashMap<String, Object>> categories, List<List<HashMap<String, Object>>> subTypes, int resource,
			String[] from, int[] to) {
		super(context, app, tag, listener, categories, resource, from, to, new int[0], null);
		this.subTypes = subTypes;
	}

	@Override
	protected void bindRow(int position, HashMap<String, Object> item, View row) {
		LinearLayout box = (LinearLayout) row.findViewById(R.id.ll_content);
		// A category with no matching sub-type list just shows its name.
		if (box == null || position >= subTypes.size())
			return;
		List<HashMap<String, Object>> subs = subTypes.get(position);
		LinearLayout line = null;
		for (int s = 0; s < subs.size(); s++) {
			// Starts a new line every four cells; six sub-types give a line of four and a line of
			// two, and the two keep their quarter width.
			if (s % COLUMNS == 0) {
				line = new LinearLayout(context);
				line.setWeightSum(COLUMNS);
				box.addView(line);
			}
			View cell = LayoutInflater.from(context).inflate(R.layout.btlist_sub_item, line, false);
			cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			((TextView) cell.findViewById(R.id.tv_gname)).setText(value(subs.get(s), "bbt_name"));
			bindImage((ImageView) cell.findViewById(R.id.iv_gmap), "bbt_logo", value(subs.get(s), "bbt_logo"));
			// Row 2, cell 5 gives "2=5", which the listener can split to find the sub-type.
			cell.setTag(position + "=" + s);
			cell.setOnClickListener(listener);
			// Cells are added to the box on each bind; this does not pile up because the base
			// getView inflates a fresh row every time.
			line.addView(cell);
		}
	}
}

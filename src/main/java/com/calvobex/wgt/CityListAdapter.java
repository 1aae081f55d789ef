package com.calvobex.wgt;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvobex.main.R;

import java.util.HashMap;
import java.util.List;

/**
 * City rows grouped by index letter (cpy, shown on the first row of its group); the row with
 * isselect "1" is the current city and shows in red.
 */
public class CityListAdapter extends RowAdapter {

	public CityListAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		// cpy shows only where it differs from the previous row, so the data must be sorted by it.
		super(context, null, null, null, data, resource, from, to, new int[0], "cpy");
	}

	@Override
	protected void bindRow(int position, HashMap<String, Object> item, View row) {
		TextView tv = (TextView) row.findViewById(R.id.tv_cname);
		// Any isselect other than "1" gets the normal dark text.
		if (tv != null)
			tv.setTextColor(value(item, "isselect").equals("1") ? 0xffff6666 : 0xff333333);
	}
}

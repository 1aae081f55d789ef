package com.calvobex.wgt;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.calvobex.main.GITMApplication;
import com.calvobex.main.R;

import java.util.HashMap;
import java.util.List;

/**
 * Friend and group member rows: avatar and name, friends grouped by index letter (f_py); the
 * selection mark follows f_isselect ("2" already a member) or gm_state ("2" not selectable, hidden).
 */
public class FDListAdapter extends RowAdapter {

	public FDListAdapter(Context context, GITMApplication app, String tag, List<HashMap<String, Object>> data,
			int resource, String[] from, int[] to) {
		// The f_py letter shows only on the first row of a run, so friends must be sorted by it.
		super(context, app, tag, null, data, resource, from, to, new int[0], "f_py");
	}

	@Override
	protected void bindRow(int position, HashMap<String, Object> item, View row) {
		ImageView iv = (ImageView) row.findViewById(R.id.iv_isselect);
		// Member rows are told apart by having gm_state. For them any state other than "0" or "1"
		// hides the mark. A friend's other states show icon_haschoice.
		if (item.containsKey("gm_state"))
			showState(iv, value(item, "gm_state"), R.drawable.icon_unchoice, R.drawable.icon_choice, 0);
		else
			showState(iv, value(item, "f_isselect"), R.drawable.icon_unchoice, R.drawable.icon_choice, R.drawable.icon_haschoice);
	}
}

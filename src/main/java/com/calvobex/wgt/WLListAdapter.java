package com.calvobex.wgt;

import android.content.Context;
import android.view.View;
import android.content.Intent;
import android.widget.TextView;

import com.calvobex.main.GITMApplication;
import com.calvobex.main.R;
import com.calvobex.main.wkcheckResultActivity;
import com.calvobex.main.wkcheckSetActivity;

import java.util.HashMap;
import java.util.List;

/**
 * Acceptance-check rows (workCheck): poster avatar, name, age, text and photo strip, and a button that
 * opens the check form (m_state "0") or the check result (otherwise) for the row's ys_id.
 */
public class WLListAdapter extends RowAdapter {

	public WLListAdapter(Context context, GITMApplication app, String tag,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		// No shared listener is passed; the button's click handler is set per row in bindRow.
		super(context, app, tag, null, data, resource, from, to, new int[0], null);
		html = false;
	}

	@Override
	protected void bindRow(int position, HashMap<String, Object> item, View row) {
		TextView tv = (TextView) row.findViewById(R.id.tv_tocheck);
		if (tv == null) {
			return;
		}
		// Read at bind time. Any m_state other than "0" opens the result screen.
		final boolean toCheck = value(item, "m_state").equals("0");
		final String ysId = value(item, "ys_id");
		tv.setText(toCheck ? R.string.tv_o_tocheck : R.string.tv_o_checkresult);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the screen chosen when the row was bound, with that row's ys_id.
				context.startActivity(new Intent(context, toCheck ? wkcheckSetActivity.class : wkcheckResultActivity.class)
						.putExtra("ys_id", ysId));
			}
		});
	}
}

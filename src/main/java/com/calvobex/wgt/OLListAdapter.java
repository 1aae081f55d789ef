package com.calvobex.wgt;

import android.content.Context;
import android.view.View;

import com.calvobex.main.GITMApplication;
import com.calvobex.main.R;

import java.util.HashMap;
import java.util.List;

/**
 * Order rows (myorders, refund, selectOrder): provider logo, name, order id and time; where the row
 * has them, a cancel button while the order is open and unpaid (o_state 0/1) and a delete button once
 * it is cancelled (5) or finished (6), both tagged with the row position.
 */
public class OLListAdapter extends RowAdapter {

	public OLListAdapter(Context context, GITMApplication app, String tag, View.OnClickListener listener,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		// Rows whose layout lacks either button still bind; show() skips missing views.
		super(context, app, tag, listener, data, resource, from, to, new int[] { R.id.tv_cancel, R.id.tv_del }, null);
		html = false;
	}

	@Override
	protected void bindRow(int position, HashMap<String, Object> item, View row) {
		String state = value(item, "o_state");
		// Cancel shows for o_state "0" or "1" unless o_paystate is "1". A missing pay state counts
		// as unpaid.
		boolean open = (state.equals("0") || state.equals("1")) && !value(item, "o_paystate").equals("1");
		show(row.findViewById(R.id.tv_cancel), open);
		// Delete shows only for "5" and "6". Other states show neither button.
		show(row.findViewById(R.id.tv_del), state.equals("5") || state.equals("6"));
	}

	private static void show(View v, boolean visible) {
		if (v != null) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}

package com.calvobex.wgt;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.calvobex.main.GITMApplication;
import com.calvobex.main.R;
import com.ralbevia.main.Function;

import java.util.HashMap;
import java.util.List;

/**
 * Order rows (myorders, refund, selectOrder): provider logo, name, order id and time; where the row
 * has them, a cancel button while the order is open and unpaid (o_state 0/1) and a delete button once
 * it is cancelled (5) or finished (6), both tagged with the row position.
 */
public class OLListAdapter extends KeyRowAdapter {

	public OLListAdapter(Context context, GITMApplication app, String tag, View.OnClickListener listener,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, app, tag, listener, data, resource, from, to);
	}

	@Override
	protected void image(ImageView iv, String url) {
		if (!url.equals("")) {
			Function.setCKMap(mApp, mTag, iv, url, dp(64), dp(64));
		}
	}

	@Override
	protected void bindRow(View row, HashMap<String, Object> item, int position) {
		String state = text(item, "o_state");
		boolean open = (state.equals("0") || state.equals("1")) && !text(item, "o_paystate").equals("1");
		show(row.findViewById(R.id.tv_cancel), open, position);
		show(row.findViewById(R.id.tv_del), state.equals("5") || state.equals("6"), position);
	}

	private void show(View v, boolean visible, int position) {
		if (v != null) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
			listen(v, position);
		}
	}
}

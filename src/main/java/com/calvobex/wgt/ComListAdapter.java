package com.calvobex.wgt;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.calvobex.main.GITMApplication;
import com.calvobex.main.R;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of knowledge items, designers, managers, stewards and brands; the background picture
 * (iv_personal_bg) is clickable and m_sex ("1" boy, "0" girl) shows as an icon.
 */
public class ComListAdapter extends RowAdapter {

	public ComListAdapter(Context context, GITMApplication app, String tag, View.OnClickListener listener,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, app, tag, listener, data, resource, from, to, new int[] { R.id.iv_personal_bg }, null);
	}

	@Override
	protected void bindImage(ImageView iv, String key, String url) {
		// m_sex holds a state, not a URL. "1" shows the boy icon, "0" the girl icon, and any other
		// value hides the view.
		if (key.equals("m_sex"))
			showState(iv, url, R.drawable.icon_girl, R.drawable.icon_boy, 0);
		else
			super.bindImage(iv, key, url);
	}
}

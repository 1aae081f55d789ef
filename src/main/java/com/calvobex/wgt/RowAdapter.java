package com.calvobex.wgt;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvobex.main.GITMApplication;
import com.calvobex.main.R;
import com.ralbevia.main.Function;

import java.util.HashMap;
import java.util.List;

/**
 * Base of the app's row adapters: binds each from key to its to view (TextView as HTML text,
 * RatingBar as rating, ImageView loaded from the URL through the app's image cache under the
 * screen's tag, LinearLayout as a strip of the comma-separated photo URLs), and gives the clickIds
 * views the row position as an Integer tag and the listener.
 */
abstract class RowAdapter extends SimpleAdapter {
	protected final Context context;
	protected final GITMApplication app;
	protected final String tag;
	protected final View.OnClickListener listener;
	protected final List<HashMap<String, Object>> data;
	private final int resource;
	private final String[] from;
	private final int[] to;
	private final int[] clickIds;
	private final String indexKey;
	/** False binds TextViews as plain text. */
	protected boolean html = true;

	/** clickIds: views given the listener; indexKey: key of the index letter shown once per group, or null. */
	RowAdapter(Context context, GITMApplication app, String tag, View.OnClickListener listener, List<HashMap<String, Object>> data,
			int resource, String[] from, int[] to, int[] clickIds, String indexKey) {
		// data still goes to SimpleAdapter, whose getCount and getItem serve the list; SideBar
		// relies on getItem. getView is fully replaced.
		super(context, data, resource, from, to);
		this.context = context;
		this.app = app;
		this.tag = tag;
		this.listener = listener;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		this.clickIds = clickIds;
		this.indexKey = indexKey;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row each time, so a late image callback never lands on a reused row.
		View row = LayoutInflater.from(context).inflate(resource, parent, false);
		HashMap<String, Object> item = data.get(position);
		for (int i = 0; i < to.length; i++) {
			View v = row.findViewById(to[i]);
			// A missing key binds as "", so no binder sees null.
			String s = value(item, from[i]);
			// With html on, tags and entities are rendered. A non-numeric rating shows as 0.
			if (v instanceof TextView)
				((TextView) v).setText(html ? Html.fromHtml(s) : s);
			else if (v instanceof RatingBar)
				((RatingBar) v).setRating(parseFloat(s));
			else if (v instanceof ImageView)
				bindImage((ImageView) v, from[i], s);
			else if (v instanceof LinearLayout)
				photos((LinearLayout) v, s);
			// The index letter shows only when it differs from the previous row. For example,
			// "A","A","B" shows it on rows 0 and 2, so each group must be contiguous.
			if (v != null && from[i].equals(indexKey))
				v.setVisibility(position > 0 && s.equals(value(data.get(position - 1), indexKey)) ? View.GONE : View.VISIBLE);
		}
		for (int id : clickIds) {
			View v = row.findViewById(id);
			// Without a listener, no view is tagged.
			if (v != null && listener != null) {
				v.setTag(position);
				v.setOnClickListener(listener);
			}
		}
		// Runs last, so a subclass can override what the generic binding set.
		bindRow(position, item, row);
		return row;
	}

	/** Loads url into iv: avatars round, views of fixed height cropped to their size, others scaled to their width. */
	protected void bindImage(ImageView iv, String key, String url) {
		if (url.length() == 0)
			return;
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		// A width of 0, MATCH_PARENT or WRAP_CONTENT (not positive) falls back to the screen
		// width.
		int w = lp.width > 0 ? lp.width : context.getResources().getDisplayMetrics().widthPixels;
		// These two ids are avatars and load round.
		if (iv.getId() == R.id.iv_logo || iv.getId() == R.id.tv_fmap)
			Function.setCircleMap(app, tag, iv, url, w);
		else if (lp.height > 0)
			Function.setCKMap(app, tag, iv, url, w, lp.height);
		else
			Function.setZFMap(app, tag, iv, url, w);
	}

	/** Fills ll with a small square image for each non-empty url of the comma-separated list. */
	private void photos(LinearLayout ll, String maps) {
		ll.removeAllViews();
		int size = dp(72);
		// "a,,b" gives two images. An empty string gives none and hides the strip.
		for (String url : maps.split(",")) {
			if (url.trim().length() == 0)
				continue;
			ImageView iv = new ImageView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(0, 0, dp(5), 0);
			iv.setLayoutParams(lp);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The placeholder shows until the image arrives.
			iv.setImageResource(R.drawable.icon_act_des_bg);
			Function.setCKMap(app, tag, iv, url.trim(), size, size);
			ll.addView(iv);
		}
		ll.setVisibility(ll.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	/** Binds what depends on more than one key; nothing by default. */
	protected void bindRow(int position, HashMap<String, Object> item, View row) {
	}

	protected int dp(float d) {
		// Truncates: 48dp at density 1.5 is 72px, and 72dp at density 2.75 is 198px.
		return (int) (d * context.getResources().getDisplayMetrics().density);
	}

	protected static String value(HashMap<String, Object> item, String key) {
		Object o = item.get(key);
		return o == null ? "" : o.toString();
	}

	private static float parseFloat(String s) {
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Shows iv with one of the drawables by a "0"/"1"/other state; 0 for a drawable hides it. */
	protected static void showState(ImageView iv, String state, int off, int on, int other) {
		if (iv == null)
			return;
		// "1" maps to on and "0" to off. Anything else, including "", maps to other.
		int res = state.equals("1") ? on : state.equals("0") ? off : other;
		iv.setVisibility(res == 0 ? View.GONE : View.VISIBLE);
		if (res != 0)
			iv.setImageResource(res);
	}
}

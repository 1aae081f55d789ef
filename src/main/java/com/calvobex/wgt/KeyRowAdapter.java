package com.calvobex.wgt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvobex.main.GITMApplication;
import com.calvobex.main.R;
import com.ralbevia.main.Function;

import java.util.HashMap;
import java.util.List;

/**
 * Base of the row adapters FX, GM, GP, NF, OL, UP and WL: inflates a fresh row, binds each from-key
 * to its view (TextView text, ImageView image, LinearLayout photo strip) and lets subclasses add
 * state and click handling.
 */
abstract class KeyRowAdapter extends SimpleAdapter {
	protected final Context mContext;
	protected final GITMApplication mApp;
	protected final String mTag;
	protected final View.OnClickListener mListener;
	private final LayoutInflater mInflater;
	private final List<HashMap<String, Object>> mList;
	private final int mResource;
	private final String[] mFrom;
	private final int[] mTo;

	KeyRowAdapter(Context context, GITMApplication app, String tag, View.OnClickListener listener,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
		mApp = app;
		mTag = tag;
		mListener = listener;
		mInflater = LayoutInflater.from(context);
		mList = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row each time, so a late image callback never lands on a reused row.
		View row = mInflater.inflate(mResource, parent, false);
		HashMap<String, Object> item = mList.get(position);
		for (int i = 0; i < mTo.length; i++) {
			View v = row.findViewById(mTo[i]);
			String value = text(item, mFrom[i]);
			if (v instanceof TextView) {
				((TextView) v).setText(value);
			} else if (v instanceof ImageView) {
				image((ImageView) v, value);
			} else if (v instanceof LinearLayout) {
				photos((LinearLayout) v, value);
			}
		}
		bindRow(row, item, position);
		return row;
	}

	/** Loads one bound image; by default a round avatar. */
	protected void image(ImageView iv, String url) {
		if (!url.equals("")) {
			Function.setCircleMap(mApp, mTag, iv, url, dp(48));
		}
	}

	/** Row state and click handling after the keys are bound. */
	protected void bindRow(View row, HashMap<String, Object> item, int position) {
	}

	/** Tags v with the row position and gives it the caller's listener. */
	protected void listen(View v, int position) {
		if (v != null && mListener != null) {
			v.setTag(Integer.valueOf(position));
			v.setOnClickListener(mListener);
		}
	}

	protected int dp(float d) {
		return (int) (d * mContext.getResources().getDisplayMetrics().density);
	}

	protected static String text(HashMap<String, Object> item, String key) {
		Object o = item.get(key);
		return o == null ? "" : o.toString();
	}

	/** Fills ll with a small square image for each non-empty url of the comma-separated list. */
	private void photos(LinearLayout ll, String maps) {
		ll.removeAllViews();
		int size = dp(72);
		for (String url : maps.split(",")) {
			if (url.trim().equals("")) {
				continue;
			}
			ImageView iv = new ImageView(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(0, 0, dp(5), 0);
			iv.setLayoutParams(lp);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageResource(R.drawable.icon_act_des_bg);
			Function.setCKMap(mApp, mTag, iv, url.trim(), size, size);
			ll.addView(iv);
		}
		ll.setVisibility(ll.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}
}

/*
 * Adds two steps to SimpleAdapter's row binding for the album list. getView lets the superclass
 * fill the row, then shows the iv_select badge only when the row map's "ab_isselect" is "1" and
 * hides it otherwise. setViewImage, which SimpleAdapter calls for image columns, shows a
 * placeholder for an empty value and otherwise loads the path through Function.setPICMap at a 60
 * dp target size.
 */
package com.ralbevia.wxpic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.ralbevia.main.CUApplication;
import com.ralbevia.main.Function;
import com.ralbevia.main.R;

import java.util.HashMap;
import java.util.List;

/**
 * SimpleAdapter for the album list of the picture picker: a thumbnail per album ("ab_thumbnail")
 * and a badge on the album shown ("ab_isselect" = "1").
 */
public class AlbumAdapter extends SimpleAdapter {
	private final CUApplication mCUApplication;
	private final String TAG;
	private final List<HashMap<String, Object>> mList;
	private final int size;

	public AlbumAdapter(Context context, CUApplication app, String TAG, List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.mCUApplication = app;
		this.TAG = TAG;
		this.mList = data;
		// 60 dp in pixels, for example 120 at density 2.0; passed to the image loader as the
		// target size.
		this.size = (int) (60 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		HashMap<String, Object> map = mList.get(position);
		ImageView select = (ImageView) v.findViewById(R.id.iv_select);
		// INVISIBLE rather than GONE keeps the row layout the same whether or not the badge shows.
		select.setVisibility("1".equals(map.get("ab_isselect")) ? View.VISIBLE : View.INVISIBLE);
		return v;
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		if (value.equals("")) {
			v.setImageResource(R.drawable.cu_empty_photo);
		} else {
			Function.setPICMap(mCUApplication, TAG, v, value, size);
		}
	}
}

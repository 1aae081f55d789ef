/*
 * Shows a dialog with three linked wheels for province, city and county, filled from AreaData's
 * nested arrays. Each wheel shows one TextInfo list that is cleared and refilled in place when a
 * higher wheel settles, so the adapter and the dialog share the same list object. When a fling
 * ends, the selected position becomes an index and the change cascades: a new province reloads
 * cities and counties, and a new city reloads counties. Confirming passes "province-city-county"
 * to the OnBackClickListener and dismisses the dialog.
 */
package com.ralbevia.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevia.wheelview.TosGallery;
import com.ralbevia.wheelview.Utils;
import com.ralbevia.wheelview.WheelView2;

import java.util.ArrayList;

public class AreaDialog extends Dialog {
	private Context mContext;
	private View mView;
	private WheelView2 wv_province;
	private WheelView2 wv_city;
	private WheelView2 wv_area;
	/**
	 * These are the current indices into AreaData: int_province and int_city index the CITIES and
	 * COUNTIES arrays, and int_area indexes the county list.
	 */
	private int int_province = 0;
	private int int_city = 0;
	private int int_area = 0;

	ArrayList<TextInfo> mProvinces = new ArrayList<AreaDialog.TextInfo>();
	ArrayList<TextInfo> mCities = new ArrayList<AreaDialog.TextInfo>();
	ArrayList<TextInfo> mAreas = new ArrayList<AreaDialog.TextInfo>();
	
	public static interface OnBackClickListener {
		void onClick(String area);
	}
	private OnBackClickListener mOnBackClickListener = null;

	/**
	 * 内部提供的数据结构
	 * */
	protected class TextInfo {
		/**
		 * Field initializers run before this body, so mColor starts as the black colour and is
		 * replaced by blue only when isSelected is true; every caller here passes false.
		 */
		public TextInfo(int index, String text, boolean isSelected) {
			mIndex = index;
			mText = text;
			mIsSelected = isSelected;
			if (isSelected) {
				mColor = mContext.getResources().getColor(R.color.cu_cr_blue1);
			}
		}

		public int mIndex;
		public String mText;
		public boolean mIsSelected = false;
		public int mColor = mContext.getResources().getColor(R.color.cu_cr_black1);
	}

	public AreaDialog(Context context, OnBackClickListener listener) {
		super(context, R.style.cu_iDialog2);
		mContext = context;
		mOnBackClickListener = listener;
	}
	
	/**
	 * Joins the three current names with hyphens; for example, indices 0, 0, 0 give the first
	 * province, its first city and that city's first county. Each index must lie within its list.
	 */
	private String getArea(){
		return mProvinces.get(int_province).mText+"-"+mCities.get(int_city).mText
				+"-"+mAreas.get(int_area).mText;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog width is the screen width less 50dp in pixels; at density 2.0 on a 1080-pixel
		// screen that is 1080 − 100 = 980 pixels.
		int dWidth = mContext.getResources().getDisplayMetrics().widthPixels
				- (int) (50 * (mContext.getResources().getDisplayMetrics().density));
		mView = LayoutInflater.from(mContext).inflate(R.layout.cu_area_dialog, null);
		setContentView(mView, new ViewGroup.LayoutParams(dWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		((TextView) mView.findViewById(R.id.cu_tv_cancel)).setOnClickListener(clickListener);
		((TextView) mView.findViewById(R.id.cu_tv_yes)).setOnClickListener(clickListener);
		((TextView) mView.findViewById(R.id.cu_tv_title)).setText(
				mContext.getResources().getString(R.string.cu_tv_area_tab));
		
		// The initial lists load every province, then the cities of province 0 and the counties of
		// its city 0, matching the zero indices set here.
		int len = AreaData.PROVINCES.length;
		for (int i = 0; i < len; i++) {
			mProvinces.add(new TextInfo(i, AreaData.PROVINCES[i], false));
		}
		int_province = 0;
		len = AreaData.CITIES[int_province].length;
		for (int i = 0; i < len; i++) {
			mCities.add(new TextInfo(i, AreaData.CITIES[int_province][i]+"", false));
		}
		int_city = 0;
		len = AreaData.COUNTIES[int_province][int_city].length;
		for (int i = 0; i < len; i++) {
			mAreas.add(new TextInfo(i, AreaData.COUNTIES[int_province][int_city][i]+"", false));
		}
		
		wv_province = (WheelView2) mView.findViewById(R.id.cu_wv_province);
		wv_province.setOnEndFlingListener(mListener);
		wv_province.setSoundEffectsEnabled(true);
		// Each wheel gets its own adapter bound to the dialog's list object, so later
		// clear-and-refill calls appear once setData notifies the adapter.
		wv_province.setAdapter(new WheelTextAdapter(mContext));
		((WheelTextAdapter) wv_province.getAdapter()).setData(mProvinces);
		
		wv_city = (WheelView2) mView.findViewById(R.id.cu_wv_city);
		wv_city.setOnEndFlingListener(mListener);
		wv_city.setSoundEffectsEnabled(true);
		wv_city.setAdapter(new WheelTextAdapter(mContext));
		((WheelTextAdapter) wv_city.getAdapter()).setData(mCities);
		
		wv_area = (WheelView2) mView.findViewById(R.id.cu_wv_area);
		wv_area.setOnEndFlingListener(mListener);
		wv_area.setSoundEffectsEnabled(true);
		wv_area.setAdapter(new WheelTextAdapter(mContext));
		((WheelTextAdapter) wv_area.getAdapter()).setData(mAreas);
		
		wv_province.setSelection(int_province);
		wv_city.setSelection(int_city);
		wv_area.setSelection(0);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cu_tv_cancel) {
				dismiss();
			}
			if (v.getId() == R.id.cu_tv_yes) {
				// Reports the combined name to the listener given in the constructor before the
				// dialog closes.
				mOnBackClickListener.onClick(getArea());
				dismiss();
			}
		}
	};
	
	private void setProvince(int pro){
		// Choosing the same province again does nothing, which leaves the city and county wheels
		// where they are.
		if(pro != int_province){
			int_province = pro;
			mCities.clear();
			int len = AreaData.CITIES[int_province].length;
			for (int i = 0; i < len; i++) {
				mCities.add(new TextInfo(i, AreaData.CITIES[int_province][i]+"", false));
			}
			((WheelTextAdapter) wv_city.getAdapter()).setData(mCities);
			// The city index resets to 0 before counties are rebuilt, because COUNTIES is indexed
			// by the new province and this city; an old city index could exceed the new province's
			// city count.
			int_city = 0;
			mAreas.clear();
			len = AreaData.COUNTIES[int_province][int_city].length;
			for (int i = 0; i < len; i++) {
				mAreas.add(new TextInfo(i, AreaData.COUNTIES[int_province][int_city][i]+"", false));
			}
			((WheelTextAdapter) wv_area.getAdapter()).setData(mAreas);
			// the new lists start at their first city and county
			wv_city.setSelection(0);
			wv_area.setSelection(0);
		}
	}
	
	private void setCity(int city){
		// Only counties depend on the city, so only that wheel is rebuilt and reset to its first
		// entry.
		if(city != int_city){
			int_city = city;
			mAreas.clear();
			int len = AreaData.COUNTIES[int_province][int_city].length;
			for (int i = 0; i < len; i++) {
				mAreas.add(new TextInfo(i, AreaData.COUNTIES[int_province][int_city][i]+"", false));
			}
			((WheelTextAdapter) wv_area.getAdapter()).setData(mAreas);
			wv_area.setSelection(0);
		}
	}
	
	private void setArea(int area){
		// Only the index is stored, since counties have nothing below them to reload.
		if(area != int_area){
			int_area = area;			
		}
	}
	
	private TosGallery.OnEndFlingListener mListener = new TosGallery.OnEndFlingListener() {

		@Override
		public void onEndFling(TosGallery v) {
			// The wheel's position indexes the list it shows; since mIndex equals position for
			// every entry built here, the index passed on is the same number.
			int pos = v.getSelectedItemPosition();
			if (v == wv_province) {
				TextInfo info = mProvinces.get(pos);
				setProvince(info.mIndex);
			} else if (v == wv_city) {
				TextInfo info = mCities.get(pos);
				setCity(info.mIndex);
			} else if (v == wv_area) {
				TextInfo info = mAreas.get(pos);
				setArea(info.mIndex);
			}
		}
	};
	
	/**
	 * 滚轮文本的Adapter
	 */
	protected class WheelTextAdapter extends BaseAdapter {
		/**
		 * This refers to the dialog's list rather than a copy, so clearing that list empties this
		 * adapter's view of the data until setData is called.
		 */
		ArrayList<TextInfo> mData = null;
		int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
		int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		Context mContext = null;

		public WheelTextAdapter(Context context) {
			mContext = context;
			mHeight = (int) Utils.pixelToDp(mContext, mHeight);
		}

		public void setData(ArrayList<TextInfo> data) {
			mData = data;
			notifyDataSetChanged();
		}

		public void setItemSize(int width, int height) {
			mWidth = width;
			mHeight = (int) Utils.pixelToDp(mContext, height);
		}

		@Override
		public int getCount() {
			// With no data set yet, the wheel has zero items.
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = null;
			// A new TextView is built only when no recycled view is given; a recycled view keeps
			// its size, gravity and text size, and only gets new text and colour below.
			if (convertView == null) {
				convertView = new TextView(mContext);
				convertView.setLayoutParams(new TosGallery.LayoutParams(mWidth, mHeight));
				textView = (TextView) convertView;
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				textView.setTextColor(mContext.getResources().getColor(R.color.cu_cr_black1));
			}
			if (textView == null) {
				textView = (TextView) convertView;
			}

			// Any failure reading the item, such as a position past the list end, is logged, and
			// the view is returned with its previous text.
			try {
				TextInfo info = mData.get(position);
				textView.setText(info.mText);
				textView.setTextColor(info.mColor);
			} catch (Exception e) {
				Log.i("", "tag ssss==s=s=s=s" + e.getMessage() + "== pt ==" + position);
			}
			return convertView;
		}
	}
}

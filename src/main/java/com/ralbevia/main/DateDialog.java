/*
 * Shows a dialog with three wheels for year, month and day and hands the chosen date back as a
 * string. onCreate fills the year and month lists once, and prepareDayData builds the day list for
 * the current year and month. Each wheel's end-of-fling listener maps the selected position to a
 * TextInfo value and stores it in int_year, int_month or int_day. A change of month or year
 * rebuilds the day list, because its length depends on both. The confirm button formats the three
 * fields and passes the result to OnBackClickListener.
 */
package com.ralbevia.main;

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
import java.util.Calendar;

public class DateDialog extends Dialog {
	private Context mContext;
	private OnBackClickListener mOnBackClickListener;
	private View mView;
	/**
	 * Lists behind the three wheels. A wheel position indexes its list, and each entry's mIndex
	 * holds the real value: the year, the 0-based month, or the day counted from 1.
	 */
	ArrayList<TextInfo> mYears = new ArrayList<TextInfo>();
	ArrayList<TextInfo> mMonths = new ArrayList<TextInfo>();
	ArrayList<TextInfo> mDays = new ArrayList<TextInfo>();
	
	private String[] MONTH_NAME;
	
	private WheelView2 wv_day;
	private WheelView2 wv_month;
	private WheelView2 wv_year;
	private static final int DAYS_PER_MONTH[] = { 31, 28, 31, 30, 31, 30, 31,
			31, 30, 31, 30, 31 };
	/**
	 * int_month is 0-based like Calendar.MONTH. int_day stays 0 until the day wheel is flung, and
	 * formatDate then treats it as day 1.
	 */
	private int int_year = 0;
	private int int_month = 0;
	private int int_day = 0;
	
	/**
	 * Number of ten-year steps the year range reaches back from the current year.
	 */
	private int datetype = 0;
	
	public DateDialog(Context context,int dateType,
			OnBackClickListener mOnBackClickListener) {
		super(context, R.style.cu_iDialog2);
		this.mContext = context;
		this.mOnBackClickListener = mOnBackClickListener;
		datetype = dateType;
	}
	
	public DateDialog(Context context,
			OnBackClickListener mOnBackClickListener) {
		super(context, R.style.cu_iDialog2);
		this.mContext = context;
		this.mOnBackClickListener = mOnBackClickListener;
		datetype = 0;
	}
	
	/**
	 * Shifts the month to 1-based and pads month and day to two digits, so int_month 0 and int_day
	 * 7 give 01 and 07.
	 */
	private String formatDate() {
		if(int_day == 0){
			int_day = 1;
		}
		return String.format("%d-%02d-%02d", int_year, int_month + 1, int_day);
	}
	
	private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel only closes the dialog, while confirm first delivers the date and then
			// closes.
			if (v.getId() == R.id.cu_tv_cancel) {
				dismiss();
			}
			if (v.getId() == R.id.cu_tv_yes) {
				mOnBackClickListener.onClick(formatDate());
				dismiss();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog is the screen width less 50 dp, converted to pixels through the display
		// density.
		@SuppressWarnings("deprecation")
		int dWidth = mContext.getResources().getDisplayMetrics().widthPixels
				- (int) (50 * mContext.getResources().getDisplayMetrics().density);
		mView = LayoutInflater.from(mContext).inflate(R.layout.cu_date_dialog,
				null);
		this.setContentView(mView, new ViewGroup.LayoutParams(
				dWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		((TextView) findViewById(R.id.cu_tv_cancel))
				.setOnClickListener(clickListener);
		((TextView) findViewById(R.id.cu_tv_yes))
				.setOnClickListener(clickListener);
		
		((TextView) mView
				.findViewById(R.id.cu_tv_title))
				.setText(mContext.getResources().getString(
						R.string.cu_tv_date_tab));
		
		MONTH_NAME = mContext.getResources().getStringArray(R.array.cu_month_name);
		
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		
		// each step of datetype moves the first selectable year ten years back
		int startYear = year  ;
		startYear = startYear - (10 * datetype);
		// With datetype 2 the years run from 20 before to 50 after the current year, which is 71
		// entries, and the initial year selection is index 20.
		int endYear   = year + 50;
		
		for (int i = 0; i < MONTH_NAME.length ; i++) {
			mMonths.add(new TextInfo(i, MONTH_NAME[i], false));
		}
		for (int i = startYear; i <= endYear ; i++) {
			mYears.add(new TextInfo(i, i+"",false));
		}
		wv_year = (WheelView2) mView
				.findViewById(R.id.cu_wv_year);
		wv_year.setOnEndFlingListener(mListener);
		wv_year.setSoundEffectsEnabled(true);
		wv_year.setAdapter(new WheelTextAdapter(mContext));
		((WheelTextAdapter) wv_year.getAdapter()).setData(mYears);
		
		wv_month = (WheelView2) mView
				.findViewById(R.id.cu_wv_month);
		wv_month.setOnEndFlingListener(mListener);
		wv_month.setSoundEffectsEnabled(true);
		wv_month.setAdapter(new WheelTextAdapter(mContext));	
		((WheelTextAdapter) wv_month.getAdapter()).setData(mMonths);	
				
		wv_day = (WheelView2) mView
				.findViewById(R.id.cu_wv_day);
		wv_day.setOnEndFlingListener(mListener);
		wv_day.setSoundEffectsEnabled(true);
		wv_day.setAdapter(new WheelTextAdapter(mContext));
		// prepareDayData reads both fields and casts the day wheel's adapter, so the fields and
		// that adapter must be set before the call.
		int_year = year ;
		int_month = month;
		prepareDayData();
		wv_month.setSelection(month);
		wv_year.setSelection(year - startYear);
		// This only moves the wheel, and int_day stays 0, so confirming at once yields day 1.
		wv_day.setSelection(0);
	}

	private TosGallery.OnEndFlingListener mListener = new TosGallery.OnEndFlingListener() {

		@Override
		public void onEndFling(TosGallery v) {
			// The position is turned into a value through the matching list, so the year wheel at
			// position 3 yields startYear plus 3.
			int pos = v.getSelectedItemPosition();
			if (v == wv_day) {
				TextInfo info = mDays.get(pos);
				setDate(info.mIndex);
			} else if (v == wv_month) {
				TextInfo info = mMonths.get(pos);
				setMonth(info.mIndex);
			} else if (v == wv_year) {
				TextInfo info = mYears.get(pos);
				setYear(info.mIndex);
			}
		}
	};
	
	/**
	 * Only records the day, because the day list depends on month and year alone.
	 */
	private void setDate(int date) {
		if (date != int_day) {
			int_day = date;
		}
	}
	
	private void setMonth(int month) {
		if (month != int_month) {
			int_month = month;
			prepareDayData();
		}
	}

	/**
	 * A new year can switch February between 28 and 29 days, so the day list is rebuilt.
	 */
	private void setYear(int year) {
		if (year != int_year) {
			int_year = year;
			prepareDayData();
		}
	}
	
	/**
	 * Fills the list with days from 1 to the length of int_month, which must be 0 to 11 to index
	 * DAYS_PER_MONTH. For February, Function.isLeapYear picks 29 or 28, and the new list is pushed
	 * to the day wheel's adapter.
	 */
	private void prepareDayData() {
		mDays.clear();
		int days = DAYS_PER_MONTH[int_month];
		if (1 == int_month) {
			if(Function.isLeapYear(int_year)){
				days = 29;
			} else {
				days = 28;
			}
		}
		
		for (int i = 1; i <= days; i++) {
			mDays.add(new TextInfo(i, i+"", false));
		}
		
		((WheelTextAdapter) wv_day.getAdapter()).setData(mDays);
		// a shorter month keeps its last day, as the day wheel does
		if (int_day > days) {
			int_day = days;
		}
	}
	
	/**
	 * Shows TextInfo entries as centred 20 dp TextViews. getItem and getItemId carry no data, so
	 * callers map positions through their own lists.
	 */
	protected class WheelTextAdapter extends BaseAdapter {
		ArrayList<TextInfo> mData = null;
		int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
		int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		Context mContext = null;

		public WheelTextAdapter(Context context) {
			mContext = context;
			mHeight = (int) Utils.pixelToDp(context,mHeight);			
		}

		public void setData(ArrayList<TextInfo> data) {
			mData = data;
			notifyDataSetChanged();
		}

		public void setItemSize(int width, int height) {
			mWidth = width;
			mHeight = (int) Utils.pixelToDp(mContext,height);
		}

		@Override
		public int getCount() {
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
			// Only a new TextView gets its size, gravity and text size. A recycled convertView
			// just gets new text and colour.
			if (null == convertView) {
				convertView = new TextView(mContext);
				convertView.setLayoutParams(new TosGallery.LayoutParams(mWidth,
						mHeight));
				textView = (TextView) convertView;
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
				textView.setTextColor(mContext.getResources().getColor(R.color.cu_cr_black1));
			}
			if (textView == null) {
				textView = (TextView) convertView;
			}			
			// A position outside mData is logged, and the view keeps its previous text.
			try {
				TextInfo info = mData.get(position);
				textView.setText(info.mText);
				textView.setTextColor(info.mColor);
			} catch (Exception e) {
				Log.i("", "tag ssss==s=s=s=s"+e.getMessage() +"== pt =="+position);
			}
		
			return convertView;
		}
	}
	
	/**
	 * Reads the dialog's mContext for its colour. Selected entries get the blue colour and the
	 * rest get black, and every entry built here passes false.
	 */
	protected class TextInfo {
		public int mIndex;
		public String mText;
		public boolean mIsSelected = false;
		public int mColor = mContext.getResources().getColor(R.color.cu_cr_black1);

		public TextInfo(int index, String text, boolean isSelected) {
			mIndex = index;
			mText = text;
			mIsSelected = isSelected;
			if(isSelected){
				mColor = mContext.getResources().getColor(R.color.cu_cr_blue1);
			}			
		}
	}
	
	/**
	 * Receives the formatted date when confirm is pressed.
	 */
	public interface OnBackClickListener {
		public void onClick(String date);
	}
}

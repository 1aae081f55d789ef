/*
 * Shows a two-option dialog sized to the display width minus 50dp; tapping either option dismisses
 * it and passes 0 or 1 to an optional callback. onCreate wires both options to one shared click
 * handler, which stores the choice in a field before calling back.
 */
package com.ralbevia.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SexDialog extends Dialog {

	public interface OnBackClickListener {
		void onClick(int sex);
	}

	/**
	 * Last choice made: 0 for the men view, 1 for the women view; stays 0 until a tap.
	 */
	private int int_sex = 0;
	private View mView;
	private Context mContext;
	private OnBackClickListener mOnBackClickListener;

	public SexDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * Only this constructor sets the listener; the one-argument form shows the options and
	 * closes on a tap without telling anyone.
	 */
	public SexDialog(Context context, OnBackClickListener listener) {
		super(context, R.style.cu_iDialog2);
		this.mContext = context;
		this.mOnBackClickListener = listener;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int dWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		// On a 1080-pixel display at density 3.0, the width becomes 1080 − 150 = 930 pixels, with
		// wrapped height.
		dWidth -= (int) (50 * mContext.getResources().getDisplayMetrics().density);
		mView = LayoutInflater.from(mContext).inflate(R.layout.cu_sex_dialog, null);
		setContentView(mView, new ViewGroup.LayoutParams(dWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView sex_men = (TextView) mView.findViewById(R.id.cu_tv_sex_men);
		TextView sex_women = (TextView) mView.findViewById(R.id.cu_tv_sex_women);
		sex_men.setOnClickListener(clickListener);
		sex_women.setOnClickListener(clickListener);
	}

	/**
	 * Tells the options apart by view id and dismisses before calling back; with no listener the
	 * choice is only stored.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.cu_tv_sex_men) {
				dismiss();
				int_sex = 0;
				if (mOnBackClickListener != null) {
					mOnBackClickListener.onClick(int_sex);
				}
			}

			if (v.getId() == R.id.cu_tv_sex_women) {
				dismiss();
				int_sex = 1;
				if (mOnBackClickListener != null) {
					mOnBackClickListener.onClick(int_sex);
				}
			}
		}
	};

}

/*
 * Shows a modal dialog with a title, a message and two buttons, sized to the screen width less a
 * margin. It reports which button was pressed through OnCFClickListener and then closes itself.
 */
package com.ralbevia.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 确认dialog
 * 
 */
public class ConfirmDialog extends Dialog {
	private String title, message;
	private View mView;
	private Context mContext;
	private OnCFClickListener mOnCFClickListener;

	public ConfirmDialog(Context context, String title, String message,
			OnCFClickListener mOnCFClickListener) {
		super(context, R.style.cu_iDialog);
		this.mContext = context;
		this.mOnCFClickListener = mOnCFClickListener;
		this.title = title;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaves 25 dp on each side. A 1080 px screen at density 3 gives 1080 - 150 = 930 px.
		final int margin = 25, dWidth = mContext.getResources()
				.getDisplayMetrics().widthPixels
				- (int) (2 * margin * mContext.getResources().getDisplayMetrics().density);
		mView = LayoutInflater.from(mContext).inflate(
				R.layout.cu_confirm_dialog, null);
		setContentView(mView, new ViewGroup.LayoutParams(dWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView cancelText = (TextView) findViewById(R.id.cu_tv_cancel);
		cancelText.setOnClickListener(clickListener);
		TextView yesText = (TextView) findViewById(R.id.cu_tv_yes);
		yesText.setOnClickListener(clickListener);
		((TextView) findViewById(R.id.cu_tv_title)).setText(title);
		((TextView) findViewById(R.id.cu_tv_message)).setText(message);
	}

	/**
	 * position is 0 for cancel and 1 for yes; any other view also yields 0. The listener runs
	 * before dismiss, and since it is called unconditionally it must be non-null.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = 0;
			if (v.getId() == R.id.cu_tv_cancel) {
				position = 0;
			}
			if (v.getId() == R.id.cu_tv_yes) {
				position = 1;
			}
			mOnCFClickListener.onClick(v, position);
			dismiss();
		}
	};

	public interface OnCFClickListener {
		public abstract void onClick(View v, int position);
	}
}

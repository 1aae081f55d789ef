package com.ralbevia.main.md_class;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralbevia.main.R;
import com.ralbevia.main.SharePreferences;

/**
 * A row of page dots, the current page's dot drawn with the selected image. The images are the
 * drawables named by the "Laun_NomMap"/"Laun_SelMap" prefs, else the library's own dots.
 */
public class PageIndicatorView extends View {
	private final Drawable mNormal, mSelected;
	private final int mDot, mGap;
	private int mTotal, mCurrent;

	public PageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SharedPreferences sp = new SharePreferences(context).getSp();
		mNormal = dot(sp.getString("Laun_NomMap", ""), R.drawable.cu_icon_dot_unselected);
		mSelected = dot(sp.getString("Laun_SelMap", ""), R.drawable.cu_icon_dot_selected);
		mGap = (int) (8 * getResources().getDisplayMetrics().density);
		mDot = Math.max(mGap, Math.max(mNormal.getIntrinsicWidth(), mSelected.getIntrinsicWidth()));
	}

	private Drawable dot(String name, int fallback) {
		int id = name.isEmpty() ? 0 : getResources().getIdentifier(name, "drawable", getContext().getPackageName());
		return getResources().getDrawable(id != 0 ? id : fallback, null);
	}

	public void setTotalPage(int total) {
		mTotal = total;
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int current) {
		mCurrent = current;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = mTotal == 0 ? 0 : mTotal * mDot + (mTotal - 1) * mGap;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(mDot, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int x = (getWidth() - (mTotal * mDot + (mTotal - 1) * mGap)) / 2;
		int y = (getHeight() - mDot) / 2;
		for (int i = 0; i < mTotal; i++) {
			Drawable d = i == mCurrent ? mSelected : mNormal;
			d.setBounds(x, y, x + mDot, y + mDot);
			d.draw(canvas);
			x += mDot + mGap;
		}
	}
}

/*
 * Lays every adapter row out in one vertical column, each in a slot as tall as the tallest row,
 * and moves through them by scrolling the group itself. The scroll offset divided by the row
 * height therefore names the middle row. A touch drags the offset, and on release a Scroller takes
 * over with its target rounded to a whole row; the mStep runnable advances that scroller each
 * animation frame and, when it ends, stores the centre row as the selection and calls the
 * listener. Adapter changes rebuild the rows through fillRows, and every offset change runs
 * markCentre, which dims all rows but the middle one.
 */
package com.ralbevia.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * A vertical list of adapter rows that scrolls by drag and fling and always comes to rest with one
 * row in the middle: that row is the selection. The listener hears each time the list settles.
 */
public class TosGallery extends ViewGroup {
	/**
	 * The wanted height is this many row slots, so two rows show above and two below the middle
	 * one when the parent allows it.
	 */
	private static final int VISIBLE_ROWS = 5;
	private static final float UNSELECTED_ALPHA = 0.4f;

	public interface OnEndFlingListener {
		void onEndFling(TosGallery v);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	private SpinnerAdapter mAdapter;
	private OnEndFlingListener mListener;
	private final Scroller mScroller;
	private VelocityTracker mTracker;
	private final int mMinFling;
	private float mLastY;
	/**
	 * Tallest measured row, set in onMeasure; it stays zero until a measure with children, and
	 * centreRow and onTouchEvent treat zero as nothing to scroll.
	 */
	private int mRowHeight;
	private int mSelected;
	/**
	 * Row last drawn at full alpha; -1 makes the next markCentre repaint every row's alpha.
	 */
	private int mCentre;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRows();
		}
	};

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(0, mScroller.getCurrY());
				// Re-posts itself while the scroller still moves; each scrollTo passes through
				// onScrollChanged, which updates the dimming and the click sound.
				postOnAnimation(this);
			} else {
				// Flings are set to end on a multiple of the row height, so rounding here gives
				// the row they landed on.
				mSelected = centreRow();
				endFling();
			}
		}
	};

	public TosGallery(Context context) {
		this(context, null);
	}

	public TosGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mMinFling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	public void setOnEndFlingListener(OnEndFlingListener listener) {
		mListener = listener;
	}

	public void setAdapter(SpinnerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		fillRows();
	}

	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	public int getSelectedItemPosition() {
		return mSelected;
	}

	/** Moves the given row to the middle at once and reports it as a settled fling would. */
	public void setSelection(int position) {
		if (getChildCount() == 0) {
			return;
		}
		mScroller.forceFinished(true);
		removeCallbacks(mStep);
		// Clamps to the row range: with 5 rows, 9 becomes 4 and -2 becomes 0.
		mSelected = Math.max(0, Math.min(position, getChildCount() - 1));
		scrollTo(0, mSelected * mRowHeight);
		endFling();
	}

	private void endFling() {
		if (mListener != null && getChildCount() > 0) {
			mListener.onEndFling(this);
		}
	}

	/** Rebuilds the rows from the adapter, handing the old rows back as convert views. */
	private void fillRows() {
		ArrayList<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			old.add(getChildAt(i));
		}
		removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// Old row i is offered as the convert view for position i; positions past the old row
			// count get null.
			View row = mAdapter.getView(i, i < old.size() ? old.get(i) : null, this);
			addView(row);
		}
		// With count 0 this is max(0, -1) = 0, so an empty adapter leaves the selection at 0.
		mSelected = Math.max(0, Math.min(mSelected, count - 1));
		mCentre = -1;
		markCentre();
	}

	private int centreRow() {
		if (mRowHeight == 0) {
			return mSelected;
		}
		// Example: row height 40 and scrollY 70 give 1.75, which rounds to row 2.
		int row = Math.round(getScrollY() / (float) mRowHeight);
		return Math.max(0, Math.min(row, getChildCount() - 1));
	}

	private void markCentre() {
		int row = centreRow();
		if (row == mCentre) {
			return;
		}
		mCentre = row;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setAlpha(i == row ? 1f : UNSELECTED_ALPHA);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		mRowHeight = 0;
		// Rows are measured with no height limit so each reports its natural height.
		int rowSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			measureChild(row, widthMeasureSpec, rowSpec);
			width = Math.max(width, row.getMeasuredWidth());
			mRowHeight = Math.max(mRowHeight, row.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(mRowHeight * VISIBLE_ROWS, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Row 0's slot is centred vertically, so at scroll 0 it sits in the middle and a scroll of
		// k row heights brings row k there.
		int top = (getHeight() - mRowHeight) / 2;
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			int w = row.getMeasuredWidth(), h = row.getMeasuredHeight();
			int left = (getWidth() - w) / 2, y = top + i * mRowHeight + (mRowHeight - h) / 2;
			row.layout(left, y, left + w, y + h);
		}
		// Snaps to the selected row only when no drag or scroll animation is running, so a
		// relayout does not jump in the middle of a gesture.
		if (mScroller.isFinished() && mTracker == null) {
			scrollTo(0, mSelected * mRowHeight);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int before = mCentre;
		markCentre();
		// The click plays only when the middle row changes during a drag or a running scroll, not
		// after setSelection or a layout snap.
		if (before != mCentre && (mTracker != null || !mScroller.isFinished())) {
			playSoundEffect(SoundEffectConstants.CLICK);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (getChildCount() == 0 || mRowHeight == 0) {
			return false;
		}
		int max = (getChildCount() - 1) * mRowHeight;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			removeCallbacks(mStep);
			mTracker = VelocityTracker.obtain();
			mTracker.addMovement(e);
			mLastY = e.getY();
			// Keeps the parent from taking the gesture, so a vertical drag inside a scrolling
			// parent stays with this view.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mTracker == null) {
				return false;
			}
			mTracker.addMovement(e);
			// A finger moving up makes mLastY - y positive, so the offset grows; the result is
			// clamped to 0 through the last row's offset.
			int y = Math.max(0, Math.min(max, getScrollY() + Math.round(mLastY - e.getY())));
			scrollTo(0, y);
			mLastY = e.getY();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mTracker == null) {
				return false;
			}
			mTracker.addMovement(e);
			// Velocity in pixels per second, the unit of the platform's minimum fling velocity it
			// is compared with.
			mTracker.computeCurrentVelocity(1000);
			float velocity = mTracker.getYVelocity();
			mTracker.recycle();
			mTracker = null;
			int from = getScrollY();
			if (Math.abs(velocity) > mMinFling) {
				// Negated because a finger moving down has positive velocity, and that must lower
				// the offset.
				mScroller.fling(0, from, 0, (int) -velocity, 0, 0, 0, max);
				// Rounds the landing point to a whole row: a final 130 with row height 40 gives
				// round(3.25) = 3, so 120.
				mScroller.setFinalY(Math.round(mScroller.getFinalY() / (float) mRowHeight) * mRowHeight);
			} else {
				// A slow release glides to the nearest row instead.
				mScroller.startScroll(0, from, 0, centreRow() * mRowHeight - from);
			}
			postOnAnimation(mStep);
			return true;
		}
		return super.onTouchEvent(e);
	}
}

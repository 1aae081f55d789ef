package com.ralbevia.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.ralbevia.pulltorefresh.ILoadingLayout.State;

/**
 * A vertical layout holding a header, a refreshable view and a footer. The header and footer sit
 * outside the bounds (negative padding) and are shown by scrolling: dragging down at the top pulls
 * the header and refreshes when released past its height; dragging up at the bottom (pull-load)
 * or scrolling to the last item (scroll-load) loads more.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Both callbacks run on the UI thread. No new refresh or load starts until the matching
	 * onPullDownRefreshComplete or onPullUpRefreshComplete is called.
	 */
	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * A 25 px finger move scrolls the header or footer by 10 px.
	 */
	private static final float FRICTION = 2.5f;

	private final HeaderLoadingLayout header;
	private final FooterLoadingLayout footer;
	private final T refreshableView;
	private final int touchSlop;
	private OnRefreshListener<T> listener;
	private boolean pullLoadEnabled, scrollLoadEnabled;
	private ValueAnimator animator;
	private float lastY;
	private int drag; // 0 none, 1 pulling the header, -1 pulling the footer

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new HeaderLoadingLayout(context);
		footer = new FooterLoadingLayout(context);
		refreshableView = createRefreshableView(context, attrs);
		addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (refreshableView instanceof AbsListView)
			((AbsListView) refreshableView).setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int first, int visible, int total) {
					// This fires only when the list can scroll up but not down: at the bottom of a
					// list longer than the view. onScroll repeats often; isBusy in startLoading
					// keeps it to one load.
					if (scrollLoadEnabled && view.canScrollVertically(-1) && !view.canScrollVertically(1))
						startLoading();
				}
			});
	}

	/**
	 * Called from the base constructor, before any subclass field is assigned.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void setPullLoadEnabled(boolean enabled) {
		pullLoadEnabled = enabled;
	}

	public void setScrollLoadEnabled(boolean enabled) {
		scrollLoadEnabled = enabled;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		header.setLastUpdatedLabel(label);
	}

	/**
	 * Does nothing when a refresh or load is already running at the time it fires.
	 */
	public void doPullRefreshing(final boolean smoothScroll, long delayMillis) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				startRefreshing(smoothScroll);
			}
		}, delayMillis);
	}

	public void onPullDownRefreshComplete() {
		if (header.getState() == State.REFRESHING) {
			header.setState(State.RESET);
			// Scroll 0 hides the header again behind the negative top padding.
			scrollTo(true, 0);
		}
	}

	public void onPullUpRefreshComplete() {
		if (footer.getState() == State.REFRESHING) {
			footer.setState(State.RESET);
			scrollTo(true, 0);
		}
	}

	private boolean isBusy() {
		return header.getState() == State.REFRESHING || footer.getState() == State.REFRESHING;
	}

	private void startRefreshing(boolean smoothScroll) {
		if (isBusy())
			return;
		header.setState(State.REFRESHING);
		// A negative scroll shows the header. Before the first measure the height is 0;
		// onSizeChanged then re-applies the scroll while refreshing.
		scrollTo(smoothScroll, -header.getContentSize());
		if (listener != null)
			listener.onPullDownToRefresh(this);
	}

	private void startLoading() {
		if (isBusy())
			return;
		footer.setState(State.REFRESHING);
		scrollTo(true, footer.getContentSize());
		if (listener != null)
			listener.onPullUpToRefresh(this);
	}

	private void scrollTo(boolean smooth, int y) {
		// A running animation is cancelled first, so two animators never drive the scroll at once.
		if (animator != null)
			animator.cancel();
		if (!smooth) {
			scrollTo(0, y);
			return;
		}
		animator = ValueAnimator.ofInt(getScrollY(), y).setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				scrollTo(0, (Integer) a.getAnimatedValue());
			}
		});
		animator.start();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Negative padding puts header and footer outside the visible area. It depends on their
		// measured heights, so it is redone on every size change.
		setPadding(0, -header.getContentSize(), 0, -footer.getContentSize());
		if (header.getState() == State.REFRESHING)
			scrollTo(0, -header.getContentSize());
		// onSizeChanged runs within a layout pass, so the relayout for the new padding is posted.
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	/** Starts a drag of the header or footer if the move is long enough and the view is at that end. */
	private boolean startDrag(float y) {
		float dy = y - lastY;
		// A drag starts only past the touch slop and never while busy; upward drags also need
		// pullLoadEnabled. lastY is moved here so the slop distance is not added to the pull.
		if (drag == 0 && Math.abs(dy) > touchSlop && !isBusy()) {
			if (dy > 0 && !refreshableView.canScrollVertically(-1))
				drag = 1;
			else if (dy < 0 && pullLoadEnabled && !refreshableView.canScrollVertically(1))
				drag = -1;
			lastY = y;
		}
		return drag != 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false on DOWN leaves the gesture to the child. Once startDrag reports a
			// drag, the rest comes to onTouchEvent.
			lastY = ev.getY();
			drag = 0;
			return false;
		case MotionEvent.ACTION_MOVE:
			return startDrag(ev.getY());
		default:
			return drag != 0;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			drag = 0;
			// Claims the gesture when no child took the DOWN.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (startDrag(ev.getY())) {
				float delta = (ev.getY() - lastY) / FRICTION;
				lastY = ev.getY();
				pull(drag == 1 ? header : footer, delta);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// UP and CANCEL both commit. Past the content height starts the refresh or load;
			// otherwise a started drag springs back and both layouts reset.
			if (drag == 1 && header.getState() == State.RELEASE_TO_REFRESH)
				startRefreshing(true);
			else if (drag == -1 && footer.getState() == State.RELEASE_TO_REFRESH)
				startLoading();
			else if (drag != 0) {
				header.setState(State.RESET);
				footer.setState(State.RESET);
				scrollTo(true, 0);
			}
			drag = 0;
			return true;
		}
		return false;
	}

	private void pull(LoadingLayout layout, float delta) {
		// Moving the finger down lowers the scroll. The header side is clamped to at most 0 and
		// the footer side to at least 0, so a reversed drag stops at rest.
		int y = (int) (getScrollY() - delta);
		y = layout == header ? Math.min(y, 0) : Math.max(y, 0);
		scrollTo(0, y);
		// Pulled distance over content height: 90 px on a 60 px header gives 1.5, which means
		// release to refresh. The max(…, 1) avoids dividing by zero before measure.
		float scale = Math.abs(y) / (float) Math.max(layout.getContentSize(), 1);
		layout.onPull(scale);
		layout.setState(scale > 1 ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
	}
}

/*
 * Exercises PullToRefreshListView with a 60-row list in a view 400 px tall, counting how often the
 * pull-down and pull-up listeners fire. Time is advanced by idling the main looper for set
 * durations, so delayed refreshes and scroll-backs happen only when a test idles. Touches are
 * dispatched straight to the view. A negative scrollY goes with a pull-down refresh and a positive
 * one with a load-more.
 */
package com.ralbevia.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	private PullToRefreshListView ptr;
	/**
	 * Listener call counts, zero at the start of each test because JUnit makes a new instance per
	 * test.
	 */
	private int down, up;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ptr = new PullToRefreshListView(activity);
		String[] items = new String[60];
		for (int i = 0; i < items.length; i++)
			items[i] = "item " + i;
		ptr.getRefreshableView().setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
		ptr.setPullLoadEnabled(true);
		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				down++;
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				up++;
			}
		});
		activity.setContentView(ptr, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
		idle(100);
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void touch(int action, float y) {
		long t = SystemClock.uptimeMillis();
		// Every event is at x = 50, using the current uptime as both down time and event time.
		MotionEvent ev = MotionEvent.obtain(t, t, action, 50, y, 0);
		ptr.dispatchTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void pullDownRefreshesAndCompletes() {
		// Starts a refresh with a 200 ms delay, so the listener has not fired after 100 ms but has
		// after 600 ms in total.
		ptr.doPullRefreshing(true, 200);
		idle(100);
		assertEquals(0, down);
		idle(500);
		assertEquals(1, down);
		assertTrue(ptr.getScrollY() < 0);
		ptr.onPullDownRefreshComplete();
		idle(500);
		assertEquals(0, ptr.getScrollY());

		touch(MotionEvent.ACTION_DOWN, 50);
		// Drags 300 px down in 20 px steps; the pull shows during the drag, but the listener fires
		// only on release.
		for (int y = 70; y <= 350; y += 20)
			touch(MotionEvent.ACTION_MOVE, y);
		assertTrue(ptr.getScrollY() < 0);
		assertEquals(1, down);
		touch(MotionEvent.ACTION_UP, 350);
		assertEquals(2, down);
		ptr.onPullDownRefreshComplete();
		idle(500);
		assertEquals(0, ptr.getScrollY());

		// A 30 px drag triggers no refresh, and the view returns to scrollY 0.
		touch(MotionEvent.ACTION_DOWN, 50);
		touch(MotionEvent.ACTION_MOVE, 70);
		touch(MotionEvent.ACTION_MOVE, 80);
		touch(MotionEvent.ACTION_UP, 80);
		idle(500);
		assertEquals(2, down);
		assertEquals(0, ptr.getScrollY());
	}

	@Test
	public void scrollLoadAtTheEndLoadsMore() {
		ptr.setScrollLoadEnabled(true);
		ListView list = ptr.getRefreshableView();
		// Selecting row 30, mid-list, loads nothing, while selecting the last row, 59, fires
		// exactly one pull-up load.
		list.setSelection(30);
		idle(100);
		assertEquals(0, up);
		list.setSelection(59);
		idle(500);
		assertEquals(1, up);
		assertTrue(ptr.getScrollY() > 0);
		ptr.onPullUpRefreshComplete();
		idle(500);
		assertEquals(0, ptr.getScrollY());
		assertEquals(0, down);
	}
}

/*
 * Exercises the library's dialogs on a bare Activity. Each dialog is built with a listener that
 * appends its answer to results, so a test reads the answers by index in the order the dialogs
 * replied. Wheels are moved either by setSelection or by drag, which sends touch events and then
 * idles the main looper long enough for the wheel to settle before the yes button reads it. The
 * logo dialog's gallery pick is answered through the Images provider registered for the
 * test.images authority.
 */
package com.ralbevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.ralbevia.wheelview.TosGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The library dialogs as a host screen uses them: each one's answer to its listener. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private Activity activity;
	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty list.
	 */
	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Drags a wheel up by the given number of rows, slowly, and lets it settle. */
	private void drag(TosGallery wheel, int rows) {
		// Idling first lets the wheel lay out; without this its height and first child would not
		// yet be usable for the drag distance.
		shadowOf(Looper.getMainLooper()).idle();
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		// For example, a centre at 100 with rows 40 high and rows = 2 gives a target of 20.
		float to = y - rows * wheel.getChildAt(0).getHeight();
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The halfway move and the half-second gaps make the drag slow, so the wheel moves by the
		// dragged distance rather than by a fling.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, (y + to) / 2, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, to, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, to, 0));
		// Two seconds of looper time let the wheel snap to a row before its selection is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void wheelDialogsReturnTheSettledRows() {
		AreaDialog area = new AreaDialog(activity, results::add);
		area.show();
		((TosGallery) area.findViewById(R.id.cu_wv_province)).setSelection(2);
		((TosGallery) area.findViewById(R.id.cu_wv_city)).setSelection(1);
		// The county wheel starts at its first row, so a two-row drag lands on index 2, the one
		// the expected answer uses.
		drag(area.findViewById(R.id.cu_wv_area), 2);
		area.findViewById(R.id.cu_tv_yes).performClick();
		// The answer joins province, city and county with "-".
		assertEquals(AreaData.PROVINCES[2] + "-" + AreaData.CITIES[2][1] + "-" + AreaData.COUNTIES[2][1][2], results.get(0));
		assertFalse(area.isShowing());

		DateDialog date = new DateDialog(activity, results::add);
		date.show();
		drag(date.findViewById(R.id.cu_wv_day), 3);
		date.findViewById(R.id.cu_tv_yes).performClick();
		Calendar now = Calendar.getInstance();
		// The expected text implies that the date wheels open at the current year and month with
		// the first day selected, so three rows reach day 04.
		assertEquals(String.format("%d-%02d-04", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1), results.get(1));
	}

	@Test
	public void wheelDialogsReturnWhatTheWheelsShowAfterAListChanges() {
		AreaDialog area = new AreaDialog(activity, results::add);
		area.show();
		TosGallery city = area.findViewById(R.id.cu_wv_city), county = area.findViewById(R.id.cu_wv_area);
		((TosGallery) area.findViewById(R.id.cu_wv_province)).setSelection(3);
		city.setSelection(2);
		county.setSelection(2);
		((TosGallery) area.findViewById(R.id.cu_wv_province)).setSelection(4);
		area.findViewById(R.id.cu_tv_yes).performClick();
		int c = city.getSelectedItemPosition();
		assertEquals(AreaData.PROVINCES[4] + "-" + AreaData.CITIES[4][c] + "-" + AreaData.COUNTIES[4][c][county.getSelectedItemPosition()], results.get(0));

		DateDialog date = new DateDialog(activity, results::add);
		date.show();
		TosGallery month = date.findViewById(R.id.cu_wv_month), day = date.findViewById(R.id.cu_wv_day);
		month.setSelection(0);
		// Position 30 is day 31 of January.
		day.setSelection(30);
		month.setSelection(1);
		date.findViewById(R.id.cu_tv_yes).performClick();
		// The answer must name month 02 together with whatever day the day wheel now shows;
		// substring(4) skips the four-digit year.
		assertEquals(String.format("-02-%02d", day.getSelectedItemPosition() + 1), ((String) results.get(1)).substring(4));
	}

	@Test
	public void choiceDialogsReturnTheTappedOption() {
		SexDialog sex = new SexDialog(activity, results::add);
		sex.show();
		sex.findViewById(R.id.cu_tv_sex_women).performClick();
		ConfirmDialog confirm = new ConfirmDialog(activity, "Delete", "Sure?", (v, p) -> results.add(p));
		confirm.show();
		confirm.findViewById(R.id.cu_tv_yes).performClick();
		confirm = new ConfirmDialog(activity, "Delete", "Sure?", (v, p) -> results.add(p));
		confirm.show();
		confirm.findViewById(R.id.cu_tv_cancel).performClick();
		// The women choice answers 1, yes answers 1 and cancel answers 0.
		assertEquals(List.of(1, 1, 0), results);
		assertFalse(sex.isShowing() || confirm.isShowing());
		// Built with no listener, the dialog still closes on a tap.
		SexDialog plain = new SexDialog(activity);
		plain.show();
		plain.findViewById(R.id.cu_tv_sex_men).performClick();
		assertFalse(plain.isShowing());
	}

	@Test
	public void logoDialogReturnsTheGalleryImagePath() {
		// Content URIs under test.images now reach the Images provider.
		Robolectric.setupContentProvider(Images.class, "test.images");
		LogoDialog logo = new LogoDialog(activity, "Logo", results::add);
		logo.show();
		logo.findViewById(R.id.cu_tv_from_local).performClick();
		// The from-local tap starts a pick activity for a result, recorded by the activity's
		// shadow.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Passing a result straight to the dialog makes it look up the picked URI in the provider
		// and answer with the file path.
		logo.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.images/1")));
		assertEquals(List.of("/sdcard/DCIM/photo.jpg"), results);
		assertFalse(logo.isShowing());
	}

	/** The gallery's side: one image row with its file path. */
	public static class Images extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any query gets one row holding only the DATA column, whatever the uri or projection.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { "/sdcard/DCIM/photo.jpg" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}

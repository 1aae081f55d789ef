/*
 * Drives PicSelectActivity under Robolectric against an in-process content provider registered
 * under the MediaStore authority, so the picture grid is filled from two fixed rows. Each test
 * creates the provider before building the activity. Tests that read the grid alternate short
 * sleeps with main-looper idling until the grid's adapter is non-empty. The scan must run off the
 * main thread, since SlowMedia blocks its query until the first test opens the gate after the
 * activity is set up and destroyed. The tests cover a scan that ends after the screen is gone, the
 * selection limit with its toast and result extras, and a camera result delivered to a recreated
 * activity.
 */
package com.ralbevia.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PicSelectTest {

	/** MediaStore with two pictures in one folder. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores selection, arguments and sort, and returns the same two rows for every query.
		 * MatrixCursor.addRow throws unless the projection has exactly two columns, and the values
		 * land in projection order: path first, folder second.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "/sdcard/DCIM/a.jpg", "DCIM" });
			c.addRow(new Object[] { "/sdcard/DCIM/b.jpg", "DCIM" });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The same pictures, read only once the test opens the gate. */
	public static class SlowMedia extends Media {
		/**
		 * Static and never reset, so after the first countDown every later SlowMedia query in the
		 * same JVM passes straight through.
		 */
		static final CountDownLatch gate = new CountDownLatch(1);

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Blocks the querying thread until the test opens the gate. An interrupt only ends the
			// wait; the rows are still returned.
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
			return super.query(uri, projection, selection, args, sort);
		}
	}

	@Test
	public void scanEndingAfterTheScreenClosedIsDropped() throws Exception {
		Robolectric.buildContentProvider(SlowMedia.class).create(MediaStore.AUTHORITY);
		// The activity is set up and torn down while the query is still blocked, so the scan can
		// only finish after destroy.
		Robolectric.buildActivity(PicSelectActivity.class).setup().pause().stop().destroy();
		SlowMedia.gate.countDown();
		// Gives the released query time to return and post its result. Idling then delivers that
		// result to the destroyed activity, and the test passes as long as nothing throws.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void limitOfOneKeepsTheFirstPicture() throws Exception {
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		Intent start = new Intent().putExtra("pic_sel_limit", 1);
		ActivityController<PicSelectActivity> ctl = Robolectric.buildActivity(PicSelectActivity.class, start).setup();
		PicSelectActivity act = ctl.get();
		GridView grid = (GridView) act.findViewById(R.id.child_grid);
		// Polls up to 100 times at 20 ms, about two seconds, for the scan to fill the grid.
		for (int i = 0; i < 100 && grid.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Two pictures plus one extra cell give three; the camera test taps that extra cell at
		// position 0.
		assertEquals(3, grid.getAdapter().getCount());

		// Positions 1 and 2 are the two pictures. With a limit of one, the second tap is refused
		// and only the out-of-limit toast results.
		tap(grid, 1);
		tap(grid, 2);
		assertEquals(act.getString(R.string.cu_err_map_select_out_limit), ShadowToast.getTextOfLatestToast());

		// Completing returns only the kept selection, position 1, whose path is the first row's.
		act.findViewById(R.id.cu_tv_complete).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		List<HashMap<String, Object>> maps = (List<HashMap<String, Object>>) shadowOf(act).getResultIntent().getSerializableExtra("maplist");
		assertEquals(1, maps.size());
		assertEquals("/sdcard/DCIM/a.jpg", maps.get(0).get("map_path"));
	}

	@Test
	public void photoTakenWhileTheScreenWasRecreatedIsReturned() throws Exception {
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<PicSelectActivity> ctl = Robolectric.buildActivity(PicSelectActivity.class).setup();
		GridView grid = (GridView) ctl.get().findViewById(R.id.child_grid);
		for (int i = 0; i < 100 && grid.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		tap(grid, 0);
		// Tapping cell 0 must have started an activity for result whose output extra names the
		// file the photo is written to.
		ShadowActivity.IntentForResult camera = shadowOf(ctl.get()).getNextStartedActivityForResult();
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Recreation replaces the first instance, and the result goes to the new one. The returned
		// path must still equal the output URI the first instance chose.
		PicSelectActivity act = ctl.recreate().get();
		act.onActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
		List<HashMap<String, Object>> maps = (List<HashMap<String, Object>>) shadowOf(act).getResultIntent().getSerializableExtra("maplist");
		assertEquals(photo.getPath(), maps.get(0).get("map_path"));
	}

	/**
	 * Builds the item view fresh and clicks it as the grid would, passing the position as the item
	 * id too.
	 */
	private static void tap(GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}
}

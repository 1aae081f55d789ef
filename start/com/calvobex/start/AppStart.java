/*
 * Walks the app from its launcher activity as it would run unattended. Each screen is built under
 * Robolectric and left to run until it starts another activity or six quiet seconds pass. Each
 * screen is then printed with its class name and the texts of its shown TextViews and drawn to a
 * numbered PNG under target/start, one per page when a shown ViewPager is found. The local server
 * is started first and stopped in finally, even when a screen throws. Native graphics and a fixed
 * 360x640 dp hdpi configuration make each drawing real pixels of a set size.
 */
package com.calvobex.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvobex.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): with the server stand-in running, starts the manifest's launcher activity
 * under Robolectric, lets the app run its own course and follows each screen it opens by itself,
 * printing the screen's name and visible texts and writing a PNG of it (of each page of a pager)
 * under target/start. It taps nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {
	private final File out = new File("target/start");
	/**
	 * Numbers the PNGs in the order taken, giving each a two-digit prefix such as 01 or 02.
	 */
	private int shots;

	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.startForApp();
		try {
			out.mkdirs();
			// a device with its storage card in
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Application app = RuntimeEnvironment.getApplication();
			// The manifest's launch intent; if it is null, the walk ends at once.
			Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			while (next != null) {
				// Each started intent is followed by building a new activity from its component's
				// class name, and the walk ends when settle returns null.
				Activity screen = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				// Settling comes before showing, so each capture shows the screen after it has
				// started the next one.
				next = settle(screen);
				show(screen);
			}
		} finally {
			server.stop();
		}
	}

	/** Runs the main looper, timers and tasks until the screen opens another one or 6 s pass quietly. */
	private Intent settle(Activity screen) throws InterruptedException {
		// 60 rounds of 100 ms make the six seconds. The first started intent returns at once, so
		// any later one from the same screen is not followed.
		for (int i = 0; i < 60; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				return next;
			}
		}
		return null;
	}

	private void show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("screen: " + screen.getClass().getSimpleName() + texts);
		ViewPager pager = findPager(root);
		// With no shown pager, or one without an adapter, the whole window is drawn once with no
		// suffix.
		if (pager == null || pager.getAdapter() == null) {
			png(screen, root, "");
			return;
		}
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			// Switches pages without animation and idles so the page is laid out before drawing,
			// naming the files -page1, -page2 and so on.
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			png(screen, root, "-page" + (page + 1));
		}
	}

	private void png(Activity screen, View root, String suffix) throws Exception {
		// Measures and lays out at the decor view's current size so the drawing matches the
		// screen; a zero width or height would make createBitmap throw.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// For example, the third capture, of page 1 of a screen X, becomes 03-X-page1.png.
		File f = new File(out, String.format("%02d-%s%s.png", ++shots, screen.getClass().getSimpleName(), suffix));
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("  png: " + f);
	}

	private ViewPager findPager(View v) {
		// Searches depth-first and returns the first ViewPager that is shown; a hidden pager does
		// not match.
		if (v instanceof ViewPager && v.isShown()) {
			return (ViewPager) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ViewPager p = findPager(((ViewGroup) v).getChildAt(i));
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	private void collect(View v, StringBuilder texts) {
		// A hidden view is skipped together with its whole subtree. Empty texts are left out, and
		// each kept text is prefixed with a bar separator.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.append(" | ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}

/*
 * Drives the example flow under Robolectric, starting with the welcome activity. Each round takes
 * the next intent the current screen started, builds that activity from the intent and prints its
 * visible texts. If a screen holds the cu_vp_main pager, the run moves to the pager's last page
 * and clicks cu_tv_tonext, which starts the following screen. The loop ends when a screen starts
 * no further activity.
 */
package com.ralbevia.example;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevia.main.R;
import com.ralbevia.main.md_activitis.cu_welcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the library example: starts cu_welcomeActivity in ExampleApplication, follows each screen it
 * opens (tapping the guide's last-page button) and prints the screens and their visible texts.
 * README: mvn test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class LibraryExample {

	@Test
	public void run() throws Exception {
		Activity screen = Robolectric.buildActivity(cu_welcomeActivity.class).setup().get();
		print(screen);
		// getNextStartedActivity takes the oldest queued intent off the shadow's queue. Null means
		// the current screen started nothing, which ends the run.
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;) {
			// The started class is loaded by its component name and built with the same intent, so
			// it sees the extras the previous screen put in.
			screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
			print(screen);
			// Only a screen with the pager is searched for a button, and a null button means no
			// tap.
			View button = screen.findViewById(R.id.cu_vp_main) == null ? null : lastPageButton(screen);
			if (button != null) {
				System.out.println("  tap: " + ((TextView) button).getText());
				button.performClick();
			}
		}
	}

	private View lastPageButton(Activity screen) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) screen.findViewById(R.id.cu_vp_main);
		// The pager jumps to its last index, count - 1; with 3 pages that is item 2.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		// Idling runs the posted work, so the new page's views exist before the lookup.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// The search stays inside the pager and returns null if no page holds cu_tv_tonext.
		return pager.findViewById(R.id.cu_tv_tonext);
	}

	private void print(Activity screen) {
		// Posted layout and text updates run before the tree is read, so the printed texts match
		// what the screen shows.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("screen: " + screen.getClass().getSimpleName() + texts);
	}

	private void collect(View v, StringBuilder texts) {
		// A view that is not visible is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out. Each other text is added as " | text", which gives for example
		// "screen: X | Pictures page".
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

/*
 * Robolectric tests that drive the home screen, the demand form, the knowledge list and a message
 * screen against the server rule from StandIn.server(), then check both the widgets and the
 * server's tables. Each test starts from logIn, which signs the member in and picks city 1. Screen
 * loads run as AsyncTasks, so the tests poll with waitFor until a view reaches the expected state.
 * Navigation is followed by popping the started intents in the order the taps made them.
 */
package com.calvobex.main;

import static com.calvobex.main.StandIn.table;
import static com.calvobex.main.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvobex.pref.SharePreferences;
import com.ralbevia.pulltorefresh.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen (home and its bar), publishing a demand, the knowledge list and a message, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * A ClassRule, so it wraps the whole class run rather than each test.
	 */
	@ClassRule
	public static final TestRule SERVER = StandIn.server();

	/**
	 * Runs before each test: the member logs in with the given mobile, and city_id "1" is written
	 * to the app's preferences so the home loads read city 1's data, which the banner and row
	 * counts below depend on.
	 */
	@Before
	public void logIn() throws Exception {
		StandIn.logIn("13800000001");
		SharePreferences sp = new SharePreferences(RuntimeEnvironment.getApplication());
		sp.updateSp("city_id", "1");
	}

	/**
	 * Pops the next intent Robolectric recorded for a, so repeated calls check started activities
	 * in the order the taps started them; with none left, the chained call throws and the test
	 * fails.
	 */
	private static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> row(ListView lv, int i) {
		return (HashMap<String, Object>) lv.getAdapter().getItem(i);
	}

	@Test
	public void mainShowsHomeAndItsBarOpensTheTabs() throws Exception {
		// The AsyncTasks mainActivity starts in setup are captured here instead of run, so the
		// lists can be inspected before any load finishes.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<mainActivity> main = Robolectric.buildActivity(mainActivity.class).setup();
		mainActivity a = main.get();
		ViewPager vp = a.findViewById(R.id.vp_map);
		ListView cases = a.findViewById(R.id.lv_allist), articles = a.findViewById(R.id.lv_zslist);
		// each list holds still until its load's result
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Each captured task runs on a thread of its own and is joined, which completes its
		// background part; its result is posted to the main looper, which this loop never idles,
		// so each ListView's count and its adapter's must still agree after every task.
		for (Runnable r : held) {
			Thread t = new Thread(r);
			t.start();
			t.join();
			assertEquals(cases.getCount(), cases.getAdapter().getCount());
			assertEquals(articles.getCount(), articles.getAdapter().getCount());
		}
		// Waits for all three loads: the banner adapter set, two case rows and three article rows
		// for city 1.
		waitFor(() -> vp.getAdapter() != null && cases.getCount() == 2 && articles.getCount() == 3);
		// city 1 gets the nationwide banner and its own, not city 2's
		assertEquals(2, vp.getAdapter().getCount());
		// Row 1 is a case this member has already upvoted; row 0 is toggled below, and its two
		// rounds expect count 2 with state on, then count 1 with state off.
		assertEquals("Lake Street house, Luohu", row(cases, 1).get("al_title"));
		assertEquals("2", row(cases, 1).get("al_upvote"));
		assertEquals("1", row(cases, 1).get("al_up_state"));
		assertEquals("Choosing tiles for a small bathroom", row(articles, 0).get("zs_title"));

		// the upvote toggles on the server: on, then off again
		for (String[] want : new String[][] { { "2", "1" }, { "1", "0" } }) {
			// getView with a null convertView inflates a fresh row for position 0, whose upvote
			// click changes the adapter's data, so the row need not be on screen.
			cases.getAdapter().getView(0, null, cases).findViewById(R.id.tv_upvote).performClick();
			waitFor(() -> row(cases, 0).get("al_upvote").equals(want[0]));
			assertEquals(want[1], row(cases, 0).get("al_up_state"));
		}

		// Each bar tap must start the named activity next; started() consumes that intent, so the
		// following check sees the next one.
		a.findViewById(R.id.tv_faxian).performClick();
		assertEquals(foundActivity.class.getName(), started(a));
		a.findViewById(R.id.tv_wode).performClick();
		assertEquals(personalActivity.class.getName(), started(a));
		a.findViewById(R.id.iv_topush_dm).performClick();
		assertEquals(dmPubActivity.class.getName(), started(a));
		a.findViewById(R.id.tv_zhishi_more).performClick();
		assertEquals(knowledgListActivity.class.getName(), started(a));
		// leaving ends the banner scheduler
		main.pause().stop().destroy();
		// The executor is a private field declared on homeActivity, so it is read by reflection;
		// Field.get on a succeeds only because a mainActivity is a homeActivity.
		Field scheduler = homeActivity.class.getDeclaredField("scheduledExecutorService");
		scheduler.setAccessible(true);
		assertTrue(((ExecutorService) scheduler.get(a)).isShutdown());
	}

	@Test
	public void demandIsCheckedThenPublished() throws Exception {
		// advs_id "1" in the intent is expected back as advs_id on the stored demand.
		dmPubActivity a = Robolectric.buildActivity(dmPubActivity.class, new Intent().putExtra("advs_id", "1")).setup().get();
		TextView area = a.findViewById(R.id.tv_dm_area);
		EditText mobile = a.findViewById(R.id.et_dm_mobile), about = a.findViewById(R.id.et_dm_about);
		// Submitting with nothing filled trips the area check first; the fields are then refused
		// in a fixed order: area, mobile format, description.
		a.findViewById(R.id.tv_submit2).performClick();
		assertEquals(a.getString(R.string.err_dm_area_no), ShadowToast.getTextOfLatestToast());
		area.performClick();
		// Tapping yes in the picker dialog keeps its initial choice and fills the area; the button
		// id comes from the library's R class, not the app's.
		ShadowDialog.getLatestDialog().findViewById(com.ralbevia.main.R.id.cu_tv_yes).performClick();
		assertTrue(area.getText().length() > 0);
		((EditText) a.findViewById(R.id.et_dm_acreage)).setText("90");
		((EditText) a.findViewById(R.id.et_dm_contact)).setText("Lin Wei");
		// A five-digit mobile is not empty but fails the format check, giving err_dm_mobile_no2.
		mobile.setText("12345");
		a.findViewById(R.id.tv_submit2).performClick();
		assertEquals(a.getString(R.string.err_dm_mobile_no2), ShadowToast.getTextOfLatestToast());
		mobile.setText("13900000009");
		a.findViewById(R.id.tv_submit2).performClick();
		assertEquals(a.getString(R.string.err_dm_about_no), ShadowToast.getTextOfLatestToast());

		about.setText("Repaint two rooms");
		a.findViewById(R.id.tv_submit2).performClick();
		// Success finishes the activity, so waiting on isFinishing covers the server round trip
		// before the toast is read.
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.tv_topub_dm_sucs), ShadowToast.getTextOfLatestToast());
		JSONArray demands = table("demands");
		// The newest demand is the table's last row; m_id "1" is the member that logIn signed in.
		JSONObject d = demands.getJSONObject(demands.length() - 1);
		assertEquals("1", d.getString("m_id"));
		assertEquals("1", d.getString("advs_id"));
		assertEquals(area.getText().toString(), d.getString("dm_area"));
		assertEquals("13900000009", d.getString("dm_mobile"));
		assertEquals("Repaint two rooms", d.getString("dm_about"));

		// the same demand again is refused by the server
		a = Robolectric.buildActivity(dmPubActivity.class).setup().get();
		((TextView) a.findViewById(R.id.tv_dm_area)).setText(d.getString("dm_area"));
		((EditText) a.findViewById(R.id.et_dm_acreage)).setText("90");
		((EditText) a.findViewById(R.id.et_dm_contact)).setText("Lin Wei");
		((EditText) a.findViewById(R.id.et_dm_mobile)).setText("13900000009");
		((EditText) a.findViewById(R.id.et_dm_about)).setText("Repaint two rooms");
		// The area is set straight on the TextView, bypassing the dialog, with the values of the
		// stored demand, so the server sees a duplicate and the screen shows err_dm_101.
		a.findViewById(R.id.tv_submit2).performClick();
		String dup = a.getString(R.string.err_dm_101);
		waitFor(() -> dup.equals(ShadowToast.getTextOfLatestToast()));
		// The table's row count must still match the count read after the first publish.
		assertEquals(demands.length(), table("demands").length());
	}

	@Test
	public void articlesAreListedAndAMessageShown() throws Exception {
		knowledgListActivity k = Robolectric.buildActivity(knowledgListActivity.class).setup().get();
		// PullToRefreshListView wraps the real ListView; rows and clicks go through
		// getRefreshableView().
		ListView lv = ((PullToRefreshListView) k.findViewById(R.id.lv_list)).getRefreshableView();
		waitFor(() -> lv.getCount() == 3);
		assertEquals("Plan the wiring before you paint", row(lv, 1).get("zs_title"));
		// performItemClick with position 1 and a null view opens the second article, which is
		// expected to carry dk_id "2".
		lv.performItemClick(null, 1, 0);
		Intent i = shadowOf(k).getNextStartedActivity();
		assertEquals(knowledgDesActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("dk_id"));

		// n_title travels in the intent, while the content and time come from the server, so the
		// test waits for the content before reading either.
		msgDesActivity m = Robolectric.buildActivity(msgDesActivity.class,
				new Intent().putExtra("n_id", "1").putExtra("n_title", "Welcome to Calvobex")).setup().get();
		TextView content = m.findViewById(R.id.tv_v_d_content);
		waitFor(() -> content.getText().length() > 0);
		assertEquals("Your account is ready. Publish a demand to get quotes.", content.getText().toString());
		assertEquals("2024-03-01 10:00", ((TextView) m.findViewById(R.id.tv_naddtime)).getText().toString());

		// another member's message is refused
		m = Robolectric.buildActivity(msgDesActivity.class, new Intent().putExtra("n_id", "3").putExtra("n_title", "")).setup().get();
		// n_id 3 is another member's message; the screen reports err_202 by toast.
		String refused = m.getString(R.string.err_202);
		waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
	}
}

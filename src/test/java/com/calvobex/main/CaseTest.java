package com.calvobex.main;

import static com.calvobex.main.StandIn.network;
import static com.calvobex.main.StandIn.table;
import static com.calvobex.main.StandIn.waitFor;
import static com.calvobex.main.StandIn.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.pref.SharePreferences;
import com.ralbevia.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Decoration cases (list with filters and upvote, a case's images) and a knowledge article (like, share), against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CaseTest {

	@ClassRule
	public static final TestRule SERVER = StandIn.server();
	/**
	 * The app's own preferences: tests write mtoken as "stale" or "" to act as a rejected or
	 * absent login, and read flags the screens set.
	 */
	private SharePreferences sp;

	@Before
	public void logIn() throws Exception {
		// Runs before every test, so each starts logged in whatever token the previous test left
		// behind.
		StandIn.logIn("13800000001");
		sp = new SharePreferences(RuntimeEnvironment.getApplication());
		sp.updateSp("city_id", "1");
	}

	private static boolean hasRow(String table, String key, String id, String mid) throws Exception {
		JSONArray t = table(table);
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).getString(key).equals(id) && t.getJSONObject(i).getString("m_id").equals(mid))
				return true;
		return false;
	}

	/**
	 * Adapter items are HashMaps keyed by field name; a non-string value at key would make the
	 * cast throw ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private static String cell(ListView lv, int i, String key) {
		return (String) ((HashMap<String, Object>) lv.getAdapter().getItem(i)).get(key);
	}

	/**
	 * Takes the latest popup the application shadow saw and asserts it is showing, so a dismissed
	 * or stale popup fails here rather than at a later findViewById.
	 */
	private static View popup() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		return w.getContentView();
	}

	@Test
	public void caseListFiltersUpvotesAndOpensACase() throws Exception {
		// setup() runs create, start and resume, which starts the first case load.
		caseListActivity a = Robolectric.buildActivity(caseListActivity.class).setup().get();
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.lv_list)).getRefreshableView();
		StandIn.sameListUntilResult(lv);
		waitFor(() -> lv.getCount() == 2);
		assertEquals("Garden Road flat, Nanshan", cell(lv, 0, "al_title"));
		assertEquals("0", cell(lv, 0, "al_up_state"));
		// The list screen sets this preference flag after its load; nothing in this test writes
		// it.
		assertTrue(sp.getSp().getBoolean("anliupv_change", false));

		// house type: the popup lists "All" and the server's types; "Two bedrooms" leaves case 2
		a.findViewById(R.id.ll_htype).performClick();
		// The house-type popup appears only after the types arrive from the server, so it is
		// polled for.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		ListView types = popup().findViewById(R.id.lv_list);
		assertEquals(5, types.getCount());
		// Position 2 is the entry that the comment above names as "Two bedrooms"; a null view is
		// enough for performItemClick.
		types.performItemClick(null, 2, 0);
		// Waiting on the id as well as the count keeps the check from passing on a one-row state
		// left over from an earlier step.
		waitFor(() -> lv.getCount() == 1 && cell(lv, 0, "al_id").equals("2"));
		// area: case 2 has 140 m2, so "90 to 120" leaves nothing and "over 120" brings it back
		a.findViewById(R.id.ll_acreage).performClick();
		// The area popup is fetched again after each tap on ll_acreage, because each tap opens a
		// new popup.
		popup().findViewById(R.id.tv_acreage_three).performClick();
		waitFor(() -> lv.getCount() == 0);
		a.findViewById(R.id.ll_acreage).performClick();
		popup().findViewById(R.id.tv_acreage_four).performClick();
		waitFor(() -> lv.getCount() == 1);

		// member 1 had upvoted case 2: the toggle takes it off on the server
		assertEquals("1", cell(lv, 0, "al_up_state"));
		// getView with no convertView builds a fresh row bound to row 0, so the click goes through
		// the adapter's own listener for that case.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_upvote).performClick();
		waitFor(() -> cell(lv, 0, "al_upvote").equals("1"));
		assertEquals("0", cell(lv, 0, "al_up_state"));
		assertTrue(!hasRow("case_upvotes", "case_id", "2", "1"));
		// a reply that is no JSON leaves the upvote as it was
		StandIn.busy("dcase_upvote", () -> lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_upvote).performClick());
		// Checked at once with no wait: the failed reply must leave the count at "1".
		assertEquals("1", cell(lv, 0, "al_upvote"));

		// an upvote tapped while a filter's load is on its way goes to the tapped case, though the list shrinks
		caseListActivity c = Robolectric.buildActivity(caseListActivity.class).setup().get();
		ListView cl = ((PullToRefreshListView) c.findViewById(R.id.lv_list)).getRefreshableView();
		waitFor(() -> cl.getCount() == 2);
		List<Runnable> held = new ArrayList<Runnable>();
		// Until it is reset, async tasks only queue their runnables in held, so the filter's load
		// is parked before it can shrink the list.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		c.findViewById(R.id.ll_acreage).performClick();
		popup().findViewById(R.id.tv_acreage_four).performClick();
		// The filter's load is the one held runnable; row 1, case 2 in the unfiltered list, is
		// still on screen when its upvote is tapped.
		waitFor(() -> held.size() == 1);
		cl.getAdapter().getView(1, null, cl).findViewById(R.id.tv_upvote).performClick();
		// Resets the executor before the held work runs, so tasks those runnables start go to the
		// normal executor.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Each held runnable runs to the end on its own thread, then the main looper is idled so
		// its results reach the screen before the next one runs.
		for (Runnable r : held) {
			Thread t = new Thread(r);
			t.start();
			t.join();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, cl.getCount());
		// Case 2 lost member 1's upvote earlier in this test, so finding the row again shows the
		// tap reached case 2 after the list shrank to one row.
		assertTrue(hasRow("case_upvotes", "case_id", "2", "1"));

		// Screen a is still filtered to case 2, so row 0 opens that case's images.
		lv.performItemClick(null, 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(alImagesActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("al_id"));

		// a stale login is refused with its message; no network stops the house types request
		sp.updateSp("mtoken", "stale");
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_upvote).performClick();
		waitToast(a.getString(R.string.err_130));
		// The refused upvote leaves the count shown before the tap.
		assertEquals("1", cell(lv, 0, "al_upvote"));
		// Network stays off for the rest of this test; the toast is read with no wait, so it must
		// come before any request is made.
		network(false);
		caseListActivity b = Robolectric.buildActivity(caseListActivity.class).setup().get();
		b.findViewById(R.id.ll_htype).performClick();
		assertEquals(a.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
	}

	/** The url of the page the case viewer shows. */
	private static String shownUrl(alImagesActivity a) {
		// The private urls array is read by reflection and indexed by the pager's current page; a
		// reflective failure becomes an AssertionError so the helper needs no throws clause.
		try {
			Field urls = alImagesActivity.class.getDeclaredField("urls");
			urls.setAccessible(true);
			return ((String[]) urls.get(a))[((ViewPager) a.findViewById(R.id.pager)).getCurrentItem()];
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void caseImagesShowAndUpvote() throws Exception {
		// Empties the image folder so that the later wait for the saved file can only pass on a
		// download made in this run; listFiles gives null when the folder is missing.
		File[] kept = new File(RuntimeEnvironment.getApplication().getString(R.string.app_imgal_path)).listFiles();
		for (int i = 0; kept != null && i < kept.length; i++)
			kept[i].delete();
		// Case 1, which member 1 has not upvoted, so its upvote goes 1 to 2 and back.
		alImagesActivity a = Robolectric.buildActivity(alImagesActivity.class, new Intent().putExtra("al_id", "1")).setup().get();
		TextView name = a.findViewById(R.id.tv_name), upvote = a.findViewById(R.id.tv_upvote);
		TextView indicator = a.findViewById(R.id.tv_images_indicator);
		waitFor(() -> name.getText().length() > 0);
		assertEquals("Garden Road flat, Nanshan", name.getText().toString());
		// The expected text is built by replacing the %1$s placeholder with 90, giving the area
		// line for case 1's 90 m2.
		assertEquals(a.getString(R.string.tv_mji_pfan).replace("%1$s", "90"), ((TextView) a.findViewById(R.id.tv_area)).getText().toString());
		assertEquals(a.getString(R.string.tv_alimage_time_tab) + "2024-01-20", ((TextView) a.findViewById(R.id.tv_time)).getText().toString());
		assertEquals("1", upvote.getText().toString());
		ViewPager pager = a.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The indicator shows "current of total", filled with 1 and 2 here, then 2 and 2 after
		// moving to the second page.
		assertEquals(a.getString(R.string.tv_images_indicator, 1, 2), indicator.getText().toString());
		pager.setCurrentItem(1);
		assertEquals(a.getString(R.string.tv_images_indicator, 2, 2), indicator.getText().toString());

		upvote.performClick();
		waitFor(() -> upvote.getText().toString().equals("2"));
		assertTrue(hasRow("case_upvotes", "case_id", "1", "1"));
		upvote.performClick();
		waitFor(() -> upvote.getText().toString().equals("1"));
		assertTrue(!hasRow("case_upvotes", "case_id", "1", "1"));

		// the shown image is saved to the gallery from the image folder
		waitFor(() -> new File(a.getString(R.string.app_imgal_path) + comFunction.getFileName(shownUrl(a))).exists());
		a.findViewById(R.id.iv_savetogallery).performClick();
		assertEquals(a.getString(R.string.map_save_suss), ShadowToast.getTextOfLatestToast());

		// upvoting needs a login; an unknown case is reported
		sp.updateSp("mtoken", "");
		upvote.performClick();
		assertEquals(a.getString(R.string.tv_logining_none), ShadowToast.getTextOfLatestToast());
		alImagesActivity none = Robolectric.buildActivity(alImagesActivity.class, new Intent().putExtra("al_id", "99")).setup().get();
		waitToast(a.getString(R.string.err_250));
		none.findViewById(R.id.iv_savetogallery).performClick();
		// After the save tap on the screen for unknown case 99, the latest toast text must be
		// null.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void articleShowsLikesAndShares() throws Exception {
		// Article 2, which member 1 has liked, so the like count starts at 1.
		knowledgDesActivity a = Robolectric.buildActivity(knowledgDesActivity.class, new Intent().putExtra("dk_id", "2")).setup().get();
		View content = a.findViewById(R.id.ll_content);
		TextView zan = a.findViewById(R.id.tv_zan);
		// ll_content becomes visible only once the article has loaded.
		waitFor(() -> content.getVisibility() == View.VISIBLE);
		assertEquals("Plan the wiring before you paint", ((TextView) a.findViewById(R.id.tv_ctitle)).getText().toString());
		assertEquals("2024-03-02", ((TextView) a.findViewById(R.id.tv_time)).getText().toString());
		// The article body goes into the WebView through loadDataWithBaseURL, whose data the
		// shadow keeps.
		assertTrue(shadowOf((android.webkit.WebView) a.findViewById(R.id.wv_context)).getLastLoadDataWithBaseURL().data
				.contains("Sockets and switches are cheap to move"));
		String like = a.getString(R.string.tv_dianzan);
		// Counts show as the localized label followed by the number in brackets, like "(1)".
		assertEquals(like + "(1)", zan.getText().toString());
		assertEquals(a.getString(R.string.tv_share) + "(1)", ((TextView) a.findViewById(R.id.tv_share)).getText().toString());

		// member 1 liked it: the toggle takes the like off, then puts it back
		a.findViewById(R.id.ll_zan).performClick();
		waitFor(() -> zan.getText().toString().equals(like + "(0)"));
		assertTrue(!hasRow("knowledge_upvotes", "dk_id", "2", "1"));
		a.findViewById(R.id.ll_zan).performClick();
		waitFor(() -> zan.getText().toString().equals(like + "(1)"));
		assertTrue(hasRow("knowledge_upvotes", "dk_id", "2", "1"));
		// a reply that is no JSON leaves the like as it was
		StandIn.busy("dk_upvote", () -> a.findViewById(R.id.ll_zan).performClick());
		assertEquals(like + "(1)", zan.getText().toString());

		// share to a WeChat friend: the stand-in WeChat does not take it
		a.findViewById(R.id.ll_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_wxf).performClick();
		assertEquals(a.getString(R.string.err_share_fail), ShadowToast.getTextOfLatestToast());
		// The article id is written to preferences even though the share fails.
		assertEquals("2", sp.getSp().getString("kn_id", ""));

		// liking without a login opens the login screen; an unknown article and no network are reported
		sp.updateSp("mtoken", "");
		a.findViewById(R.id.ll_zan).performClick();
		// With no token the like opens the login screen instead of making a request.
		assertEquals(loginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		Robolectric.buildActivity(knowledgDesActivity.class, new Intent().putExtra("dk_id", "99")).setup();
		waitToast(a.getString(R.string.err_250));
		// Network stays off; the toast is read right after setup with no wait, so it must appear
		// during setup.
		network(false);
		Robolectric.buildActivity(knowledgDesActivity.class, new Intent().putExtra("dk_id", "1")).setup();
		assertEquals(a.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
	}
}

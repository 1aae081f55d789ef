package com.calvobex.main;

import static com.calvobex.main.StandIn.network;
import static com.calvobex.main.StandIn.pullUp;
import static com.calvobex.main.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.calvobex.pref.SharePreferences;
import com.calvobex.server.StandInServer;
import com.ralbevia.pulltorefresh.PullToRefreshGridView;
import com.ralbevia.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The designer, project manager, steward and brand lists: their filters and paging against the server stand-in, and
 * a row opening the member's profile with its m_type.
 */
@RunWith(RobolectricTestRunner.class)
public class ProListTest {

	@ClassRule
	public static final TestRule SERVER = StandIn.server();
	/**
	 * Holds the prefs the screens' requests use, so a test can change the city or token and then
	 * trigger a request.
	 */
	private SharePreferences sp;

	@Before
	public void logIn() throws Exception {
		// Logs in through the app's own httpUtil and stores mid and mtoken, which the screens'
		// first requests need.
		StandIn.logIn("13800000001");
		sp = new SharePreferences(RuntimeEnvironment.getApplication());
		// The expected names below are the members of city 1; switching this later changes the
		// rows only after the next request.
		sp.updateSp("city_id", "1");
	}

	private static ListView list(Activity a) {
		// The pull-to-refresh wrapper holds the real ListView whose adapter and count the tests
		// read.
		return ((PullToRefreshListView) a.findViewById(R.id.lv_list)).getRefreshableView();
	}

	/** The key's value in each row of the list, joined by commas. */
	@SuppressWarnings("unchecked")
	private static String col(AbsListView lv, String key) {
		// An empty adapter joins to "", which showsNames uses to wait for no rows; a row without
		// the key throws a NullPointerException.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(((HashMap<String, Object>) lv.getAdapter().getItem(i)).get(key).toString());
		return String.join(",", out);
	}

	/** Waits until the list's rows have these m_name values. */
	private static void showsNames(AbsListView lv, String names) throws Exception {
		// lv.getCount() is the view's own count, which matches the adapter's only once the view
		// has taken the adapter's change.
		waitFor(() -> col(lv, "m_name").equals(names) && lv.getCount() == lv.getAdapter().getCount());
	}

	/** Opens the filter tab and picks the popup's choice. */
	private static void filter(Activity a, int tab, int choice) {
		a.findViewById(tab).performClick();
		// The tab's click must have shown its popup by now, since the choice is looked up in the
		// latest popup window of the whole application.
		popup().findViewById(choice).performClick();
	}

	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The screen the activity started next, as "class m_id m_type". */
	private static String next(Activity a) {
		// getNextStartedActivity takes the intent off the queue, so two clicks in a row each read
		// their own intent.
		Intent i = shadowOf(a).getNextStartedActivity();
		// For example ".friendDesActivity 9 2": short class name, m_id 9, m_type 2.
		return i.getComponent().getShortClassName() + " " + i.getStringExtra("m_id") + " " + i.getStringExtra("m_type");
	}

	private static void clickRow(AbsListView lv, int i) {
		// A row view built with no convertView is clicked with position and id both i, which is
		// what the list's item listener receives.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	@Test
	public void designersPageAndFilterBySexStyleStarAndCity() throws Exception {
		designerActivity a = Robolectric.buildActivity(designerActivity.class).setup().get();
		ListView lv = list(a);
		// The first page holds 10 rows.
		waitFor(() -> lv.getCount() == 10);
		assertEquals("Chen Design Studio", col(lv, "m_name").split(",")[0]);
		assertEquals("Modern", col(lv, "m_about").split(",")[0]);
		// Installed before the pull-up, so each later task's result is checked against the view's
		// count.
		StandIn.sameListUntilResult(lv);
		pullUp((PullToRefreshListView) a.findViewById(R.id.lv_list));
		// The pull-up adds the second page's two rows after the first ten, in order.
		showsNames(lv, "Chen Design Studio,Li Wen Interiors,Ma Lin Design,Song Yu Studio,He Jia Rooms,Zhou Ping Design,"
				+ "Gao Xin Studio,Luo Han Spaces,Tang Mei Design,Xu Feng Homes,Fang Qi Studio,Kong Rui Design");

		// The girl choice keeps 6 of the 12.
		filter(a, R.id.ll_sex, R.id.tv_girl);
		showsNames(lv, "Chen Design Studio,Ma Lin Design,He Jia Rooms,Gao Xin Studio,Tang Mei Design,Fang Qi Studio");
		// styles that are no JSON are a failure, and the next tap asks again
		StandIn.busy("des_styles", () -> a.findViewById(R.id.ll_style).performClick());
		a.findViewById(R.id.ll_style).performClick();
		waitFor(() -> popup().findViewById(R.id.lv_list) != null);
		ListView styles = popup().findViewById(R.id.lv_list);
		assertEquals(5, styles.getAdapter().getCount());
		clickRow(styles, 1);
		// Choosing style row 1 narrows the list while the sex filter still applies.
		showsNames(lv, "Chen Design Studio,Ma Lin Design,He Jia Rooms,Fang Qi Studio");
		// A member with several styles shows them joined by " / ".
		assertEquals("Modern / Chinese", col(lv, "m_about").split(",")[2]);
		filter(a, R.id.ll_star, R.id.tv_star_four);
		// The star choice narrows the two earlier filters further.
		showsNames(lv, "He Jia Rooms,Fang Qi Studio");

		clickRow(lv, 0);
		// Designer rows open the profile with m_type 2.
		assertEquals(".friendDesActivity 9 2", next(a));
		// The avatar has its own click listener that opens the same profile, here Fang Qi Studio
		// with m_id 15.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_personal_bg).performClick();
		assertEquals(".friendDesActivity 15 2", next(a));

		sp.updateSp("city_id", "2");
		filter(a, R.id.ll_star, R.id.tv_all);
		filter(a, R.id.ll_sex, R.id.tv_all);
		// Both filters go back to all, so only the new city narrows the list, to one designer.
		showsNames(lv, "Pearl River Design");
	}

	@Test
	public void managersAndStewardsFilterByFeeStarAndCity() throws Exception {
		manageActivity m = Robolectric.buildActivity(manageActivity.class).setup().get();
		ListView lv = list(m);
		StandIn.sameListUntilResult(lv);
		showsNames(lv, "Zhao Site Manager,Qian Site Manager,Sun Site Manager");
		// The fee tab is shown on the manager screen.
		assertEquals(View.VISIBLE, m.findViewById(R.id.ll_fee).getVisibility());
		// a reply that is no JSON is a failure and keeps the rows
		StandIn.busy("manage_list", () -> filter(m, R.id.ll_fee, R.id.tv_all));
		// The failed reply leaves the three earlier rows in place.
		assertEquals(3, lv.getCount());
		filter(m, R.id.ll_fee, R.id.tv_fee_three);
		showsNames(lv, "Sun Site Manager");
		filter(m, R.id.ll_star, R.id.tv_star_five);
		// Fee three together with star five matches no manager.
		showsNames(lv, "");
		filter(m, R.id.ll_fee, R.id.tv_all);
		// With the fee filter back to all, star five alone keeps Qian.
		showsNames(lv, "Qian Site Manager");
		clickRow(lv, 0);
		// Manager rows open the profile with m_type 3.
		assertEquals(".friendDesActivity 29 3", next(m));
		// a failed pull-up gives its page back: with 11 managers in city 3 the next pull-up brings the 11th
		JSONArray members = StandIn.table("members");
		for (int k = 0; k < 11; k++)
			members.put(new JSONObject(members.getJSONObject(3).toString()).put("m_id", 300 + k).put("city_id", 3));
		sp.updateSp("city_id", "3");
		// A fresh screen makes its first request with city 3.
		manageActivity p = Robolectric.buildActivity(manageActivity.class).setup().get();
		waitFor(() -> list(p).getCount() == 10);
		// The stale token makes the next page request fail.
		sp.updateSp("mtoken", "stale");
		pullUp((PullToRefreshListView) p.findViewById(R.id.lv_list));
		StandIn.waitToast(p, R.string.err_130);
		StandIn.logIn("13800000001");
		// With a new token from the login, this pull-up asks again for the second page.
		pullUp((PullToRefreshListView) p.findViewById(R.id.lv_list));
		waitFor(() -> list(p).getCount() == 11);
		// Back to city 1, where the steward names below live.
		sp.updateSp("city_id", "1");

		guanjiaActivity g = Robolectric.buildActivity(guanjiaActivity.class).setup().get();
		ListView gl = list(g);
		StandIn.sameListUntilResult(gl);
		showsNames(gl, "Zheng Steward,Feng Steward,Chu Steward");
		filter(g, R.id.ll_fee, R.id.tv_fee_two);
		showsNames(gl, "Feng Steward");
		filter(g, R.id.ll_fee, R.id.tv_all);
		filter(g, R.id.ll_star, R.id.tv_star_three);
		showsNames(gl, "Chu Steward");
		gl.getAdapter().getView(0, null, gl).findViewById(R.id.iv_personal_bg).performClick();
		// Steward rows open the profile with m_type 4.
		assertEquals(".friendDesActivity 34 4", next(g));
		sp.updateSp("city_id", "2");
		// Resetting the star filter sends a new request, which now carries city 2.
		filter(g, R.id.ll_star, R.id.tv_all);
		showsNames(gl, "Wang Steward");
	}

	@Test
	public void brandTypesOpenTheirBrandsAndTheGridShowsTheCitysBrands() throws Exception {
		brandsTypeActivity a = Robolectric.buildActivity(brandsTypeActivity.class).setup().get();
		ListView types = list(a);
		StandIn.sameListUntilResult(types);
		waitFor(() -> types.getCount() == 2);
		// Type rows carry t_name instead of m_name.
		assertEquals("Floors and walls,Kitchen and bath", col(types, "t_name"));
		PullToRefreshListView typeList = a.findViewById(R.id.lv_list);
		pullUp(typeList);
		// Once the footer drag ends, the type list is left with no scroll offset.
		assertEquals(0, typeList.getScrollY());
		types.getAdapter().getView(0, null, types).findViewWithTag("0=1").performClick();
		// This intent is kept and later starts the brand list, so its bbt_id of "2" is that
		// screen's extra.
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(brandsListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getStringExtra("bbt_id"));

		// The more button hides the type list and shows the brand grid.
		a.findViewById(R.id.rl_more).performClick();
		PullToRefreshGridView grid = a.findViewById(R.id.gv_list);
		assertEquals(View.GONE, a.findViewById(R.id.lv_list).getVisibility());
		assertEquals(View.VISIBLE, grid.getVisibility());
		GridView gv = grid.getRefreshableView();
		waitFor(() -> gv.getAdapter().getCount() == 10);
		// Grid items carry m_nickname.
		assertEquals("Oakhome Flooring", col(gv, "m_nickname").split(",")[0]);
		StandIn.sameListUntilResult(gv);
		pullUp(grid);
		// The pull-up brings an eleventh brand.
		waitFor(() -> gv.getAdapter().getCount() == 11);
		clickRow(gv, 0);
		// Brand rows open the profile with m_type 1.
		assertEquals(".friendDesActivity 3 1", next(a));

		brandsListActivity b = Robolectric.buildActivity(brandsListActivity.class, open).setup().get();
		ListView lv = list(b);
		StandIn.sameListUntilResult(lv);
		showsNames(lv, "Stone Tile House,Glaze Tiles,Terra Tiles");
		// On this screen the star tab is tv_star, not ll_star.
		filter(b, R.id.tv_star, R.id.tv_star_four);
		showsNames(lv, "Terra Tiles");
		clickRow(lv, 0);
		assertEquals(".friendDesActivity 22 1", next(b));
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_personal_bg).performClick();
		// The avatar and the row open the same profile, m_id 22.
		assertEquals(".friendDesActivity 22 1", next(b));
	}

	@Test
	public void staleLoginNoSubTypeNoNetworkAndNoServerShowTheirMessages() throws Exception {
		// The token goes stale before the screen is built, so the first request fails and no rows
		// are shown.
		sp.updateSp("mtoken", "stale");
		designerActivity a = Robolectric.buildActivity(designerActivity.class).setup().get();
		waitFor(() -> a.getString(R.string.err_130).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list(a).getCount());
		sp.updateSp("mid", "");
		sp.updateSp("mtoken", "");
		filter(a, R.id.ll_star, R.id.tv_all);
		// With mid and mtoken emptied, the list loads ten rows.
		waitFor(() -> list(a).getCount() == 10);

		network(false);
		a.findViewById(R.id.ll_style).performClick();
		// With no active network the toast is asserted right away, without waiting on the looper.
		assertEquals(a.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
		network(true);

		// An empty bbt_id makes the brand list's request come back with the err_102 message.
		brandsListActivity b = Robolectric.buildActivity(brandsListActivity.class, new Intent().putExtra("bbt_id", "")).setup().get();
		waitFor(() -> b.getString(R.string.err_102).equals(ShadowToast.getTextOfLatestToast()));

		StandIn.server.stop();
		try {
			Robolectric.buildActivity(guanjiaActivity.class).setup();
			waitFor(() -> a.getString(R.string.err_not_serverlink).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StandIn.server = StandInServer.startForApp();
		}
	}
}

package com.calvobex.main;

import static com.calvobex.main.StandIn.network;
import static com.calvobex.main.StandIn.text;
import static com.calvobex.main.StandIn.waitFor;
import static com.calvobex.main.StandIn.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.ralbevia.pulltorefresh.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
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
import org.robolectric.shadows.ShadowToast;

/** Work checks (list, rate, result), the rating view and the refund list and detail against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {

	@ClassRule
	public static final TestRule SERVER = StandIn.server();
	/**
	 * The app's preferences, used to read the stored mid and mtoken and to swap in another
	 * member's or a stale token.
	 */
	private SharePreferences prefs;

	@Before
	public void logIn() throws Exception {
		StandIn.logIn("13800000001");
		prefs = new SharePreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Every member these tests log in as uses the password "123456"; the returned data carries
	 * m_id and m_token for later calls.
	 */
	private static JSONObject login(String mobile) throws Exception {
		return call("login", "mobile", mobile, "password", "123456");
	}

	/** Posts the action with the field/value pairs; returns the reply's data. */
	private static JSONObject call(String action, String... kv) throws Exception {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2)
			p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		JSONObject r = new JSONObject(httpUtil.queryStringForPost(action, p));
		assertEquals(r.toString(), 1, r.getInt("state"));
		return r.optJSONObject("data");
	}

	/**
	 * Builds an explicit Intent with one string extra and runs the activity through setup.
	 */
	private static <T extends Activity> T open(Class<T> c, String key, String value) {
		return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra(key, value)).setup().get();
	}

	/**
	 * Gives the drawable resource the ImageView was filled from, for comparison with the lit and
	 * unlit star icons.
	 */
	private static int star(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The pull-to-refresh list may wrap its adapter in a HeaderViewListAdapter; unwrapping it
	 * gives positions and counts of data rows only.
	 */
	private static ListAdapter rows(View lv) {
		ListAdapter ad = ((PullToRefreshListView) lv.findViewById(R.id.lv_list)).getRefreshableView().getAdapter();
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	private static int count(View lv) {
		ListAdapter ad = rows(lv);
		// -1 while no adapter is set, so a wait for a count of 0 or more cannot pass before the
		// first load.
		return ad == null ? -1 : ad.getCount();
	}

	private static String row(ListAdapter ad, int i, String key) {
		// toString makes numeric fields comparable as text; a missing key throws
		// NullPointerException.
		return ((HashMap<?, ?>) ad.getItem(i)).get(key).toString();
	}

	/** The Intent a row's tv_tocheck starts. */
	private static Intent tapCheck(Activity wc, int i) {
		// Builds row i afresh with no parent and taps its tv_tocheck; the result is whatever
		// activity that tap started, or null if none.
		rows(wc.getWindow().getDecorView()).getView(i, null, null).findViewById(R.id.tv_tocheck).performClick();
		return shadowOf(wc).getNextStartedActivity();
	}

	@Test
	public void checkRatedThenShown() throws Exception {
		// The controller is kept so the list can be paused and resumed later, which makes it load
		// again.
		ActivityController<workCheckActivity> c = Robolectric.buildActivity(workCheckActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), workCheckActivity.class).putExtra("o_id", "1001")).setup();
		workCheckActivity wc = c.get();
		View root = wc.getWindow().getDecorView();
		waitFor(() -> count(root) == 2);
		assertEquals("The renderings are ready for your check.", row(rows(root), 0, "m_about"));
		assertEquals("Chen Design Studio", row(rows(root), 1, "m_name"));
		// Row 1 is already rated and opens its result with ys_id 1; row 0 is still open and opens
		// the rating form.
		Intent done = tapCheck(wc, 1);
		assertEquals(wkcheckResultActivity.class.getName(), done.getComponent().getClassName());
		assertEquals("1", done.getStringExtra("ys_id"));
		Intent open = tapCheck(wc, 0);
		assertEquals(wkcheckSetActivity.class.getName(), open.getComponent().getClassName());

		// two stars, two labels, a remark
		Activity set = Robolectric.buildActivity(wkcheckSetActivity.class, open).setup().get();
		// One star shows the 1 to 3 star label panel; changing to two stars leaves tv_tab_13_two's
		// tag empty and submit disabled, as the asserts below check.
		set.findViewById(R.id.iv_star_one).performClick();
		set.findViewById(R.id.tv_tab_13_two).performClick();
		set.findViewById(R.id.iv_star_two).performClick();
		assertEquals("", set.findViewById(R.id.tv_tab_13_two).getTag());
		assertEquals(View.VISIBLE, set.findViewById(R.id.ll_star_13_one).getVisibility());
		assertEquals(View.GONE, set.findViewById(R.id.ll_star_45_one).getVisibility());
		assertEquals(set.getString(R.string.tv_star_tab_two), text(set, R.id.tv_star_tab));
		assertTrue(!set.findViewById(R.id.tv_submit).isEnabled());
		// Label taps toggle: two on, one on, two off, three on, leaving labels one and three,
		// which eva_c joins with a comma in the order they were picked.
		set.findViewById(R.id.tv_tab_13_two).performClick();
		set.findViewById(R.id.tv_tab_13_one).performClick();
		set.findViewById(R.id.tv_tab_13_two).performClick();
		set.findViewById(R.id.tv_tab_13_three).performClick();
		Field labels = wkcheckSetActivity.class.getDeclaredField("eva_c");
		labels.setAccessible(true);
		assertEquals("Late,Not as agreed", labels.get(set));
		((TextView) set.findViewById(R.id.et_remark)).setText("Colours are off.");
		// Offline, submit shows the network toast at once and does not finish the form; the second
		// submit with network back is the one that is sent.
		network(false);
		set.findViewById(R.id.tv_submit).performClick();
		assertEquals(set.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
		network(true);
		set.findViewById(R.id.tv_submit).performClick();
		waitFor(set::isFinishing);
		// The form sets this preference flag once its rating has been sent.
		assertTrue(prefs.getSp().getBoolean("wkcheckset", false));

		// the list reloads on return; the check now opens its result
		c.pause().resume();
		waitFor(() -> count(root) > 0 && row(rows(root), 0, "m_state").equals("1"));
		Activity res = open(wkcheckResultActivity.class, "ys_id", tapCheck(wc, 0).getStringExtra("ys_id"));
		waitFor(() -> text(res, R.id.tv_remark).equals("Colours are off."));
		assertEquals("Late", text(res, R.id.tv_tab_one));
		assertEquals("Not as agreed", text(res, R.id.tv_tab_two));
		// Only two labels were chosen, so the third label view is hidden; two stars are lit and
		// the third is not.
		assertEquals(View.GONE, res.findViewById(R.id.tv_tab_three).getVisibility());
		assertEquals(R.drawable.icon_star_big, star(res, R.id.iv_star_two));
		assertEquals(R.drawable.icon_unstar_big, star(res, R.id.iv_star_three));

		// checking it again is refused
		Activity again = Robolectric.buildActivity(wkcheckSetActivity.class, open).setup().get();
		again.findViewById(R.id.iv_star_five).performClick();
		again.findViewById(R.id.tv_tab_45_one).performClick();
		again.findViewById(R.id.tv_submit).performClick();
		waitToast(again, R.string.err_wkcheck_203);

		// the provider posts the next stage: listed open, with no result yet
		JSONObject pro = login("13800000002");
		// Posts a new stage for order 1001 as the provider; the reply's ys_id is used below to
		// open its result.
		String ys = call("post_yanshou", "app_mid", pro.getString("m_id"), "mtoken", pro.getString("m_token"), "bill_id", "1001",
				"ys_content", "Final drawings ready.", "ys_map", "case1.png").getString("ys_id");
		StandIn.sameListUntilResult(((PullToRefreshListView) wc.findViewById(R.id.lv_list)).getRefreshableView());
		c.pause().resume();
		// The new stage is listed first, making three rows, and still opens the rating form.
		waitFor(() -> count(root) == 3 && row(rows(root), 0, "m_about").equals("Final drawings ready."));
		assertEquals(wkcheckSetActivity.class.getName(), tapCheck(wc, 0).getComponent().getClassName());
		// A stage with no rating yet has no result, which the screen reports as err_wkruslt_202.
		waitToast(open(wkcheckResultActivity.class, "ys_id", ys), R.string.err_wkruslt_202);

		// a check of someone else's order, a stale login
		prefs.updateSp("mid", pro.getString("m_id"));
		prefs.updateSp("mtoken", pro.getString("m_token"));
		waitToast(open(wkcheckResultActivity.class, "ys_id", "1"), R.string.err_wkruslt_202);
		prefs.updateSp("mtoken", "stale");
		waitToast(open(workCheckActivity.class, "o_id", "1001"), R.string.err_130);
	}

	@Test
	public void ratingShownWithPhotos() throws Exception {
		// Order 1004 has a four-star rating with photos.
		Activity pj = open(orderViewPJActivity.class, "o_id", "1004");
		waitFor(() -> text(pj, R.id.tv_remark).equals("Neat work, finished a week late."));
		assertEquals(R.drawable.icon_star_big, star(pj, R.id.iv_star_four));
		assertEquals(R.drawable.icon_unstar_big, star(pj, R.id.iv_star_five));
		assertEquals(View.VISIBLE, pj.findViewById(R.id.iv_map_two).getVisibility());
		// The third photo slot is INVISIBLE, so it keeps its space, while the second photo row is
		// GONE: this rating has two photos.
		assertEquals(View.INVISIBLE, pj.findViewById(R.id.iv_map_three).getVisibility());
		assertEquals(View.GONE, pj.findViewById(R.id.ll_map_two).getVisibility());
		pj.findViewById(R.id.iv_map_two).performClick();
		// Tapping the second photo opens the image viewer at index 1, with the full url list in
		// the extras.
		Intent big = shadowOf(pj).getNextStartedActivity();
		assertEquals(1, big.getIntExtra("image_index", -1));
		assertTrue(big.getStringArrayExtra("image_urls")[1].endsWith("/img/brand.png"));

		// Order 1001 has no rating, reported as err_pjv_202.
		waitToast(open(orderViewPJActivity.class, "o_id", "1001"), R.string.err_pjv_202);
	}

	@Test
	public void refundsListedByStateAndShown() throws Exception {
		// Adds a refund for order 1006 directly with the member's stored id and token, before the
		// refund screen loads.
		call("add_refund", "app_mid", prefs.getSp().getString("mid", ""), "mtoken", prefs.getSp().getString("mtoken", ""),
				"bill_id", "1006", "rfd_reason", "The quality was poor", "rfd_content", "Colours differ from the renderings.");
		ActivityController<refundActivity> c = Robolectric.buildActivity(refundActivity.class).setup();
		refundActivity ra = c.get();
		ViewPager vp = (ViewPager) ra.findViewById(R.id.vp_main);
		// Each tab is a page view held in the pager adapter's mListViews: page 0 lists all
		// refunds, page 1 those in progress, page 2 those done.
		List<View> pages = ((refundActivity.MyPagerAdapter) vp.getAdapter()).mListViews;
		waitFor(() -> count(pages.get(0)) == 2);
		// The refund just added is listed first; the second row's o_cancel text starts with the
		// tv_orefund_tab label.
		assertEquals("1006", row(rows(pages.get(0)), 0, "o_oid"));
		assertEquals(ra.getString(R.string.tv_orefund_tab) + "Asking back part of the last payment for the delay.",
				row(rows(pages.get(0)), 1, "o_cancel"));
		// Tapping a tab header loads that page's list.
		ra.findViewById(R.id.tv_o_ing).performClick();
		waitFor(() -> count(pages.get(1)) == 1);
		assertEquals("1006", row(rows(pages.get(1)), 0, "o_oid"));

		// the provider settles it: it moves to the done tab
		JSONObject pro = login("13800000002");
		// The provider agrees to the 1006 refund, so the done tab, reloaded by tapping its header,
		// then holds two rows.
		call("agree_refund", "app_mid", pro.getString("m_id"), "mtoken", pro.getString("m_token"), "bill_id", "1006");
		StandIn.sameListUntilResult(((PullToRefreshListView) pages.get(2).findViewById(R.id.lv_list)).getRefreshableView());
		ra.findViewById(R.id.tv_o_comp).performClick();
		waitFor(() -> count(pages.get(2)) == 2);

		((PullToRefreshListView) pages.get(2).findViewById(R.id.lv_list)).getRefreshableView().performItemClick(null, 1, 0);
		Intent des = shadowOf(ra).getNextStartedActivity();
		assertEquals(refundDesActivity.class.getName(), des.getComponent().getClassName());
		// The detail shows the refund with reason "The work was late", with two photos, so the
		// third slot is INVISIBLE and the second row is GONE.
		Activity d = Robolectric.buildActivity(refundDesActivity.class, des).setup().get();
		waitFor(() -> text(d, R.id.tv_name).equals("Zhao Site Manager"));
		assertEquals(d.getString(R.string.tv_orefund_tab) + "The work was late", text(d, R.id.tv_ocancel));
		assertEquals("Asking back part of the last payment for the delay.", text(d, R.id.tv_remark));
		assertEquals(View.INVISIBLE, d.findViewById(R.id.iv_map_three).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.ll_map_two).getVisibility());

		ra.findViewById(R.id.rl_more).performClick();
		assertEquals(addRefundActivity.class.getName(), shadowOf(ra).getNextStartedActivity().getComponent().getClassName());

		// no refund for the order, no network, no login
		waitToast(open(refundDesActivity.class, "o_id", "1001"), R.string.err_250);
		network(false);
		Activity off = open(refundDesActivity.class, "o_id", "1004");
		assertEquals(off.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
		// Network is turned back on first, so the empty token is what the refund list reports as
		// err_130.
		network(true);
		prefs.updateSp("mtoken", "");
		waitToast(Robolectric.buildActivity(refundActivity.class).setup().get(), R.string.err_130);
	}
}

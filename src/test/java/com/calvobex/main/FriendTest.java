/*
 * Drives the friend list, friend search, member search, befriending and member profile screens
 * under Robolectric. It checks both what the views show and the rows that StandIn.table returns
 * afterwards. Every test first logs in with mobile 13800000001, whom the friendRow and order
 * checks treat as member 1. Loads finish asynchronously, so each check of loaded data goes through
 * await, which advances the main looper until a condition holds. Small helpers read adapter rows
 * as maps, find friendship rows by member pair, open a profile from intent extras and read the
 * collect icon's resource id.
 */
package com.calvobex.main;

import static com.calvobex.main.StandIn.network;
import static com.calvobex.main.StandIn.search;
import static com.calvobex.main.StandIn.table;
import static com.calvobex.main.StandIn.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvobex.pref.SharePreferences;
import com.ralbevia.pulltorefresh.PullToRefreshListView;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The friend screens against the server stand-in: the friend list, searching friends and members, befriending, a member's
 * profile with collect, remark, chat and employ.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {

	/**
	 * A class rule is applied once around the whole class, not around each test method.
	 */
	@ClassRule
	public static final TestRule SERVER = StandIn.server();
	/**
	 * Reassigned before every test. Tests write mtoken into it to present an empty or stale login
	 * to the screens.
	 */
	private SharedPreferences sp;

	/**
	 * Runs before every test method, so each test begins with its own login call for the same
	 * mobile number.
	 */
	@Before
	public void logIn() throws Exception {
		StandIn.logIn("13800000001");
		// Obtained through the app's SharePreferences wrapper from the Robolectric application
		// context.
		sp = new SharePreferences(RuntimeEnvironment.getApplication()).getSp();
	}

	/** Idles before each check, so a task's result has reached the list. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds, each idling 100 ms of looper time and then sleeping 100 ms of real
		// time. A condition therefore gets about 10 s of each before the test fails.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean())
				return;
			// The real sleep gives work on other threads, which looper idling does not run, time
			// to post its result.
			Thread.sleep(100);
		}
		// Reached only when all 100 checks returned false.
		fail("timed out");
	}

	/**
	 * Runs whatever the click posted to the main looper, so a dialog, popup or toast it triggers
	 * exists before the caller looks for it.
	 */
	private static void tap(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The lists read here back each row with a map keyed by field names such as f_id, f_py or
	 * m_name.
	 */
	private static Map<?, ?> row(ListView lv, int i) {
		return (Map<?, ?>) lv.getAdapter().getItem(i);
	}

	/**
	 * Returns the first row whose value under key equals value, or null if none does. Calling
	 * equals on value avoids a NullPointerException for rows without the key, where get returns
	 * null.
	 */
	private static Map<?, ?> rowOf(ListView lv, String key, String value) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (value.equals(row(lv, i).get(key)))
				return row(lv, i);
		return null;
	}

	/**
	 * Friendships are directed rows (m_id to friend_id), so befriending member 3 is checked with
	 * two calls: friendRow(1, 3) and friendRow(3, 1). Returns null when no row matches.
	 */
	private static JSONObject friendRow(int mid, int fid) throws Exception {
		JSONArray rows = table("friends");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).getInt("m_id") == mid && rows.getJSONObject(i).getInt("friend_id") == fid)
				return rows.getJSONObject(i);
		return null;
	}

	/**
	 * fromFriends adds act_from=myfriend, as a click in the friend list does. The wait also ends
	 * on any toast, so a failed profile load stops the wait instead of timing out.
	 */
	private static friendDesActivity profile(String mid, String type, boolean fromFriends) throws InterruptedException {
		Intent i = new Intent().putExtra("m_id", mid).putExtra("m_type", type);
		if (fromFriends)
			i.putExtra("act_from", "myfriend");
		friendDesActivity a = Robolectric.buildActivity(friendDesActivity.class, i).setup().get();
		await(() -> ((TextView) a.findViewById(R.id.tv_mname)).length() > 0 || ShadowToast.shownToastCount() > 0);
		return a;
	}

	/**
	 * The drawable's source resource id; comparing it with icon_collect or icon_uncollect tells
	 * whether the member is collected.
	 */
	private static int collectIcon(Activity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.iv_coll)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void friendsAreListedByInitialAndSearched() throws Exception {
		// The controller is kept so the screen can be destroyed at the end.
		ActivityController<myfriendsActivity> fc = Robolectric.buildActivity(myfriendsActivity.class).setup();
		myfriendsActivity a = fc.get();
		ListView lv = a.findViewById(R.id.lv_myflist);
		// Members 2 and 4 must both be loaded before their rows are read.
		await(() -> lv.getAdapter().getCount() >= 2);
		Map<?, ?> chen = rowOf(lv, "f_id", "2"), zhao = rowOf(lv, "f_id", "4");
		assertEquals("C", chen.get("f_py"));
		assertEquals("2", chen.get("f_type"));
		assertEquals("Zhao the builder", zhao.get("f_name"));
		assertEquals("Z", zhao.get("f_py"));
		// Rows must be in nondecreasing string order of their initial, e.g. C (member 2) before Z
		// (member 4).
		for (int i = 1; i < lv.getAdapter().getCount(); i++)
			assertTrue(row(lv, i - 1).get("f_py").toString().compareTo(row(lv, i).get("f_py").toString()) <= 0);
		// The last row has the greatest initial, Z, so this click must send member 4, type 3 and
		// act_from to the profile.
		lv.performItemClick(null, lv.getAdapter().getCount() - 1, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(friendDesActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("myfriend", i.getStringExtra("act_from"));
		assertEquals("4", i.getStringExtra("m_id"));
		assertEquals("3", i.getStringExtra("m_type"));

		// the "more" popup leads to the friend search
		tap(a.findViewById(R.id.rl_more));
		// The popup content is reachable only through the latest popup window that the application
		// shadow recorded.
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_search_friend));
		assertEquals(searchmyfriendsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// by remark or name; none found names the keyword
		searchmyfriendsActivity s = Robolectric.buildActivity(searchmyfriendsActivity.class).setup().get();
		ListView found = s.findViewById(R.id.lv_list);
		StandIn.sameListUntilResult(found);
		search(s, "builder");
		await(() -> found.getAdapter().getCount() == 1);
		// The keyword matches the remark "Zhao the builder", not the name "Zhao Site Manager", so
		// the search also covers remarks.
		assertEquals("Zhao Site Manager", row(found, 0).get("m_name"));
		assertEquals("Zhao the builder", row(found, 0).get("m_content"));
		found.performItemClick(null, 0, 0);
		i = shadowOf(s).getNextStartedActivity();
		assertEquals("4", i.getStringExtra("m_id"));
		assertEquals("3", i.getStringExtra("m_type"));
		search(s, "nobody");
		await(() -> found.getAdapter().getCount() == 0);
		// With no match, the keyword itself appears in the tab text.
		assertEquals("No friend matches nobody", ((TextView) s.findViewById(R.id.tv_search_tab)).getText().toString());
		fc.destroy();
		assertFalse(StandIn.overlay(a));
	}

	@Test
	public void memberIsFoundAndBefriended() throws Exception {
		// Set up and then paused, so that resuming it later reloads the list with the new friend.
		ActivityController<myfriendsActivity> f = Robolectric.buildActivity(myfriendsActivity.class).setup().pause();
		ListView list = f.get().findViewById(R.id.lv_myflist);
		// Waiting for member 2 ensures the list's first load has finished before anything changes
		// the friends table.
		await(() -> rowOf(list, "f_id", "2") != null);
		searchfriendActivity a = Robolectric.buildActivity(searchfriendActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.lv_list);
		StandIn.sameListUntilResult(lv);
		// Upper-case OAK still finds Oakhome Flooring, so the match ignores case.
		search(a, "OAK");
		await(() -> lv.getAdapter().getCount() == 1);
		assertEquals("Oakhome Flooring", row(lv, 0).get("m_name"));

		// no network: the request is not sent
		network(false);
		lv.performItemClick(null, 0, 0);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes));
		// Read right after the tap with no wait, since the toast comes without any request.
		assertEquals(a.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
		network(true);

		lv.performItemClick(null, 0, 0);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes));
		waitToast(a.getString(R.string.tv_add_friend_suss));
		// Befriending writes both directions, member 1 to 3 and member 3 to 1.
		assertNotNull(friendRow(1, 3));
		assertNotNull(friendRow(3, 1));
		StandIn.sameListUntilResult(list);
		f.resume();
		await(() -> rowOf(list, "f_id", "3") != null);
		// The new friend's initial O comes from its name, Oakhome Flooring.
		assertEquals("O", rowOf(list, "f_id", "3").get("f_py"));
		assertEquals("1", rowOf(list, "f_id", "3").get("f_type"));

		// a stale login is refused with its message
		sp.edit().putString("mtoken", "stale").commit();
		search(a, "wang");
		// The token is read from preferences on the next request, so the search itself is refused.
		waitToast(a.getString(R.string.err_130));
	}

	@Test
	public void profileCollectsAndEmploys() throws Exception {
		friendDesActivity a = profile("2", "2", false);
		assertEquals("Chen Design Studio", ((TextView) a.findViewById(R.id.tv_mname)).getText().toString());
		assertEquals("3625 yuan", ((TextView) a.findViewById(R.id.tv_pjprice)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_gmap_one).getVisibility());
		// icon_collect marks a member not yet collected. After a tap, the icon changes only once
		// the request's result arrives.
		assertEquals(R.drawable.icon_collect, collectIcon(a));
		tap(a.findViewById(R.id.iv_coll));
		await(() -> collectIcon(a) == R.drawable.icon_uncollect);
		// A fresh profile of the same member shows the collected state, so it was stored rather
		// than only drawn. The second tap returns it to uncollected.
		friendDesActivity b = profile("2", "2", false);
		assertEquals(R.drawable.icon_uncollect, collectIcon(b));
		tap(b.findViewById(R.id.iv_coll));
		await(() -> collectIcon(b) == R.drawable.icon_collect);

		friendDesActivity m = profile("4", "3", false);
		// While create_order is busy, confirming the employ dialog must not move on to the orders
		// screen.
		StandIn.busy("create_order", () -> {
			tap(m.findViewById(R.id.tv_guyong));
			tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes));
		});
		assertNull(shadowOf(m).getNextStartedActivity());
		tap(m.findViewById(R.id.tv_guyong));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes));
		waitToast(m.getString(R.string.tv_toorder_suss));
		assertEquals(myordersActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		JSONArray orders = table("orders");
		// The newest order is the table's last row: placed by member 1 for service member 4 of
		// type 3, with bill_state 0.
		JSONObject o = orders.getJSONObject(orders.length() - 1);
		assertEquals("1", o.getString("m_id"));
		assertEquals("4", o.getString("service_mid"));
		assertEquals("3", o.getString("service_type"));
		assertEquals("0", o.getString("bill_state"));
		myordersActivity list = Robolectric.buildActivity(myordersActivity.class).setup().get();
		// The first page of the orders pager is a pull-to-refresh list, and its first item must be
		// the new order, matched by bill_id as o_oid.
		ListView all = ((PullToRefreshListView) ((myordersActivity.MyPagerAdapter) ((ViewPager) list.findViewById(R.id.vp_main))
				.getAdapter()).mListViews.get(0)).getRefreshableView();
		await(() -> all.getAdapter().getCount() > 0);
		assertEquals(o.getString("bill_id"), ((Map<?, ?>) all.getAdapter().getItem(0)).get("o_oid"));

		// no network; without a login the screen asks for one; a stale login gets its message
		network(false);
		tap(m.findViewById(R.id.iv_coll));
		assertEquals(m.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
		network(true);
		// An empty token counts as no login, so employing opens the login screen.
		sp.edit().putString("mtoken", "").commit();
		tap(m.findViewById(R.id.tv_guyong));
		assertEquals(loginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		sp.edit().putString("mtoken", "stale").commit();
		tap(m.findViewById(R.id.iv_coll));
		waitToast(m.getString(R.string.err_130));
	}

	@Test
	public void profileRemarksAndChats() throws Exception {
		// Paused, as in memberIsFoundAndBefriended, so resuming shows the new remark.
		ActivityController<myfriendsActivity> f = Robolectric.buildActivity(myfriendsActivity.class).setup().pause();
		ListView list = f.get().findViewById(R.id.lv_myflist);
		await(() -> rowOf(list, "f_id", "2") != null);
		friendDesActivity a = profile("2", "2", true);
		tap(a.findViewById(R.id.rl_more));
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_tosetbz));
		// The dialog's root view is found through its et_fbz field and gives access to the submit
		// button.
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.et_fbz).getRootView();
		tap(dialog.findViewById(R.id.tv_submit));
		// Submitting an empty remark only shows the hint toast.
		assertEquals(a.getString(R.string.tv_friendbz_hint), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.et_fbz)).setText(" Chen the designer ");
		tap(dialog.findViewById(R.id.tv_submit));
		waitToast(a.getString(R.string.tv_friendbz_suc));
		assertEquals("Chen the designer", ((TextView) a.findViewById(R.id.tv_mname)).getText().toString());
		assertEquals("Chen the designer", friendRow(1, 2).getString("remark"));
		f.resume();
		// After resume, the remark replaces friend 2's name in the list.
		await(() -> "Chen the designer".equals(rowOf(list, "f_id", "2").get("f_name")));

		// only a friend gets a remark
		friendDesActivity w = profile("5", "4", true);
		tap(w.findViewById(R.id.rl_more));
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_tosetbz));
		View d = ShadowDialog.getLatestDialog().findViewById(R.id.et_fbz).getRootView();
		((EditText) d.findViewById(R.id.et_fbz)).setText("Wang");
		tap(d.findViewById(R.id.tv_submit));
		waitToast(w.getString(R.string.err_f_202));
		// The refused remark leaves no friendship from member 1 to member 5.
		assertNull(friendRow(1, 5));

		// chat: befriends the brand and opens the private conversation
		friendDesActivity b = profile("3", "1", false);
		tap(b.findViewById(R.id.tv_tochart));
		// The conversation starts only after the befriending request returns, so the wait peeks
		// without consuming the intent.
		await(() -> shadowOf(b).peekNextStartedActivity() != null);
		Intent i = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The title is URL-encoded in the conversation URI, with the space as %20.
		assertEquals("rong://com.calvobex.main/conversation/private?targetId=3&title=Oakhome%20Flooring", i.getData().toString());
		assertNotNull(friendRow(3, 1));

		// a plain member: chat only
		friendDesActivity u = profile("1", "0", false);
		assertEquals("Lin Wei", ((TextView) u.findViewById(R.id.tv_mname)).getText().toString());
		// Member type 0 hides the employ button.
		assertEquals(View.GONE, u.findViewById(R.id.tv_guyong).getVisibility());
	}
}

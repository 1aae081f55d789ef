/*
 * Robolectric tests that walk the order screens through the server rule, checking each screen's
 * views and toasts and then the orders table. Helpers reach into myordersActivity's pager for each
 * tab's list, unwrap header adapters so row indexes match data rows, find rows by o_oid, and tap
 * buttons on freshly built row views followed by the confirm dialog. call posts actions straight
 * to the server through httpUtil; the last test uses it to act as the designer, who quotes and
 * posts a check outside this app. Failure paths reuse the same screens with no network, a stale
 * mtoken or a server refusal.
 */
package com.calvobex.main;

import static com.calvobex.main.StandIn.network;
import static com.calvobex.main.StandIn.pullUp;
import static com.calvobex.main.StandIn.table;
import static com.calvobex.main.StandIn.text;
import static com.calvobex.main.StandIn.waitFor;
import static com.calvobex.main.StandIn.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.ralbevia.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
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
 * The order screens against the server stand-in: my orders (tabs, paging, cancel, delete), an order's content and
 * progress (confirm, the steps it opens), escrow set-up and instalments, and one order followed from employ through
 * quote, confirm, escrow, check and instalments to rating.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {

	@ClassRule
	public static final TestRule SERVER = StandIn.server();
	private SharedPreferences sp;

	/**
	 * Each test starts signed in as member 1; sp is the app's SharedPreferences, holding the token
	 * and the flags the screens set.
	 */
	@Before
	public void logIn() throws Exception {
		StandIn.logIn("13800000001");
		sp = new SharePreferences(RuntimeEnvironment.getApplication()).getSp();
	}

	/**
	 * Signs in through the server's login action with the fixed password and returns its data
	 * object, which holds m_id and m_token.
	 */
	private static JSONObject login(String mobile) throws Exception {
		return call("login", new String[] { "mobile", mobile, "password", "123456" }).getJSONObject("data");
	}

	private static void tap(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Pops the next started intent, fails unless it targets c, and returns it so its extras can be
	 * checked or used to build that screen.
	 */
	private static Intent next(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	private static JSONObject order(String id) throws Exception {
		JSONArray rows = table("orders");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).optString("bill_id").equals(id))
				return rows.getJSONObject(i);
		return null;
	}

	/** myordersActivity's list of tab i. */
	private static PullToRefreshListView tab(myordersActivity a, int i) {
		// Reads the pager adapter's mListViews list directly; index 0 is the all tab, 1 the
		// in-progress tab and 2 the completed tab, as the tab taps below use them.
		return (PullToRefreshListView) ((myordersActivity.MyPagerAdapter) ((ViewPager) a.findViewById(R.id.vp_main)).getAdapter()).mListViews.get(i);
	}

	/**
	 * A ListView with header or footer views wraps its adapter in HeaderViewListAdapter, whose
	 * positions count those views; unwrapping keeps index i on data row i.
	 */
	private static ListAdapter rows(PullToRefreshListView ptr) {
		ListAdapter ad = ptr.getRefreshableView().getAdapter();
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	/**
	 * Calls toString on the value, so a missing key throws.
	 */
	private static String cell(ListAdapter ad, int i, String key) {
		return ((HashMap<?, ?>) ad.getItem(i)).get(key).toString();
	}

	/**
	 * Index of the row whose o_oid matches, or -1; rowButton passes it straight to getView, so an
	 * absent order fails there.
	 */
	private static int rowOf(ListAdapter ad, String oid) {
		for (int i = 0; i < ad.getCount(); i++)
			if (cell(ad, i, "o_oid").equals(oid))
				return i;
		return -1;
	}

	/** Taps a row's button (tv_cancel, tv_del), then the confirm dialog's yes. */
	private static void rowButton(PullToRefreshListView ptr, String oid, int id) {
		ListAdapter ad = rows(ptr);
		tap(ad.getView(rowOf(ad, oid), null, ptr.getRefreshableView()).findViewById(id));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes));
	}

	@Test
	public void ordersListedByTabPagedCancelledAndDeleted() throws Exception {
		myordersActivity a = Robolectric.buildActivity(myordersActivity.class).setup().get();
		PullToRefreshListView all = tab(a, 0);
		// The first page holds ten rows; pulling up loads the next page.
		waitFor(() -> rows(all).getCount() == 10);
		// o_id is the display form: the tv_oid_tab prefix followed by o_oid.
		assertEquals(a.getString(R.string.tv_oid_tab) + cell(rows(all), 0, "o_oid"), cell(rows(all), 0, "o_id"));
		StandIn.sameListUntilResult(all.getRefreshableView());
		// A stale mtoken makes the page request fail with err_130; the saved token is put back so
		// the retry pages in more rows.
		String token = sp.getString("mtoken", "");
		sp.edit().putString("mtoken", "stale").commit();
		pullUp(all);
		waitToast(a, R.string.err_130);
		sp.edit().putString("mtoken", token).commit();
		pullUp(all);
		waitFor(() -> rows(all).getCount() > 10);
		int count = rows(all).getCount();

		// Under StandIn.busy the cancel leaves o_state at 1; the retry outside it is answered, and
		// both the row and bill_state become 5.
		StandIn.busy("cancel_order", () -> rowButton(all, "1008", R.id.tv_cancel));
		assertEquals("1", cell(rows(all), rowOf(rows(all), "1008"), "o_state"));
		rowButton(all, "1008", R.id.tv_cancel);
		waitToast(a, R.string.tv_o_cancel_suc_tab);
		assertEquals("5", cell(rows(all), rowOf(rows(all), "1008"), "o_state"));
		assertEquals("5", order("1008").getString("bill_state"));
		// A delete under busy leaves the row count unchanged.
		StandIn.busy("del_order", () -> rowButton(all, "1005", R.id.tv_del));
		assertEquals(count, rows(all).getCount());
		// a delete answered after the tab changed removes the row from the tab it was on
		List<Runnable> held = new ArrayList<Runnable>();
		// From here AsyncTasks are queued in held, so the delete's request waits until the tab has
		// been switched.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		rowButton(all, "1005", R.id.tv_del);
		StandIn.sameListUntilResult(all.getRefreshableView());
		tap(a.findViewById(R.id.tv_o_ing));
		waitFor(() -> rows(tab(a, 1)).getCount() > 0);
		int ingCount = rows(tab(a, 1)).getCount();
		// Running the held delete on the test thread completes it after the switch; the row must
		// leave the all tab while the in-progress tab keeps its ingCount rows, and the server
		// marks m_del 1.
		held.get(0).run();
		waitToast(a, R.string.tv_o_del_suc_tab);
		assertEquals(count - 1, rows(all).getCount());
		assertEquals(-1, rowOf(rows(all), "1005"));
		assertEquals(ingCount, rows(tab(a, 1)).getCount());
		assertEquals("1", order("1005").optString("m_del"));

		tap(a.findViewById(R.id.tv_o_ing));
		waitFor(() -> rows(tab(a, 1)).getCount() > 0);
		ListAdapter ing = rows(tab(a, 1));
		// The in-progress tab holds only states 0 to 3, so 1008, cancelled to 5 above, is absent.
		for (int i = 0; i < ing.getCount(); i++)
			assertTrue("0123".contains(cell(ing, i, "o_state")));
		assertTrue(rowOf(ing, "1002") >= 0 && rowOf(ing, "1008") < 0);
		tap(a.findViewById(R.id.tv_o_comp));
		waitFor(() -> rows(tab(a, 2)).getCount() > 0);
		ListAdapter comp = rows(tab(a, 2));
		// The completed tab holds only states 4 and 6.
		for (int i = 0; i < comp.getCount(); i++)
			assertTrue(cell(comp, i, "o_state").equals("4") || cell(comp, i, "o_state").equals("6"));
		assertTrue(rowOf(comp, "1004") >= 0 && rowOf(comp, "1006") >= 0);

		ListView lv = tab(a, 2).getRefreshableView();
		// A row tap opens the order's content screen with that row's o_oid as o_id.
		lv.performItemClick(null, rowOf(comp, "1006"), 0);
		assertEquals("1006", next(a, orderDesActivity.class).getStringExtra("o_id"));

		// a started order cannot be cancelled (server 202); no network; a stale login
		tap(a.findViewById(R.id.tv_o_all));
		waitFor(() -> rowOf(rows(all), "1001") >= 0);
		// Order 1001 has started (bill_state 3), so the server refuses the cancel with err_202 and
		// the state stays 3.
		rowButton(all, "1001", R.id.tv_cancel);
		waitToast(a, R.string.err_202);
		assertEquals("3", order("1001").getString("bill_state"));
		// Without a network, the error toast is read straight after the tap with no wait.
		network(false);
		rowButton(all, "1010", R.id.tv_cancel);
		assertEquals(a.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
		network(true);
		sp.edit().putString("mtoken", "stale").commit();
		// A new list screen loaded with a stale token reports err_130.
		waitToast(Robolectric.buildActivity(myordersActivity.class).setup().get(), R.string.err_130);
	}

	@Test
	public void orderShownConfirmedAndItsStepsOpened() throws Exception {
		orderDesActivity a = open(orderDesActivity.class, "1003");
		// The test waits for tv_qrorder to be enabled before reading the header.
		waitFor(() -> a.findViewById(R.id.tv_qrorder).isEnabled());
		assertEquals(a.getString(R.string.tv_oid_tab) + "1003", text(a, R.id.tv_oid));
		assertEquals(a.getString(R.string.tv_oallprice_tab) + "3000", text(a, R.id.tv_oprice));
		// 21 is the total days, shown between the tv_oalltime_tab prefix and the tv_days_tab
		// suffix.
		assertEquals(a.getString(R.string.tv_oalltime_tab) + 21 + a.getString(R.string.tv_days_tab), text(a, R.id.tv_oalltime));
		assertEquals(1, ((ListView) a.findViewById(R.id.lv_pjlist)).getAdapter().getCount());
		// A copy of the first item is appended to order 1003's bill_items, and tv_refresh is then
		// expected to reload the list to two rows.
		JSONArray items = order("1003").getJSONArray("bill_items");
		items.put(new JSONObject(items.getJSONObject(0).toString()));
		StandIn.sameListUntilResult(a.findViewById(R.id.lv_pjlist));
		tap(a.findViewById(R.id.tv_refresh));
		waitFor(() -> ((ListView) a.findViewById(R.id.lv_pjlist)).getAdapter().getCount() == 2);

		// A busy confirm must leave the button enabled so it can be tapped again.
		StandIn.busy("sure_order", () -> tap(a.findViewById(R.id.tv_qrorder)));
		assertTrue(a.findViewById(R.id.tv_qrorder).isEnabled());
		tap(a.findViewById(R.id.tv_qrorder));
		waitToast(a, R.string.tv_toqrorder_suss);
		// A confirmed order moves the pager to page 1, shows ll_three, keeps ll_four hidden,
		// disables confirm, and the server sets bill_state 2.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.vp_main)).getCurrentItem());
		waitFor(() -> shown(a, R.id.ll_three));
		assertFalse(shown(a, R.id.ll_four) || a.findViewById(R.id.tv_qrorder).isEnabled());
		assertEquals("2", order("1003").getString("bill_state"));
		tap(a.findViewById(R.id.tv_read_hetong));
		assertEquals("1003", next(a, hetongActivity.class).getStringExtra("o_id"));
		// Escrow set-up receives the 3000 total and s_type 1; choosing tv_type_two makes the
		// payment screen start with o_paytype 1.
		tap(a.findViewById(R.id.tv_o_tg_set));
		Intent set = next(a, tuoguanSetActivity.class);
		assertEquals("3000", set.getStringExtra("o_money"));
		assertEquals("1", set.getStringExtra("s_type"));
		tuoguanSetActivity s = Robolectric.buildActivity(tuoguanSetActivity.class, set).setup().get();
		assertEquals("3000.0", text(s, R.id.tv_money));
		tap(s.findViewById(R.id.tv_type_two));
		tap(s.findViewById(R.id.tv_submit));
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		assertEquals("1", next(s, tuoguanPayActivity.class).getStringExtra("o_paytype"));

		// Order 1001, already in work, shows ll_six but not ll_seven, and its buttons start the
		// payment, work-log, check and escrow-payment screens with its id or stage.
		orderDesActivity b = open(orderDesActivity.class, "1001");
		waitFor(() -> text(b, R.id.tv_oid).length() > 0);
		tap(b.findViewById(R.id.tv_o_des_about));
		waitFor(() -> shown(b, R.id.ll_six));
		assertFalse(shown(b, R.id.ll_seven));
		tap(b.findViewById(R.id.tv_o_topay));
		assertEquals("1", next(b, payforActivity.class).getStringExtra("s_type"));
		tap(b.findViewById(R.id.tv_o_read_worklog));
		assertEquals("1001", next(b, worklogActivity.class).getStringExtra("o_id"));
		tap(b.findViewById(R.id.tv_o_tocheck));
		assertEquals("1001", next(b, workCheckActivity.class).getStringExtra("o_id"));
		tap(b.findViewById(R.id.tv_o_tg_pay));
		assertEquals("1", next(b, tuoguanPayActivity.class).getStringExtra("o_tgstage"));

		// Order 1004 is rated already: tv_o_topj reads tv_o_haspj, escrow set-up is disabled, and
		// the button opens the rating view.
		orderDesActivity c = open(orderDesActivity.class, "1004");
		tap(c.findViewById(R.id.tv_o_des_about));
		waitFor(() -> text(c, R.id.tv_o_topj).equals(c.getString(R.string.tv_o_haspj)));
		assertFalse(c.findViewById(R.id.tv_o_tg_set).isEnabled());
		tap(c.findViewById(R.id.tv_o_topj));
		next(c, orderViewPJActivity.class);

		// no such order; no network
		waitToast(open(orderDesActivity.class, "9999"), R.string.err_250);
		network(false);
		orderDesActivity off = open(orderDesActivity.class, "1003");
		assertEquals(off.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
		network(true);
	}

	/**
	 * Builds c with o_id in an explicit intent and runs it through setup.
	 */
	private static <T extends Activity> T open(Class<T> c, String oid) {
		return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra("o_id", oid)).setup().get();
	}

	/**
	 * Sets the seven extras passed to the escrow screens from its arguments, in the order given.
	 */
	private static Intent escrow(Class<?> c, String id, String money, String discount, String paymoney, String type, String stage, String sType) {
		return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("o_id", id).putExtra("o_money", money).putExtra("o_discount", discount)
				.putExtra("o_paymoney", paymoney).putExtra("o_paytype", type).putExtra("o_tgstage", stage).putExtra("s_type", sType);
	}

	@Test
	public void escrowSetAndInstalmentPaidOrRefused() throws Exception {
		tuoguanSetActivity s = Robolectric.buildActivity(tuoguanSetActivity.class,
				escrow(tuoguanSetActivity.class, "1002", "80000", "9", "0", "1", "0", "3")).setup().get();
		// With o_paytype 1, the 80000 total at stage 0 shows 16000.0, a fifth of it, and
		// tv_type_one is disabled.
		assertEquals("16000.0", text(s, R.id.tv_money));
		assertEquals(s.getString(R.string.tv_payfor_one), text(s, R.id.tv_payfor));
		assertFalse(s.findViewById(R.id.tv_type_one).isEnabled());
		// A busy submit leaves tgset false; the retry starts payment with o_paytype 1, sets tgset
		// and stores bill_paytype 1.
		StandIn.busy("set_tuoguan", () -> tap(s.findViewById(R.id.tv_submit)));
		assertFalse(sp.getBoolean("tgset", false));
		tap(s.findViewById(R.id.tv_submit));
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		assertEquals("1", next(s, tuoguanPayActivity.class).getStringExtra("o_paytype"));
		assertTrue(sp.getBoolean("tgset", false));
		assertEquals("1", order("1002").getString("bill_paytype"));

		// an order not confirmed yet (server 202); no network
		tuoguanSetActivity early = Robolectric.buildActivity(tuoguanSetActivity.class,
				escrow(tuoguanSetActivity.class, "1010", "9000", "9", "0", "0", "0", "3")).setup().get();
		// With o_paytype 0, the 9000 total shows 8100.0, nine tenths of it; the server refuses
		// 1010 with err_202 and bill_paytype stays 0.
		assertEquals("8100.0", text(early, R.id.tv_money));
		tap(early.findViewById(R.id.tv_submit));
		waitToast(early, R.string.err_202);
		assertEquals("0", order("1010").getString("bill_paytype"));
		network(false);
		tap(early.findViewById(R.id.tv_submit));
		assertEquals(early.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
		network(true);
		// a stage's amount to the cent: 40% of 2002, what is left of 2002 (three stages) and of 1003 (five)
		String[][] due = { { "2002", "1001", "1", "1", "800.8" }, { "2002", "1801.80", "2", "1", "200.2" }, { "1003", "802.40", "4", "3", "200.6" } };
		for (String[] d : due)
			assertEquals(d[4], text(Robolectric.buildActivity(tuoguanSetActivity.class,
					escrow(tuoguanSetActivity.class, "1002", d[0], "9", d[1], "1", d[2], d[3])).setup().get(), R.id.tv_money));

		// 1001's second instalment is not in escrow yet, then is paid in and paid out
		Intent pay = new Intent(RuntimeEnvironment.getApplication(), payforActivity.class).putExtra("o_id", "1001").putExtra("s_type", "1");
		payforActivity p = Robolectric.buildActivity(payforActivity.class, pay).setup().get();
		// Stage two of 1001 asks 2400.0, but the server answers err_payfor_204 until that stage
		// has been paid into escrow.
		waitFor(() -> p.findViewById(R.id.tv_submit).isEnabled());
		assertEquals(p.getString(R.string.tv_payfor_two), text(p, R.id.tv_zfstag));
		assertEquals("2400.0", text(p, R.id.tv_money));
		tap(p.findViewById(R.id.tv_submit));
		waitToast(p, R.string.err_payfor_204);
		// Escrow stage 1 of 1001 is paid from the balance; after that, a busy submit keeps the
		// payment screen open and the next submit succeeds.
		tuoguanPayActivity t = Robolectric.buildActivity(tuoguanPayActivity.class,
				escrow(tuoguanPayActivity.class, "1001", "6000", "9.5", "3000", "1", "1", "1")).setup().get();
		tap(t.findViewById(R.id.ll_moneypay));
		waitFor(t::isFinishing);
		StandIn.busy("fukuan_pay", () -> tap(p.findViewById(R.id.tv_submit)));
		assertFalse(p.isFinishing());
		tap(p.findViewById(R.id.tv_submit));
		waitFor(p::isFinishing);
		// Success sets payforset, moves bill_zfstage to 2 and brings bill_zf_money to 5400.00.
		assertTrue(sp.getBoolean("payforset", false));
		assertEquals("2", order("1001").getString("bill_zfstage"));
		assertEquals("5400.00", order("1001").getString("bill_zf_money"));

		// every instalment paid
		payforActivity done = Robolectric.buildActivity(payforActivity.class, pay.putExtra("o_id", "1006")).setup().get();
		waitFor(() -> text(done, R.id.tv_zfstag).equals(done.getString(R.string.tv_payfor_comp)));

		// not the member's order; a stale login
		waitToast(Robolectric.buildActivity(payforActivity.class, pay.putExtra("o_id", "9999")).setup().get(), R.string.err_wkruslt_202);
		sp.edit().putString("mtoken", "stale").commit();
		waitToast(Robolectric.buildActivity(payforActivity.class, pay.putExtra("o_id", "1001")).setup().get(), R.string.err_130);
	}

	/**
	 * Flattens as and kv, each alternating name and value, into form pairs and posts them as
	 * action; an odd-length array throws ArrayIndexOutOfBoundsException. The reply is parsed as a
	 * JSON object whose state field callers check.
	 */
	private static JSONObject call(String action, String[] as, String... kv) throws Exception {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		for (String[] a : new String[][] { as, kv })
			for (int i = 0; i < a.length; i += 2)
				p.add(new BasicNameValuePair(a[i], a[i + 1]));
		return new JSONObject(httpUtil.queryStringForPost(action, p));
	}

	@Test
	public void orderFollowedFromEmployToRating() throws Exception {
		// Member 6, type 2, is employed through tv_guyong and the confirm dialog; the new order
		// must be row 0 of the all tab, in state 0, with service_mid 6.
		friendDesActivity f = Robolectric.buildActivity(friendDesActivity.class, new Intent().putExtra("m_id", "6").putExtra("m_type", "2"))
				.setup().get();
		tap(f.findViewById(R.id.tv_guyong));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes));
		waitToast(f, R.string.tv_toorder_suss);
		myordersActivity mo = Robolectric.buildActivity(myordersActivity.class, next(f, myordersActivity.class)).setup().get();
		PullToRefreshListView all = tab(mo, 0);
		waitFor(() -> rows(all).getCount() > 0);
		String id = cell(rows(all), 0, "o_oid");
		assertEquals("6", order(id).getString("service_mid"));
		assertEquals("0", cell(rows(all), 0, "o_state"));

		// the designer quotes (from the providers' app, not this one)
		JSONObject pro = login("13800000006");
		String[] as = { "app_mid", pro.getString("m_id"), "mtoken", pro.getString("m_token"), "bill_id", id };
		// The two items total 1200 + 802 = 2002 and 10 + 5 days; that 2002 drives every amount
		// below.
		assertEquals(1, call("quote_order", as, "bill_items", "[{\"bitem_name\":\"Layout\",\"bitem_price\":\"1200\",\"bitem_duration\":\"10\"},"
				+ "{\"bitem_name\":\"Colours\",\"bitem_price\":\"802\",\"bitem_duration\":\"5\"}]", "bill_starttime", "2024-06-01",
				"bill_endtime", "2024-06-15").getInt("state"));

		all.getRefreshableView().performItemClick(null, 0, 0);
		// The controller is kept so pause().resume() can bring the screen up to date after each
		// step done on another screen.
		ActivityController<orderDesActivity> dc = Robolectric.buildActivity(orderDesActivity.class, next(mo, orderDesActivity.class)).setup();
		orderDesActivity d = dc.get();
		waitFor(() -> d.findViewById(R.id.tv_qrorder).isEnabled());
		assertEquals(2, ((ListView) d.findViewById(R.id.lv_pjlist)).getAdapter().getCount());
		tap(d.findViewById(R.id.tv_qrorder));
		waitFor(() -> shown(d, R.id.ll_three));

		tap(d.findViewById(R.id.tv_o_tg_set));
		tuoguanSetActivity s = Robolectric.buildActivity(tuoguanSetActivity.class, next(d, tuoguanSetActivity.class)).setup().get();
		// No payment type is chosen here, so payment starts with o_paytype 0 and the whole 2002
		// shows as 2002.00.
		assertEquals("2002.0", text(s, R.id.tv_money));
		tap(s.findViewById(R.id.tv_submit));
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		Intent toPay = next(s, tuoguanPayActivity.class);
		assertEquals("0", toPay.getStringExtra("o_paytype"));
		tuoguanPayActivity t = Robolectric.buildActivity(tuoguanPayActivity.class, toPay).setup().get();
		assertEquals("2002.00", text(t, R.id.tv_money));
		tap(t.findViewById(R.id.ll_moneypay));
		waitFor(t::isFinishing);
		// After the escrow payment, the resumed screen shows ll_six and the server sets bill_state
		// 3.
		dc.pause().resume();
		waitFor(() -> shown(d, R.id.ll_six));
		assertEquals("3", order(id).getString("bill_state"));

		// the designer posts a stage for checking; the member rates it
		assertEquals(1, call("post_yanshou", as, "ys_content", "Layout ready.", "ys_map", "").getInt("state"));
		tap(d.findViewById(R.id.tv_o_tocheck));
		workCheckActivity wc = Robolectric.buildActivity(workCheckActivity.class, next(d, workCheckActivity.class)).setup().get();
		PullToRefreshListView checks = wc.findViewById(R.id.lv_list);
		waitFor(() -> rows(checks).getCount() == 1);
		tap(rows(checks).getView(0, null, checks.getRefreshableView()).findViewById(R.id.tv_tocheck));
		Activity ck = Robolectric.buildActivity(wkcheckSetActivity.class, next(wc, wkcheckSetActivity.class)).setup().get();
		// Five stars and the first tag are chosen, then a busy submit keeps the screen open and
		// the next submit finishes it.
		tap(ck.findViewById(R.id.iv_star_five));
		tap(ck.findViewById(R.id.tv_tab_45_one));
		StandIn.busy("sure_yanshou", () -> tap(ck.findViewById(R.id.tv_submit)));
		assertFalse(ck.isFinishing());
		tap(ck.findViewById(R.id.tv_submit));
		waitFor(ck::isFinishing);
		dc.pause().resume();

		// The three instalments 1001.0, 800.8 and 200.2 are 50%, 40% and 10% of 2002 and add up to
		// it; after the last one, bill_state is 4 and pay is disabled.
		for (String due : new String[] { "1001.0", "800.8", "200.2" }) {
			tap(d.findViewById(R.id.tv_o_topay));
			payforActivity p = Robolectric.buildActivity(payforActivity.class, next(d, payforActivity.class)).setup().get();
			waitFor(() -> p.findViewById(R.id.tv_submit).isEnabled());
			assertEquals(due, text(p, R.id.tv_money));
			tap(p.findViewById(R.id.tv_submit));
			waitFor(p::isFinishing);
		}
		assertEquals("4", order(id).getString("bill_state"));
		dc.pause().resume();
		waitFor(() -> shown(d, R.id.tv_o_topj) && !d.findViewById(R.id.tv_o_topay).isEnabled());

		tap(d.findViewById(R.id.tv_o_topj));
		// A five-star rating with text finishes the rating screen; after resuming, tv_o_topj reads
		// tv_o_haspj and opens the rating view for this order.
		Activity pj = Robolectric.buildActivity(orderpjActivity.class, next(d, orderpjActivity.class)).setup().get();
		((RatingBar) pj.findViewById(R.id.rb_star)).setRating(5);
		((TextView) pj.findViewById(R.id.et_content)).setText("Clear plans, on time.");
		tap(pj.findViewById(R.id.tv_submit));
		waitFor(pj::isFinishing);
		dc.pause().resume();
		waitFor(() -> text(d, R.id.tv_o_topj).equals(d.getString(R.string.tv_o_haspj)));
		tap(d.findViewById(R.id.tv_o_topj));
		assertEquals(id, next(d, orderViewPJActivity.class).getStringExtra("o_id"));
	}
}

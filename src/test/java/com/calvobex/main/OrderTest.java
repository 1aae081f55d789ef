/*
 * Drives the order screens through Robolectric against the server that the class rule starts. Each
 * test opens activities with an o_id extra and polls with waitFor until the asynchronous replies
 * appear in the views. List rows are read as HashMaps from the adapter behind a
 * PullToRefreshListView, and error replies are checked as toasts. The rating and refund tests
 * change server data, so later steps in each of those tests depend on earlier ones.
 */
package com.calvobex.main;

import static com.calvobex.main.StandIn.pullUp;
import static com.calvobex.main.StandIn.table;
import static com.calvobex.main.StandIn.text;
import static com.calvobex.main.StandIn.waitFor;
import static com.calvobex.main.StandIn.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calvobex.pref.SharePreferences;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.ralbevia.image.HackyViewPager;

import java.util.HashMap;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The order screens against the server stand-in: contract, work log, rating then its view, a refund for an
 * order picked in selectOrderActivity, and the image pager.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	/**
	 * One server serves every test in this class, and the per-test login below needs it running.
	 */
	@ClassRule
	public static final TestRule SERVER = StandIn.server();
	private SharePreferences prefs;

	/**
	 * Logs in before each test and pins city_id to "1", so each test starts from that preference.
	 */
	@Before
	public void logIn() throws Exception {
		StandIn.logIn("13800000001");
		prefs = new SharePreferences(RuntimeEnvironment.getApplication());
		prefs.updateSp("city_id", "1");
	}

	/**
	 * setup() creates, starts and resumes the activity, so a request the screen sends at start is
	 * already under way when this returns.
	 */
	private static <T extends Activity> T open(Class<T> c, String oid) {
		return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra("o_id", oid)).setup().get();
	}

	/**
	 * ListView wraps its adapter in a HeaderViewListAdapter once header or footer views are added.
	 * Unwrapping it gives the screen's own rows, so counts and positions exclude the extra views.
	 */
	private static ListAdapter rows(Activity a) {
		ListAdapter ad = ((PullToRefreshListView) a.findViewById(R.id.lv_list)).getRefreshableView().getAdapter();
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	/**
	 * Rows are HashMaps keyed by field name. A missing key throws a NullPointerException, which
	 * fails the test.
	 */
	private static String row(ListAdapter ad, int i, String key) {
		return ((HashMap<?, ?>) ad.getItem(i)).get(key).toString();
	}

	@Test
	public void contractAndWorkLogShown() throws Exception {
		// Order 1001 has a contract and two work-log entries. Both screens load asynchronously, so
		// each check waits for the loaded content first.
		Activity ht = open(hetongActivity.class, "1001");
		waitFor(() -> text(ht, R.id.tv_content).contains("6000 yuan"));
		assertEquals("Design contract No. 1001", text(ht, R.id.tv_name));

		Activity wl = open(worklogActivity.class, "1001");
		waitFor(() -> rows(wl).getCount() == 2);
		assertEquals("Floor plan delivered.", row(rows(wl), 0, "m_about"));
		assertEquals("Chen Design Studio", row(rows(wl), 1, "m_name"));

		// no contract, no such order, stale login
		waitToast(open(hetongActivity.class, "1003"), R.string.err_250);
		waitToast(open(worklogActivity.class, "9999"), R.string.err_202);
		// Overwriting mtoken only in preferences makes the next request carry a token that the
		// server refuses, which the screen reports as err_130.
		prefs.updateSp("mtoken", "stale");
		waitToast(open(hetongActivity.class, "1001"), R.string.err_130);
	}

	/**
	 * The fixed screen size and native graphics give the RatingBar a real laid-out width for the
	 * check below.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ratingSentThenShown() throws Exception {
		// The controller is kept, not just the activity, so the detail screen can be paused while
		// the rating screen is on top and resumed afterwards.
		ActivityController<orderDesActivity> dc = Robolectric.buildActivity(orderDesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), orderDesActivity.class).putExtra("o_id", "1006")).setup();
		orderDesActivity d = dc.get();
		d.findViewById(R.id.tv_o_des_about).performClick();
		// Waiting for the tv_o_topj string records the detail screen's state before any rating
		// exists.
		waitFor(() -> text(d, R.id.tv_o_topj).equals(d.getString(R.string.tv_o_topj)));
		dc.pause();
		Activity pj = open(orderpjActivity.class, "1006");
		RatingBar stars = pj.findViewById(R.id.rb_star);
		// The bar must be exactly five star drawables wide. If each star drawable were 40 px wide,
		// the bar would need to be 200 px.
		assertEquals(5 * stars.getProgressDrawable().getIntrinsicWidth(), stars.getWidth());
		pj.findViewById(R.id.tv_submit).performClick();
		// The assert follows the click with no wait, so the empty-text refusal is shown without a
		// server round trip.
		assertEquals(pj.getString(R.string.err_content_null), ShadowToast.getTextOfLatestToast());
		((RatingBar) pj.findViewById(R.id.rb_star)).setRating(3);
		((TextView) pj.findViewById(R.id.et_content)).setText("Good design, quick replies.");
		pj.findViewById(R.id.tv_submit).performClick();
		// The valid submit is asynchronous, and the screen finishes itself once it succeeds.
		waitFor(pj::isFinishing);
		// Resuming alone must refresh the detail screen so that its label switches to tv_o_haspj.
		dc.resume();
		waitFor(() -> text(d, R.id.tv_o_topj).equals(d.getString(R.string.tv_o_haspj)));

		Activity again = open(orderpjActivity.class, "1006");
		((TextView) again.findViewById(R.id.et_content)).setText("Twice");
		again.findViewById(R.id.tv_submit).performClick();
		// Order 1006 already has a rating, so the second submit is refused with err_opj_203.
		waitToast(again, R.string.err_opj_203);

		Activity view = open(orderViewPJActivity.class, "1006");
		waitFor(() -> text(view, R.id.tv_remark).equals("Good design, quick replies."));
		// Three stars were given, so the third star uses the filled drawable and the fourth the
		// empty one. getCreatedFromResId reports which resource built each drawable.
		assertEquals(R.drawable.icon_star_big, shadowOf(((ImageView) view.findViewById(R.id.iv_star_three)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.icon_unstar_big, shadowOf(((ImageView) view.findViewById(R.id.iv_star_four)).getDrawable()).getCreatedFromResId());
		// No image was picked on the rating screen, and iv_map_one is expected to be INVISIBLE.
		assertEquals(View.INVISIBLE, view.findViewById(R.id.iv_map_one).getVisibility());
	}

	@Test
	public void refundFiledForPickedOrder() throws Exception {
		ActivityController<addRefundActivity> c = Robolectric.buildActivity(addRefundActivity.class).setup();
		Activity add = c.get();
		add.findViewById(R.id.tv_submit).performClick();
		// With no order chosen, the submit is refused at once with tv_refund_order_none.
		assertEquals(add.getString(R.string.tv_refund_order_none), ShadowToast.getTextOfLatestToast());

		add.findViewById(R.id.tv_refund_order).performClick();
		// Robolectric records the launch intent instead of starting the activity, so the test
		// builds selectOrderActivity from that same intent.
		Intent pick = shadowOf(add).getNextStartedActivity();
		assertEquals(selectOrderActivity.class.getName(), pick.getComponent().getClassName());
		Activity sel = Robolectric.buildActivity(selectOrderActivity.class, pick).setup().get();
		waitFor(() -> rows(sel).getCount() == 2);
		// The test does not fix the order of the two rows, so it finds 1006 first. If row 0 holds
		// 1006, pos is 0; otherwise pos is 1, and the next assert proves row 1 holds it.
		int pos = row(rows(sel), 0, "o_oid").equals("1006") ? 0 : 1;
		assertEquals("1006", row(rows(sel), pos, "o_oid"));
		ListView lv = ((PullToRefreshListView) sel.findViewById(R.id.lv_list)).getRefreshableView();
		lv.performItemClick(null, pos, 0);
		// Picking a row finishes the picker at once.
		assertTrue(sel.isFinishing());

		// The picked order shows on addRefundActivity only after the pause and resume.
		c.pause().resume();
		assertTrue(text(add, R.id.tv_refund_order).endsWith("1006"));
		add.findViewById(R.id.tv_refund_three).performClick();
		assertTrue(add.findViewById(R.id.tv_refund_three).isSelected());
		add.findViewById(R.id.tv_submit).performClick();
		// Even with an option selected, a submit without text is refused with err_content_null2.
		assertEquals(add.getString(R.string.err_content_null2), ShadowToast.getTextOfLatestToast());
		((TextView) add.findViewById(R.id.et_content)).setText("Colours differ from the renderings.");
		add.findViewById(R.id.tv_submit).performClick();
		waitFor(add::isFinishing);
		// Only a successful filing finishes the screen with the tv_refund_order_suss toast.
		assertEquals(add.getString(R.string.tv_refund_order_suss), ShadowToast.getTextOfLatestToast());

		// the order has left the refundable list
		Activity sel2 = Robolectric.buildActivity(selectOrderActivity.class).setup().get();
		PullToRefreshListView ptr = sel2.findViewById(R.id.lv_list);
		StandIn.sameListUntilResult(ptr.getRefreshableView());
		waitFor(() -> rows(sel2).getCount() == 1);
		// Filing for 1006 leaves 1001 as the only refundable order.
		assertEquals("1001", row(rows(sel2), 0, "o_oid"));

		// ten more refundable orders: a failed pull-up leaves its page to the next one
		JSONArray orders = table("orders");
		for (int i = 0; i < 10; i++)
			orders.put(new JSONObject(orders.getJSONObject(0).toString()).put("bill_id", 2001 + i));
		ptr.doPullRefreshing(true, 0);
		// The forced refresh reloads from the first page, which shows ten of the now eleven
		// orders.
		waitFor(() -> rows(sel2).getCount() == 10);
		String token = prefs.getSp().getString("mtoken", "");
		// The valid token is saved so it can be restored after the stale one makes this pull-up
		// fail with err_130.
		prefs.updateSp("mtoken", "stale");
		pullUp(ptr);
		waitToast(sel2, R.string.err_130);
		prefs.updateSp("mtoken", token);
		pullUp(ptr);
		// With the token back, the next pull-up must ask for page two again and add the one
		// remaining row: 10 + 1 = 11.
		waitFor(() -> rows(sel2).getCount() == 11);
		// Removes the ten added rows from the end of the shared table.
		for (int i = 0; i < 10; i++)
			orders.remove(orders.length() - 1);
	}

	@Test
	public void imagesPaged() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), imagesActivity.class).putExtra("image_index", 1)
				.putExtra("image_urls", new String[] {"a.png", "b.png", "c.png"});
		Activity a = Robolectric.buildActivity(imagesActivity.class, i).setup().get();
		// image_index is zero-based and the indicator one-based. Index 1 of three images reads
		// 2/3, and item 2 reads 3/3.
		assertEquals("2/3", text(a, R.id.tv_images_indicator));
		((HackyViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		assertEquals("3/3", text(a, R.id.tv_images_indicator));
	}
}

package com.calvobex.main;

import static com.calvobex.main.StandIn.network;
import static com.calvobex.main.StandIn.pullUp;
import static com.calvobex.main.StandIn.table;
import static com.calvobex.main.StandIn.text;
import static com.calvobex.main.StandIn.waitFor;
import static com.calvobex.main.StandIn.waitToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.MyListView;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The discovery screens against the server stand-in: the city feed and one member's feed (paging, upvote in place,
 * opening a post), a post (photos, upvoters, replies, reply, reply to a reply, delete, upvote) and its upvoters.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundTest {

	@ClassRule
	public static final TestRule SERVER = StandIn.server();
	/**
	 * The app's preferences, used to clear or stale the token and to read flags the screens set.
	 */
	private SharePreferences sp;

	@Before
	public void logIn() throws Exception {
		StandIn.logIn("13800000001");
		sp = new SharePreferences(RuntimeEnvironment.getApplication());
		sp.updateSp("city_id", "1");
	}

	/**
	 * getShortClassName is relative to the package and starts with "."; with no extra name only a
	 * trailing space follows, giving ".loginActivity ".
	 */
	private static String next(Activity a, String extra) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i.getComponent().getShortClassName() + " " + (extra == null ? "" : i.getStringExtra(extra));
	}

	/**
	 * Counts post_upvotes rows for one post id; optString makes a row without dis_id read as ""
	 * and never match, and an empty table gives 0.
	 */
	private static int upvotes(String post) throws Exception {
		int n = 0;
		JSONArray t = table("post_upvotes");
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).optString("dis_id").equals(post))
				n++;
		return n;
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
	 * getView with no convertView builds a fresh view bound to row i; idling the main looper runs
	 * whatever the click posted before the caller checks.
	 */
	private static void tapInRow(ListView lv, int i, int id) {
		lv.getAdapter().getView(i, null, lv).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView feed(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.lv_list)).getRefreshableView();
	}

	@Test
	public void cityFeedPagesUpvotesInPlaceAndOpensAPost() throws Exception {
		foundActivity a = Robolectric.buildActivity(foundActivity.class).setup().get();
		ListView lv = feed(a);
		// The first load fills one page of ten posts.
		waitFor(() -> lv.getCount() == 10);
		assertEquals("Finished: light oak and white walls", cell(lv, 0, "m_about"));
		assertEquals("Chen Design Studio", cell(lv, 0, "m_name"));
		assertEquals("2024-03-12", cell(lv, 0, "m_time"));
		// m_maps holds the photo names separated by commas; this post has two.
		assertEquals(2, cell(lv, 0, "m_maps").split(",").length);
		assertEquals("3", cell(lv, 0, "m_rptcnt"));

		// a failed pull-up asks for its page again
		StandIn.busy("all_discovery", () -> pullUp((PullToRefreshListView) a.findViewById(R.id.lv_list)));
		StandIn.sameListUntilResult(lv);
		pullUp((PullToRefreshListView) a.findViewById(R.id.lv_list));
		// The retried pull-up appends the next page after the first ten rows, so its one post
		// lands at index 10.
		waitFor(() -> lv.getCount() == 11);
		assertEquals("Sketches for a small study corner", cell(lv, 10, "m_about"));

		String count = cell(lv, 0, "m_upcnt");
		tapInRow(lv, 0, R.id.tv_mupvote);
		waitFor(() -> "1".equals(cell(lv, 0, "m_upstate")));
		assertEquals(Integer.parseInt(count) + 1, Integer.parseInt(cell(lv, 0, "m_upcnt")));
		// Row 0 is post 11, so the table's count for "11" must match the new count in the row.
		assertEquals(Integer.parseInt(count) + 1, upvotes("11"));
		// a reply that is no JSON leaves the upvote as it was
		StandIn.busy("dis_upvote", () -> tapInRow(lv, 0, R.id.tv_mupvote));
		assertEquals("1", cell(lv, 0, "m_upstate"));
		tapInRow(lv, 0, R.id.tv_mupvote);
		waitFor(() -> "0".equals(cell(lv, 0, "m_upstate")));
		assertEquals(count, cell(lv, 0, "m_upcnt"));

		tapInRow(lv, 0, R.id.tv_mreply);
		// The reply button opens post 11's detail with its id in the dynamic_id extra.
		assertEquals(".foundDesActivity 11", next(a, "dynamic_id"));

		sp.updateSp("mtoken", "");
		tapInRow(lv, 1, R.id.tv_mupvote);
		// With no token the upvote opens the login screen with no extra.
		assertEquals(".loginActivity ", next(a, null));
	}

	@Test
	public void membersFeedShowsOnlyTheirPosts() throws Exception {
		// Member 2's feed: all three of their posts, whatever the stored city.
		personalFoundActivity a = Robolectric.buildActivity(personalFoundActivity.class,
				new Intent().putExtra("m_id", "2")).setup().get();
		ListView lv = feed(a);
		waitFor(() -> lv.getCount() == 3);
		for (int i = 0; i < 3; i++)
			assertEquals("Chen Design Studio", cell(lv, i, "m_name"));
		assertEquals("Warm lights make a north room cosy", cell(lv, 1, "m_about"));
		// Row 1 is post 5, which nobody has upvoted, so one upvote makes its count 1.
		assertEquals("0", cell(lv, 1, "m_upstate"));

		tapInRow(lv, 1, R.id.tv_mupvote);
		waitFor(() -> "1".equals(cell(lv, 1, "m_upstate")) && "1".equals(cell(lv, 1, "m_upcnt")));
		assertEquals(1, upvotes("5"));
		// a reply that is no JSON leaves the upvote as it was
		StandIn.busy("dis_upvote", () -> tapInRow(lv, 1, R.id.tv_mupvote));
		assertEquals("1", cell(lv, 1, "m_upstate"));
		tapInRow(lv, 1, R.id.tv_mreply);
		assertEquals(".foundDesActivity 5", next(a, "dynamic_id"));

		// the post now shows Lin Wei's upvote
		foundDesActivity d = Robolectric.buildActivity(foundDesActivity.class, new Intent().putExtra("dynamic_id", "5")).setup().get();
		// The detail reads the count with the tv_comeon suffix; iv_logo_one is the newest upvoter,
		// member 1.
		waitFor(() -> text(d, R.id.tv_upcnt).equals("1" + d.getString(R.string.tv_comeon)));
		d.findViewById(R.id.iv_logo_one).performClick();
		assertEquals(".friendDesActivity 1", next(d, "m_id"));

		// a new post (in another city) shows on a refresh
		table("posts").put(new JSONObject().put("dis_id", 90).put("m_id", 2).put("city_id", 99).put("content", "New")
				.put("photos", "").put("time", "2024-01-01 09:00:00"));
		StandIn.sameListUntilResult(lv);
		((PullToRefreshListView) a.findViewById(R.id.lv_list)).doPullRefreshing(true, 0);
		waitFor(() -> lv.getCount() == 4);

		a.findViewById(R.id.tv_back).performClick();
		// The back button finishes the activity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void postShowsPhotosUpvotersAndReplies() throws Exception {
		foundDesActivity a = Robolectric.buildActivity(foundDesActivity.class, new Intent().putExtra("dynamic_id", "11")).setup().get();
		MyListView lv = (MyListView) a.findViewById(R.id.lv_list);
		// Both the header text and the three replies load, so both are waited on.
		waitFor(() -> text(a, R.id.tv_name).equals("Chen Design Studio") && lv.getCount() == 3);
		assertEquals("Finished: light oak and white walls", text(a, R.id.tv_about));
		assertEquals(a.getString(R.string.tv_fd_pl) + "3", text(a, R.id.tv_plcnt));
		// Replies to a reply carry a font-tagged name before ":"; the regex strips everything up
		// to "</font>:" to leave the reply text.
		assertEquals("It is your smoked oak", cell(lv, 1, "m_about").replaceAll(".*</font>:", ""));
		assertTrue(cell(lv, 1, "m_about").contains("Oakhome Flooring"));

		LinearLayout photos = (LinearLayout) a.findViewById(R.id.ll_mpas);
		assertEquals(2, photos.getChildCount());
		// Each photo is a child of ll_mpas; the second opens the image viewer at index 1 with all
		// urls.
		photos.getChildAt(1).performClick();
		Intent images = shadowOf(a).getNextStartedActivity();
		assertEquals(imagesActivity.class.getName(), images.getComponent().getClassName());
		assertEquals(1, images.getIntExtra("image_index", -1));
		assertTrue(images.getStringArrayExtra("image_urls")[1].endsWith("/img/case2.png"));

		// upvoters newest first: Zhao (4), then Oakhome (3)
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_logo_two).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.iv_logo_three).getVisibility());
		a.findViewById(R.id.iv_logo_one).performClick();
		assertEquals(".friendDesActivity 4", next(a, "m_id"));
		// iv_logo is the poster's own avatar; post 11 is by member 2.
		a.findViewById(R.id.iv_logo).performClick();
		assertEquals(".friendDesActivity 2", next(a, "m_id"));
	}

	@Test
	public void repliesAreSentAnsweredAndDeleted() throws Exception {
		foundDesActivity a = Robolectric.buildActivity(foundDesActivity.class, new Intent().putExtra("dynamic_id", "10")).setup().get();
		MyListView lv = (MyListView) a.findViewById(R.id.lv_list);
		EditText et = (EditText) a.findViewById(R.id.et_content);
		waitFor(() -> lv.getCount() == 1);
		// Text of blanks only counts as empty and is refused with err_content_no.
		et.setText("  ");
		a.findViewById(R.id.tv_send).performClick();
		waitToast(a, R.string.err_content_no);

		// a reply on the post
		StandIn.sameListUntilResult(lv);
		et.setText("Looks great");
		a.findViewById(R.id.tv_send).performClick();
		waitFor(() -> lv.getCount() == 2);
		assertEquals("Looks great", cell(lv, 1, "m_about"));
		assertEquals(a.getString(R.string.tv_fd_pl) + "2", text(a, R.id.tv_plcnt));
		// The detail sets this preference flag after a reply is sent.
		assertTrue(sp.getSp().getBoolean("foundDes_resh", false));

		// a reply to Oakhome's reply
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertEquals(a.getString(R.string.tv_content_tab2) + "Oakhome Flooring", et.getHint().toString());
		et.setText("Thank you");
		a.findViewById(R.id.tv_send).performClick();
		waitFor(() -> lv.getCount() == 3);
		// The stored row renders its text as "回复", then the replied-to name in a font tag, then
		// ":" and the text.
		assertEquals("回复<font color='#ff6666'>Oakhome Flooring</font>:Thank you", cell(lv, 2, "m_about"));
		JSONArray rows = table("post_replies");
		assertEquals("3", rows.getJSONObject(rows.length() - 1).optString("link_mid"));

		// deleting one's own reply
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.tv_delete).performClick();
		waitFor(() -> lv.getCount() == 2);
		assertEquals("回复<font color='#ff6666'>Oakhome Flooring</font>:Thank you", cell(lv, 1, "m_about"));
		assertEquals(a.getString(R.string.tv_fd_pl) + "2", text(a, R.id.tv_plcnt));
		assertTrue(!table("post_replies").toString().contains("Looks great"));
	}

	@Test
	public void upvotingAPostReloadsItAndListsTheUpvoters() throws Exception {
		foundDesActivity a = Robolectric.buildActivity(foundDesActivity.class, new Intent().putExtra("dynamic_id", "10")).setup().get();
		// Post 10 starts with four upvotes, and the more button stays hidden.
		waitFor(() -> text(a, R.id.tv_mupvote).equals("4"));
		assertEquals(View.GONE, a.findViewById(R.id.iv_logo_more).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.iv_logo_two).getVisibility()); // Wang Steward has no avatar

		a.findViewById(R.id.tv_mupvote).performClick();
		waitFor(() -> text(a, R.id.tv_mupvote).equals("5"));
		assertEquals("5" + a.getString(R.string.tv_comeon), text(a, R.id.tv_upcnt));
		// At five upvotes the more button shows and opens the full upvoter list.
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_logo_more).getVisibility());
		a.findViewById(R.id.iv_logo_more).performClick();
		assertEquals(".upvoteListActivity 10", next(a, "dynamic_id"));

		upvoteListActivity u = Robolectric.buildActivity(upvoteListActivity.class, new Intent().putExtra("dynamic_id", "10")).setup().get();
		ListView ul = feed(u);
		waitFor(() -> ul.getCount() == 5);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 5; i++)
			names.add(cell(ul, i, "m_name"));
		// Upvoters are listed newest first, so Lin Wei, who upvoted just above, comes first.
		assertEquals("[Lin Wei, Zhao Site Manager, Wang Steward, Oakhome Flooring, Chen Design Studio]", names.toString());
		ul.performItemClick(ul.getAdapter().getView(2, null, ul), 2, 2);
		Intent member = shadowOf(u).getNextStartedActivity();
		// Row 2 is Wang Steward: member 5, passed with m_type 4.
		assertArrayEquals(new String[] { "5", "4" }, new String[] { member.getStringExtra("m_id"), member.getStringExtra("m_type") });

		// Undoing the upvote brings the post back to four; a refresh of the list then shows four
		// rows.
		a.findViewById(R.id.tv_mupvote).performClick();
		waitFor(() -> text(a, R.id.tv_mupvote).equals("4"));
		StandIn.sameListUntilResult(ul);
		((PullToRefreshListView) u.findViewById(R.id.lv_list)).doPullRefreshing(true, 0);
		waitFor(() -> ul.getCount() == 4);
	}

	@Test
	public void errorsLoginAndNetwork() throws Exception {
		// Post 99 does not exist, reported as err_250.
		foundDesActivity none = Robolectric.buildActivity(foundDesActivity.class, new Intent().putExtra("dynamic_id", "99")).setup().get();
		waitToast(none, R.string.err_250);

		sp.updateSp("mtoken", "stale");
		foundActivity f = Robolectric.buildActivity(foundActivity.class).setup().get();
		ListView lv = feed(f);
		// The feed still loads with a stale token; only the upvote is refused, and its state stays
		// "0".
		waitFor(() -> lv.getCount() == 10);
		tapInRow(lv, 0, R.id.tv_mupvote);
		waitToast(f, R.string.err_130);
		assertEquals("0", cell(lv, 0, "m_upstate"));

		// With no token both sending a reply and upvoting open the login screen instead of making
		// a request.
		sp.updateSp("mtoken", "");
		foundDesActivity d = Robolectric.buildActivity(foundDesActivity.class, new Intent().putExtra("dynamic_id", "11")).setup().get();
		((EditText) d.findViewById(R.id.et_content)).setText("Hello");
		d.findViewById(R.id.tv_send).performClick();
		assertEquals(".loginActivity ", next(d, null));
		d.findViewById(R.id.tv_mupvote).performClick();
		assertEquals(".loginActivity ", next(d, null));

		// Offline, the detail reports err_not_netlink instead of loading.
		network(false);
		foundDesActivity off = Robolectric.buildActivity(foundDesActivity.class, new Intent().putExtra("dynamic_id", "11")).setup().get();
		waitToast(off, R.string.err_not_netlink);
	}
}

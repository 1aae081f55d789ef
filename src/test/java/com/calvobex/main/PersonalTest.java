/*
 * Drives the personal-centre screens through Robolectric against the server from the class rule.
 * It reads and edits the server's JSON tables through StandIn.table, both to set up data and to
 * check what was stored. Image uploads go through a dialog whose local option fires ACTION_PICK.
 * The test answers with a content URI that the nested Gallery provider resolves to a fresh copy of
 * a PNG. Each test logs in again and registers the provider, and waitFor and waitToast poll until
 * the asynchronous replies arrive.
 */
package com.calvobex.main;

import static com.calvobex.main.StandIn.network;
import static com.calvobex.main.StandIn.table;
import static com.calvobex.main.StandIn.waitFor;
import static com.calvobex.main.StandIn.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvobex.pref.SharePreferences;
import com.calvobex.server.StandInServer;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.ralbevia.wheelview.TosGallery;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The personal centre against the server stand-in: profile and balance, background and avatar uploads, profile edit,
 * collections and messages.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

	@ClassRule
	public static final TestRule SERVER = StandIn.server();
	/**
	 * The folder where the server writes uploads. It is read once per class from the private upDir
	 * field of StandIn.server by reflection.
	 */
	private static Path upDir;
	private SharedPreferences sp;

	@BeforeClass
	public static void findUpDir() throws Exception {
		// setAccessible is needed because upDir is private to StandInServer.
		Field f = StandInServer.class.getDeclaredField("upDir");
		f.setAccessible(true);
		upDir = (Path) f.get(StandIn.server);
	}

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "p2.gallery");
		logIn("13800000001");
	}

	/**
	 * Refreshes sp, so a second logIn inside a test reads the new member's preferences.
	 */
	private void logIn(String mobile) throws Exception {
		StandIn.logIn(mobile);
		sp = new SharePreferences(RuntimeEnvironment.getApplication()).getSp();
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling the main looper runs any work the click posted, such as showing a dialog, before
		// the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String started(Activity a) {
		// Consumes the next recorded start. If none was recorded, the chained call throws a
		// NullPointerException.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * A linear search of the live members table by m_id as a string. It returns null when no row
	 * matches, so a chained getString then fails.
	 */
	private static JSONObject member(String id) throws Exception {
		JSONArray rows = table("members");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).optString("m_id").equals(id))
				return rows.getJSONObject(i);
		return null;
	}

	private static Map<?, ?> row(ListView lv, int i) {
		// Positions go through the ListView's own adapter without unwrapping, so any header views
		// count toward them.
		return (Map<?, ?>) lv.getAdapter().getItem(i);
	}

	/** Opens the screen's LogoDialog by the view id and picks a fresh copy of a PNG from the gallery; returns its folder. */
	private static Path pickImage(Activity a, int id) throws Exception {
		// A fresh folder per call lets callers check that the app stored its copy next to the
		// picked file, under the name the server kept.
		Path dir = Files.createTempDirectory("pick");
		Gallery.path = Files.copy(Paths.get("stubs/server/img/user.png"), dir.resolve("pick.png")).toString();
		tap(a, id);
		// The option's id comes from com.ralbevia.main.R because the dialog's view is in that
		// package's resources.
		ShadowDialog.getLatestDialog().findViewById(com.ralbevia.main.R.id.cu_tv_from_local).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The screen resolves this URI through Gallery to Gallery.path and uploads that file.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://p2.gallery/1")));
		return dir;
	}

	@Test
	public void profileAndBalanceShowAndANewBackgroundIsUploadedAndSaved() throws Exception {
		personalActivity a = Robolectric.buildActivity(personalActivity.class).setup().get();
		TextView cash = a.findViewById(R.id.tv_cash);
		waitFor(() -> cash.getText().length() > 0);
		// Member 1's balance is shown with the currency sign, a thousands separator and two
		// decimals.
		assertEquals("￥5,000.00", cash.getText().toString());
		assertEquals("Lin Wei", ((TextView) a.findViewById(R.id.tv_mname)).getText().toString());
		assertEquals("13800000001", sp.getString("m_phone", ""));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_remark).getVisibility());

		// While StandIn.busy holds facelogo_save, the upload does not succeed, so tv_remark must
		// still be visible afterwards.
		StandIn.busy("facelogo_save", () -> pickImage(a, R.id.iv_bgmap));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_remark).getVisibility());
		Path dir = pickImage(a, R.id.iv_bgmap);
		waitToast(a.getString(R.string.tv_map_upload_success));
		String stored = member("1").getString("facelogo");
		// The stored name must exist both in the server's upload folder and beside the picked
		// file. The message argument shows the name if the check fails.
		assertTrue(stored, stored.endsWith(".png") && Files.exists(upDir.resolve(stored)) && Files.exists(dir.resolve(stored)));
		assertEquals(View.GONE, a.findViewById(R.id.tv_remark).getVisibility());
		assertEquals("1", sp.getString("is_show", ""));

		// Logged in, these taps open their screens instead of the login.
		tap(a, R.id.tv_mycollection);
		assertEquals(mycollectionActivity.class.getName(), started(a));
		tap(a, R.id.tv_cash);
		assertEquals(cashlogActivity.class.getName(), started(a));
	}

	@Test
	public void loggedOutTheCentreOffersTheLogin() throws Exception {
		// Removing mid and mtoken is enough to put the centre into its logged-out state.
		sp.edit().remove("mid").remove("mtoken").commit();
		personalActivity a = Robolectric.buildActivity(personalActivity.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_msign).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ll_minfo).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.tv_cash).getVisibility());
		// Each of these entries sends a logged-out user to loginActivity. Settings, checked after
		// the loop, opens without a login.
		for (int id : new int[] { R.id.tv_msign, R.id.iv_logo, R.id.iv_bgmap, R.id.tv_myfriends, R.id.tv_myorders, R.id.tv_rtpaymg,
				R.id.tv_mycollection, R.id.tv_feedback }) {
			tap(a, id);
			assertEquals(loginActivity.class.getName(), started(a));
		}
		tap(a, R.id.iv_settinsgs);
		assertEquals(settingsActivity.class.getName(), started(a));
	}

	@Test
	public void profileEditWithANewAvatarIsSavedAndShown() throws Exception {
		// Switches to member 5; the later checks read member("5").
		logIn("13800000005");
		personalActivity p = Robolectric.buildActivity(personalActivity.class).setup().get();
		// The wait on m_name confirms that the profile reply has been written to preferences.
		waitFor(() -> sp.getString("m_name", "").equals("Wang Steward"));
		tap(p, R.id.iv_logo);
		Intent open = shadowOf(p).getNextStartedActivity();
		assertEquals(personalDesActivity.class.getName(), open.getComponent().getClassName());

		personalDesActivity a = Robolectric.buildActivity(personalDesActivity.class, open).setup().get();
		EditText name = a.findViewById(R.id.et_name);
		assertEquals("Wang Steward", name.getText().toString());
		name.setText("Wang Jing");
		((EditText) a.findViewById(R.id.et_sign)).setText("Keys, builders and bills");
		tap(a, R.id.tv_sex);
		// tv_sex_men is stored as sex "1", as the member check below shows.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sex_men).performClick();
		tap(a, R.id.tv_address_one);
		// The root view of the dialog is used so the wheels and tv_yes can all be found in it.
		View area = ShadowDialog.getLatestDialog().findViewById(R.id.wv_province).getRootView();
		TosGallery province = area.findViewById(R.id.wv_province), city = area.findViewById(R.id.wv_city);
		province.setSelection(3);
		city.setSelection(2);
		province.setSelection(2); // the city wheel turns back to the new province's first city, the one taken
		// Position 0 proves the city wheel was reset, although it had been moved to 2 under the
		// previous province.
		assertEquals(0, city.getSelectedItemPosition());
		// The third city of the new province is chosen, and it is saved as city_id 5 below.
		city.setSelection(2);
		area.findViewById(R.id.tv_yes).performClick();
		assertEquals("广东省珠海市", ((TextView) a.findViewById(R.id.tv_address_one)).getText().toString());

		// The avatar uploads as soon as it is picked, with its own success toast, before the
		// profile is saved.
		Path dir = pickImage(a, R.id.ll_logo);
		waitToast(a.getString(R.string.tv_map_upload_success));
		// Saving finishes the screen, and the asserts then read member 5 straight from the server
		// table.
		tap(a, R.id.tv_next);
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.tv_personal_save_succ), ShadowToast.getTextOfLatestToast());
		JSONObject m = member("5");
		assertEquals("Wang Jing", m.getString("name"));
		assertEquals("1", m.getString("sex"));
		assertEquals("Keys, builders and bills", m.getString("sign"));
		assertEquals(5, m.getInt("city_id"));
		assertEquals("珠海市", m.getString("city_name"));
		assertTrue(m.getString("logo").endsWith(".png") && Files.exists(upDir.resolve(m.getString("logo"))));
		// The local avatar path is the picked file's folder joined with the stored name, and
		// mlogo_up is set alongside it.
		assertEquals(dir.resolve(m.getString("logo")).toString(), sp.getString("m_logo", ""));
		assertTrue(sp.getBoolean("mlogo_up", false));

		// A new centre screen reloads the profile and fills m_city and m_prce from it.
		p = Robolectric.buildActivity(personalActivity.class).setup().get();
		waitFor(() -> sp.getString("m_city", "").equals("珠海市"));
		assertEquals("Wang Jing", ((TextView) p.findViewById(R.id.tv_mname)).getText().toString());
		assertEquals("广东省", sp.getString("m_prce", ""));

		// the signature alone: the stored area is kept
		personalDesActivity b = Robolectric.buildActivity(personalDesActivity.class, open).setup().get();
		((EditText) b.findViewById(R.id.et_sign)).setText("Keys only");
		tap(b, R.id.tv_next);
		waitFor(b::isFinishing);
		assertEquals("Keys only", member("5").getString("sign"));
		assertEquals("珠海市", member("5").getString("city_name"));

		// a reply that is no JSON is a failed save
		personalDesActivity c = Robolectric.buildActivity(personalDesActivity.class, open).setup().get();
		((EditText) c.findViewById(R.id.et_sign)).setText("Lost");
		// busy makes the save fail, so the screen stays open and m_sign keeps the last saved
		// value.
		StandIn.busy("personal_edit", () -> tap(c, R.id.tv_next));
		assertFalse(c.isFinishing());
		assertEquals("Keys only", sp.getString("m_sign", ""));
	}

	@Test
	public void collectionsAreListedByTypeAndOpenTheMember() throws Exception {
		mycollectionActivity a = Robolectric.buildActivity(mycollectionActivity.class).setup().get();
		ViewPager vp = a.findViewById(R.id.vp_main);
		// Each of the four tabs lists one collected member. For example, tab 2 holds member 4 and
		// opens it with m_type 3.
		String[][] want = { { "2", "2" }, { "3", "1" }, { "4", "3" }, { "5", "4" } }; // m_id, m_type
		for (int page = 0; page < 4; page++) {
			vp.setCurrentItem(page);
			// Each page's list is taken from the adapter's mListViews by the same index as the
			// pager position.
			ListView lv = ((PullToRefreshListView) ((mycollectionActivity.MyPagerAdapter) vp.getAdapter()).mListViews.get(page))
					.getRefreshableView();
			// The page loads after it is selected, so the count is awaited before asserting
			// exactly one row.
			waitFor(() -> lv.getAdapter().getCount() > 0);
			assertEquals(1, lv.getAdapter().getCount());
			assertEquals(member(want[page][0]).getString("name"), row(lv, 0).get("m_name"));
			lv.performItemClick(null, 0, 0);
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(friendDesActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(want[page][0], i.getStringExtra("m_id"));
			assertEquals(want[page][1], i.getStringExtra("m_type"));
		}
		ListView designers = ((PullToRefreshListView) ((mycollectionActivity.MyPagerAdapter) vp.getAdapter()).mListViews.get(0))
				.getRefreshableView();
		// A c_type 1 collection of member 6 is added for member 1. Reselecting page 0 must then
		// show it as a second designer.
		table("collections").put(new JSONObject().put("m_id", 1).put("target_id", 6).put("c_type", 1));
		StandIn.sameListUntilResult(designers);
		vp.setCurrentItem(0);
		waitFor(() -> designers.getAdapter().getCount() == 2);
		assertEquals("Ten years of modern interiors", row(designers, 1).get("m_about"));
		// The second row carries member 6's about text and a logo URL ending in /img/pro.png.
		assertTrue(row(designers, 1).get("m_logo").toString().endsWith("/img/pro.png"));
	}

	@Test
	public void messagesArePagedNewestFirstAndOpenTheirOrderOrText() throws Exception {
		JSONArray messages = table("messages");
		// Adds ten type-2 messages for member 1, n_id 10 to 19, with times from 10:10 to 10:19.
		// Newest first, Tip 19 heads page one.
		for (int n = 10; n < 20; n++)
			messages.put(new JSONObject().put("n_id", n).put("m_id", 1).put("n_type", "2").put("n_title", "Tip " + n)
					.put("n_content", "").put("n_addtime", "2024-04-01 10:" + n).put("n_bid", ""));
		try {
			// isnews is set first to check that opening the message list clears it.
			sp.edit().putBoolean("isnews", true).commit();
			msgActivity a = Robolectric.buildActivity(msgActivity.class).setup().get();
			PullToRefreshListView ptr = a.findViewById(R.id.lv_list);
			ListView lv = ptr.getRefreshableView();
			waitFor(() -> lv.getAdapter().getCount() == 10);
			assertFalse(sp.getBoolean("isnews", true));
			assertEquals("Tip 19", row(lv, 0).get("n_title"));

			// a failed pull-up leaves its page to the next one
			StandIn.busy("message_list", () -> StandIn.pullUp(ptr));
			StandIn.sameListUntilResult(lv);
			// This pull-up is done by touch instead of pullUp. The list is scrolled to its last
			// row, given 300 ms to settle, and dragged up by 400 px: a down at y 400, then sixteen
			// 25 px moves.
			lv.setSelection(9);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			for (float y = 400; y >= 0; y -= 25) {
				long t = SystemClock.uptimeMillis();
				ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 400 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y, 0));
			}
			long t = SystemClock.uptimeMillis();
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 0, 0));
			// The retried page two brings the two remaining messages: 10 + 2 = 12.
			waitFor(() -> lv.getAdapter().getCount() == 12);
			assertEquals("Your order 1001 was accepted", row(lv, 10).get("n_title"));
			assertEquals("Welcome to Calvobex", row(lv, 11).get("n_title"));

			// The order message opens orderDesActivity for order 1001, and the other opens
			// msgDesActivity with its id and title.
			lv.performItemClick(null, 10, 0);
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(orderDesActivity.class.getName(), i.getComponent().getClassName());
			assertEquals("1001", i.getStringExtra("o_id"));
			lv.performItemClick(null, 11, 0);
			i = shadowOf(a).getNextStartedActivity();
			assertEquals(msgDesActivity.class.getName(), i.getComponent().getClassName());
			assertEquals("1", i.getStringExtra("n_id"));
			assertEquals("Welcome to Calvobex", i.getStringExtra("n_title"));
		} finally {
			// Trims the table back to its first three rows in finally, so the ten added messages
			// go even when an assert fails.
			while (messages.length() > 3)
				messages.remove(3);
		}
	}

	@Test
	public void screensReportServerRefusalsAndNoNetwork() throws Exception {
		personalDesActivity d = Robolectric.buildActivity(personalDesActivity.class).setup().get();
		// Saving at once, with no intent extras, draws err_102 and keeps the screen open.
		tap(d, R.id.tv_next);
		waitToast(d.getString(R.string.err_102));
		assertFalse(d.isFinishing());

		sp.edit().putString("mtoken", "stale").commit();
		// With the stale token, the centre and the collections screen show err_130, the background
		// upload shows "please log in" and the message list shows "err".
		personalActivity p = Robolectric.buildActivity(personalActivity.class).setup().get();
		waitToast(p.getString(R.string.err_130));
		pickImage(p, R.id.iv_bgmap_two);
		waitToast("please log in");
		mycollectionActivity c = Robolectric.buildActivity(mycollectionActivity.class).setup().get();
		waitToast(c.getString(R.string.err_130));
		Robolectric.buildActivity(msgActivity.class).setup();
		waitToast("err");

		network(false);
		p = Robolectric.buildActivity(personalActivity.class).setup().get();
		// With the network off, the screen reports err_not_netlink with no waiting.
		assertEquals(p.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
		// reset clears the first toast, so the next assert sees only the save's toast.
		ShadowToast.reset();
		d = Robolectric.buildActivity(personalDesActivity.class).setup().get();
		tap(d, R.id.tv_next);
		assertEquals(d.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
	}

	/** The gallery's side: one image row with the path of the picked file. */
	public static class Gallery extends ContentProvider {
		/**
		 * pickImage sets this before each pick. It is static because Robolectric creates the
		 * provider instance.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every URI gets the same one-row cursor with only the DATA column, whatever the
			// projection or selection.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}

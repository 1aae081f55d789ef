/*
 * Exercises the group list, group creation and membership, group details, member quitting, logo
 * upload and private chat settings under Robolectric. Each test logs in with a mobile number
 * through logIn, which also sets prefs. The helper call then posts an action as that member, with
 * app_mid and mtoken added, so the screens can be compared with the server's replies. Screens open
 * with string extras through open. Conversation screens are reached from the intent the chat kit
 * starts, through chat. Asynchronous results are checked with StandIn.waitFor and waitToast.
 */
package com.calvobex.main;

import static com.calvobex.main.StandIn.network;
import static com.calvobex.main.StandIn.search;
import static com.calvobex.main.StandIn.table;
import static com.calvobex.main.StandIn.text;
import static com.calvobex.main.StandIn.waitFor;
import static com.calvobex.main.StandIn.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvobex.db.DBManager;
import com.calvobex.db.GroupinfosDao;
import com.calvobex.function.AppContext;
import com.calvobex.function.RongCloudEvent;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.MyGridView;

import io.rong.imkit.RongIM;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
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

/** The group and chat screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	/**
	 * A class rule is applied once around the whole class, not around each test method.
	 */
	@ClassRule
	public static final TestRule SERVER = StandIn.server();
	/**
	 * Set by logIn, and both call and the tests read or change preferences through it. Every test
	 * must therefore call logIn first.
	 */
	private SharePreferences prefs;

	private void logIn(String mobile) throws Exception {
		JSONObject d = StandIn.logIn(mobile);
		prefs = new SharePreferences(RuntimeEnvironment.getApplication());
		// The login reply's m_nickname is copied into preferences under uname.
		prefs.updateSp("uname", d.getString("m_nickname"));
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	private static String row(ListView lv, int i, String key) {
		// A row without the key throws NullPointerException, so find fails on such a row instead
		// of skipping it.
		return ((HashMap<?, ?>) lv.getAdapter().getItem(i)).get(key).toString();
	}

	/** The position of the row whose key is value. */
	private static int find(ListView lv, String key, String value) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (row(lv, i, key).equals(value))
				return i;
		// No row matched.
		return -1;
	}

	/** The stand-in's reply data for an action as the logged-in member. */
	private JSONObject call(String action, String... kv) throws Exception {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("app_mid", prefs.getSp().getString("mid", "")));
		p.add(new BasicNameValuePair("mtoken", prefs.getSp().getString("mtoken", "")));
		// kv holds keys and values in turn. For example, ("group_id", "1", "keyword", "") adds
		// group_id=1 and an empty keyword. An odd-length kv throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return new JSONObject(httpUtil.queryStringForPost(action, p));
	}

	/**
	 * Extras alternate name and value, as call's kv does. setup creates, starts and resumes the
	 * activity before it is returned.
	 */
	private static <T extends Activity> T open(Class<T> c, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** A finger held on the view past the long-press time, then lifted. */
	private static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// One second of looper time passes the long-press timeout, so the long-click callback
		// fires while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The UP event keeps the original down time, so it ends the same gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog's view by id, from the latest dialog shown. */
	private static View inDialog(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void myGroupsOpenChatAndNewGroupStarted() throws Exception {
		logIn("13800000001");
		Activity a = open(myGroupsActivity.class);
		ListView lv = list(a, R.id.lv_glist);
		// Read from the server first, so the list's row can be compared with the server's own name
		// for group 1.
		String name = call("get_groupname", "group_id", "1").getJSONObject("data").getString("group_name");
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals(name, row(lv, 0, "g_name"));
		lv.performItemClick(null, 0, 0);
		Intent chat = shadowOf(a).getNextStartedActivity();
		// The started intent builds a real conversation screen to check its title and more button.
		Activity c = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
		assertEquals(name, text(c, R.id.tv_title));
		c.findViewById(R.id.rl_more).performClick();
		Intent des = shadowOf(c).getNextStartedActivity();
		assertEquals(groupDesActivity.class.getName(), des.getComponent().getClassName());
		assertEquals("1", des.getStringExtra("g_id"));

		// a new group with a picked friend opens its chat and is listed
		ActivityController<startGroupChatActivity> sc = Robolectric.buildActivity(startGroupChatActivity.class).setup();
		Activity s = sc.get();
		assertEquals(s.getString(R.string.tv_startgroupchat), text(s, R.id.tv_title));
		ListView fl = list(s, R.id.lv_myflist);
		waitFor(() -> fl.getAdapter().getCount() == 2);
		s.findViewById(R.id.tv_next).performClick();
		// Next with no friend picked shows err_select_f_no and nothing else.
		assertEquals(s.getString(R.string.err_select_f_no), ShadowToast.getTextOfLatestToast());
		search(s, "chen");
		waitFor(() -> fl.getAdapter().getCount() == 1);
		fl.performItemClick(null, find(fl, "f_id", "2"), 0);
		// While initiate_groupchat is busy the screen stays open. The second Next succeeds and
		// finishes it.
		StandIn.busy("initiate_groupchat", () -> s.findViewById(R.id.tv_next).performClick());
		assertFalse(s.isFinishing());
		s.findViewById(R.id.tv_next).performClick();
		waitFor(s::isFinishing);
		assertTrue(StandIn.overlay(s));
		sc.destroy();
		// StandIn.overlay reports true for the finishing screen and false once its controller has
		// destroyed it.
		assertFalse(StandIn.overlay(s));
		Intent started = shadowOf(s).getNextStartedActivity();
		// The new group's id is the chat URI's targetId. Its title joins the member names with a
		// comma and a space, and AppContext caches the same name.
		String gid = started.getData().getQueryParameter("targetId");
		assertEquals("group", started.getData().getLastPathSegment());
		assertEquals("Lin Wei, Chen Design Studio", started.getData().getQueryParameter("title"));
		assertEquals("Lin Wei, Chen Design Studio", AppContext.getInstance().getGroupname(gid));
		StandIn.sameListUntilResult(lv);
		((myGroupsActivity) a).getData();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals(gid, row(lv, 1, "g_id"));
		StandIn.busy("my_groups", () -> open(myGroupsActivity.class));

		// stale login, no network
		prefs.updateSp("mtoken", "stale");
		// The stale token is refused as soon as the screen opens, with err_130.
		waitToast(open(myGroupsActivity.class), R.string.err_130);
		network(false);
		open(myGroupsActivity.class);
		assertEquals(a.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void friendsAddedToGroupAndMembersRemoved() throws Exception {
		logIn("13800000001");
		Activity s = open(startGroupChatActivity.class, "g_id", "1");
		assertEquals(s.getString(R.string.tv_select_fd_to_group), text(s, R.id.tv_title));
		ListView fl = list(s, R.id.lv_myflist);
		waitFor(() -> fl.getAdapter().getCount() == 2);
		// f_isselect 2 marks friend 2 as already in group 1, while clicking friend 4 sets its
		// f_isselect to 1.
		assertEquals("2", row(fl, find(fl, "f_id", "2"), "f_isselect"));
		search(s, "zhao");
		waitFor(() -> fl.getAdapter().getCount() == 1);
		assertEquals("4", row(fl, 0, "f_id"));
		fl.performItemClick(null, 0, 0);
		assertEquals("1", row(fl, 0, "f_isselect"));
		s.findViewById(R.id.tv_next).performClick();
		waitFor(s::isFinishing);
		assertEquals(s.getString(R.string.tv_add_fd_to_group_suss), ShadowToast.getTextOfLatestToast());
		// Adding members sets group_des_resh, the flag groupDetailsEdited also sets to make the
		// details screen reload on resume.
		assertTrue(prefs.getSp().getBoolean("group_des_resh", false));

		// the list, searched, then the owner removes a member
		int count = call("group_members", "group_id", "1", "keyword", "").getJSONArray("data").length();
		Activity m = open(groupMListActivity.class, "g_id", "1", "g_title", "Group members");
		ListView ml = list(m, R.id.lv_list);
		waitFor(() -> ml.getAdapter().getCount() == count);
		assertTrue(find(ml, "gm_id", "4") >= 0);
		assertEquals("Chen the designer", row(ml, find(ml, "gm_id", "2"), "gm_name"));
		StandIn.sameListUntilResult(ml);
		search(m, "chen");
		waitFor(() -> ml.getAdapter().getCount() == 1);
		// Outside removal mode, Next opens the friend picker to add members.
		m.findViewById(R.id.tv_next).performClick();
		assertEquals(startGroupChatActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		// is_del=1 switches the list to removal mode, in which Next reads tv_del_myq.
		Activity d = open(groupMListActivity.class, "g_id", "1", "g_title", "Group members", "is_del", "1");
		assertEquals(d.getString(R.string.tv_del_myq), text(d, R.id.tv_next));
		ListView dl = list(d, R.id.lv_list);
		waitFor(() -> dl.getAdapter().getCount() == count);
		d.findViewById(R.id.tv_next).performClick();
		assertEquals(d.getString(R.string.err_select_f_no), ShadowToast.getTextOfLatestToast());
		dl.performItemClick(null, find(dl, "gm_id", "1"), 0);
		// After a click, member 1's row has gm_state 2. Member 5 is then picked, and only one
		// removal is counted at the end.
		assertEquals("2", row(dl, find(dl, "gm_id", "1"), "gm_state"));
		dl.performItemClick(null, find(dl, "gm_id", "5"), 0);
		// While del_groupmember is busy the screen stays open. The second Next succeeds and
		// finishes it.
		StandIn.busy("del_groupmember", () -> d.findViewById(R.id.tv_next).performClick());
		assertFalse(d.isFinishing());
		d.findViewById(R.id.tv_next).performClick();
		waitFor(d::isFinishing);
		assertEquals(d.getString(R.string.tv_del_fd_from_group_suss), ShadowToast.getTextOfLatestToast());
		// Exactly one member is gone, so the server count drops from count to count - 1.
		assertEquals(count - 1, call("group_members", "group_id", "1", "keyword", "").getJSONArray("data").length());
	}

	@Test
	public void groupDetailsEdited() throws Exception {
		logIn("13800000001");
		RongCloudEvent.getInstance().getGroupInfo("1");
		ActivityController<ConversationActivity> chat = chat(false, "1", "Shenzhen Renovators");
		// Members 6 to 20 are added with empty nicknames straight into the table, which enlarges
		// the member grid.
		for (int m = 6; m <= 20; m++)
			table("group_members").put(new JSONObject().put("g_id", 1).put("m_id", m).put("nickname", ""));
		ActivityController<groupDesActivity> gc = Robolectric.buildActivity(groupDesActivity.class, new Intent().putExtra("g_id", "1")).setup();
		groupDesActivity g = gc.get();
		waitFor(() -> g.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
		assertEquals("Shenzhen Renovators", text(g, R.id.tv_group_name));
		assertEquals("Site visits every Saturday at 10:00.", text(g, R.id.tv_group_notice));
		MyGridView grid = (MyGridView) g.findViewById(R.id.gv_mlist);
		int n = grid.getAdapter().getCount();
		assertEquals("del", ((HashMap<?, ?>) grid.getAdapter().getItem(n - 1)).get("gm_name"));
		// The last grid item is the del entry. The count text leaves out two grid items, so n
		// items show n - 2 members, filled in for %sd.
		assertEquals(g.getString(R.string.tv_group_mcnt).replace("%sd", String.valueOf(n - 2)), text(g, R.id.tv_mcnt));
		// The long press must open the background dialog and start no activity.
		longPress(g.findViewById(R.id.ll_group_background));
		assertNull(shadowOf(g).getNextStartedActivity());
		inDialog(R.id.tv_del_bg).performClick();
		// a member added elsewhere shows on return, in a group of 19
		table("group_members").put(new JSONObject().put("g_id", 1).put("m_id", 21).put("nickname", ""));
		// With group_des_resh set, the pause and resume reload the members, and the grid grows by
		// one item.
		prefs.updateSp("group_des_resh", true);
		StandIn.sameListUntilResult(grid);
		gc.pause().resume();
		waitFor(() -> grid.getAdapter().getCount() == n + 1);

		g.findViewById(R.id.ll_group_name).performClick();
		((TextView) inDialog(R.id.et_content)).setText("Futian Renovators");
		inDialog(R.id.tv_yes).performClick();
		waitToast(g, R.string.tv_group_name_suss);
		assertEquals("Futian Renovators", text(g, R.id.tv_group_name));
		// Renaming also updates the name cached in AppContext, and the open chat shows it after
		// pause and resume.
		assertEquals("Futian Renovators", AppContext.getInstance().getGroupname("1"));
		chat.pause().resume();
		assertEquals("Futian Renovators", text(chat.get(), R.id.tv_title));

		g.findViewById(R.id.ll_group_notice).performClick();
		((TextView) inDialog(R.id.et_content)).setText("No work on Sundays.");
		inDialog(R.id.tv_yes).performClick();
		waitToast(g, R.string.tv_group_notice_suss);

		g.findViewById(R.id.ll_group_myname).performClick();
		((TextView) inDialog(R.id.et_content)).setText("Lin the owner");
		inDialog(R.id.tv_yes).performClick();
		waitToast(g, R.string.tv_group_myname_suss);
		assertEquals("Lin the owner", text(g, R.id.tv_group_myname));

		// The three edits are checked on the server through get_groupinfo.
		JSONObject info = call("get_groupinfo", "group_id", "1").getJSONObject("data");
		assertEquals("Futian Renovators", info.getString("group_name"));
		assertEquals("No work on Sundays.", info.getString("group_notice"));
		assertEquals("Lin the owner", info.getString("mgroup_nickname"));

		// report: empty, then sent; the owner cannot quit
		g.findViewById(R.id.ll_group_jubao).performClick();
		inDialog(R.id.tv_yes).performClick();
		// The empty report is refused with a toast, and the report dialog is still the latest one,
		// so its field is filled next.
		assertEquals(g.getString(R.string.err_group_jubao_none), ShadowToast.getTextOfLatestToast());
		((TextView) inDialog(R.id.et_content)).setText("Spam links");
		inDialog(R.id.tv_yes).performClick();
		waitToast(g, R.string.tv_group_jubao_suss);
		g.findViewById(R.id.tv_exist).performClick();
		inDialog(R.id.tv_yes).performClick();
		// The owner's quit is refused with err_g_202, and the screen stays open.
		waitToast(g, R.string.err_g_202);
		assertFalse(g.isFinishing());
	}

	@Test
	public void groupSettingsAndMemberQuits() throws Exception {
		logIn("13800000003");
		RongCloudEvent.getInstance().getGroupInfo("1");
		ActivityController<ConversationActivity> chat = chat(false, "1", "Shenzhen Renovators");
		groupDesActivity g = open(groupDesActivity.class, "g_id", "1");
		waitFor(() -> g.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
		MyGridView grid = (MyGridView) g.findViewById(R.id.gv_mlist);
		// For a member who is not the owner, the last grid item is add rather than del.
		assertEquals("add", ((HashMap<?, ?>) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1)).get("gm_name"));
		// not the owner: no rename dialog
		ShadowDialog.reset();
		g.findViewById(R.id.ll_group_name).performClick();
		assertNull(ShadowDialog.getLatestDialog());

		g.findViewById(R.id.ll_group_top).performClick();
		assertEquals(R.drawable.icon_on, drawable(g, R.id.iv_group_top));
		g.findViewById(R.id.ll_group_darao).performClick();
		assertEquals(R.drawable.icon_on, drawable(g, R.id.iv_group_darao));
		// A second details screen shows both switches on, so they were stored. Turning
		// do-not-disturb off there shows icon_off.
		groupDesActivity g2 = open(groupDesActivity.class, "g_id", "1");
		assertEquals(R.drawable.icon_on, drawable(g2, R.id.iv_group_top));
		assertEquals(R.drawable.icon_on, drawable(g2, R.id.iv_group_darao));
		g2.findViewById(R.id.ll_group_darao).performClick();
		assertEquals(R.drawable.icon_off, drawable(g2, R.id.iv_group_darao));

		g2.findViewById(R.id.tv_exist).performClick();
		inDialog(R.id.tv_yes).performClick();
		waitFor(g2::isFinishing);
		assertEquals(g2.getString(R.string.tv_del_group_suss), ShadowToast.getTextOfLatestToast());
		chat.pause().resume();
		// After the member quits, the open group chat finishes on resume, and get_groupinfo
		// answers this member with code 202.
		assertTrue(chat.get().isFinishing());
		assertEquals(202, call("get_groupinfo", "group_id", "1").getInt("code"));
	}

	@Test
	public void groupLogoUploaded() throws Exception {
		logIn("13800000001");
		RongCloudEvent.getInstance().getGroupInfo("1");
		groupDesActivity g = open(groupDesActivity.class, "g_id", "1");
		waitFor(() -> g.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
		g.findViewById(R.id.ll_group_logo).performClick();
		// The photograph entry starts a capture intent whose EXTRA_OUTPUT names the file to write.
		inDialog(com.ralbevia.main.R.id.cu_tv_photograph).performClick();
		Intent capture = shadowOf(g).getNextStartedActivity();
		File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The fixture image is copied to the requested file, as a camera would, before RESULT_OK
		// is delivered.
		Files.copy(Paths.get("stubs/server/img/group.png"), shot.toPath());
		shadowOf(g).receiveResult(capture, Activity.RESULT_OK, null);
		waitToast(g, R.string.tv_map_upload_success);
		String logo = call("get_groupinfo", "group_id", "1").getJSONObject("data").getString("group_logo");
		// The stored logo path lies under /img/ with the prefix 1_ and ends in .jpg, although the
		// fixture is a PNG.
		assertTrue(logo.endsWith(".jpg") && logo.contains("/img/1_"));
		// The local database's row for group 1 must hold the same logo as its portrait.
		assertEquals(logo, DBManager.getInstance(g).getDaoSession().getGroupinfosDao().queryBuilder()
				.where(GroupinfosDao.Properties.GroupId.eq("1")).unique().getPortrait());
	}

	@Test
	public void privateChatSettings() throws Exception {
		logIn("13800000001");
		RongCloudEvent.getInstance().getUserInfo("2");
		Locale was = Locale.getDefault();
		// The chat opens under the Turkish default locale, where upper- and lower-casing of i
		// differ from English. The locale is restored right after, so only the opening runs under
		// those rules.
		Locale.setDefault(new Locale("tr", "TR"));
		ActivityController<ConversationActivity> chat = chat(true, "2", "Chen Design Studio");
		Locale.setDefault(was);
		ConversationActivity c = chat.get();
		assertEquals(View.VISIBLE, c.findViewById(R.id.rl_more).getVisibility());
		c.findViewById(R.id.rl_more).performClick();
		Intent des = shadowOf(c).getNextStartedActivity();
		assertEquals("2", des.getStringExtra("chat_id"));

		Activity d = Robolectric.buildActivity(chatDesActivity.class, des).setup().get();
		MyGridView grid = (MyGridView) d.findViewById(R.id.gv_mlist);
		assertEquals("Chen Design Studio", ((HashMap<?, ?>) grid.getAdapter().getItem(0)).get("gm_name"));
		d.findViewById(R.id.ll_group_top).performClick();
		assertEquals(R.drawable.icon_on, drawable(d, R.id.iv_group_top));
		d.findViewById(R.id.ll_group_top).performClick();
		assertEquals(R.drawable.icon_off, drawable(d, R.id.iv_group_top));
		d.findViewById(R.id.ll_group_darao).performClick();
		assertEquals(R.drawable.icon_on, drawable(d, R.id.iv_group_darao));
		d.findViewById(R.id.ll_clear_chat_log).performClick();
		assertEquals(d.getString(R.string.tv_ll_clear_chat_suss), ShadowToast.getTextOfLatestToast());
		// The second grid item opens a screen with has_mid 2.
		grid.performItemClick(null, 1, 0);
		assertEquals("2", shadowOf(d).getNextStartedActivity().getStringExtra("has_mid"));

		d.findViewById(R.id.ll_group_background).performClick();
		Intent pick = shadowOf(d).getNextStartedActivity();
		// The background picker is limited to one picture.
		assertEquals(1, pick.getIntExtra("pic_sel_limit", 0));
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("map_path", new File("stubs/server/img/case1.png").getAbsolutePath());
		ArrayList<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();
		maps.add(map);
		// The returned maplist holds one picture map, and its map_path becomes member 2's chat
		// background.
		shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("maplist", maps));
		assertEquals(map.get("map_path"), AppContext.getInstance().getChatBackground("2"));
		chat.pause().resume();
		// Resuming the chat resets cBackground_change to false, so the default true would fail
		// this check.
		assertFalse(prefs.getSp().getBoolean("cBackground_change", true));
		longPress(d.findViewById(R.id.ll_group_background));
		assertNull(shadowOf(d).getNextStartedActivity());
		inDialog(R.id.tv_del_bg).performClick();
		assertNull(AppContext.getInstance().getChatBackground("2"));
	}

	/** The conversation screen as the kit opens it for a chat. */
	private static ActivityController<ConversationActivity> chat(boolean priv, String id, String title) {
		// A bare activity only launches the chat. The intent the kit starts from it then builds
		// the conversation screen.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		if (priv)
			RongIM.getInstance().startPrivateChat(from, id, title);
		else
			RongIM.getInstance().startGroupChat(from, id, title);
		return Robolectric.buildActivity(ConversationActivity.class, shadowOf(from).getNextStartedActivity()).setup();
	}

	private static int drawable(Activity a, int id) {
		// The drawable's source resource id, compared with icon_on and icon_off to read a switch's
		// state.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}

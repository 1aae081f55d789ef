/*
 * Robolectric tests of AppContext's local user and group tables. The first test writes and updates
 * rows directly and checks that a repeated id replaces a row instead of adding one, and that a
 * single-field update leaves the other fields alone. The second test logs in over HTTP, then
 * checks that server look-ups store the fetched user or group locally and return null for an
 * unknown id or a bad token. reread clears the greenDAO session between writes and reads, so the
 * assertions see table contents and not cached entities.
 */
package com.calvobex.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calvobex.db.DBManager;
import com.calvobex.db.DaoSession;
import com.calvobex.db.Groupinfos;
import com.calvobex.main.StandIn;
import com.calvobex.net.httpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AppContext's local user/group store (greenDAO) and its server look-ups against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

	/**
	 * As a ClassRule it wraps the whole class once, not each test.
	 */
	@ClassRule
	public static final TestRule SERVER = StandIn.server();

	private AppContext app;
	private DaoSession session;

	@Before
	public void setUp() {
		// GITMApplication.onCreate has set AppContext up
		Application a = RuntimeEnvironment.getApplication();
		app = AppContext.getInstance();
		session = DBManager.getInstance(a).getDaoSession();
	}

	/** Drops the cached entities so the next reads come from the tables. */
	private void reread() {
		session.clear();
	}

	@Test
	public void upsertsAndUpdatesKeepOneRowPerId() {
		// All three user reads are null before any insert.
		assertNull(app.getUserInfosById("u1"));
		assertNull(app.getUserType("u1"));
		assertNull(app.getChatBackground("u1"));
		app.insertOrReplaceUserInfos("u1", "Ann", "a.png", "1");
		app.updateChatBackground("u1", "/bg/u1.jpg");
		reread();
		// u1 is inserted again after its background was set; the background assertion below shows
		// the replace keeps that column.
		app.insertOrReplaceUserInfos("u1", "Ann B", "b.png", "2");
		app.insertOrReplaceUserInfos("u2", "Bo", "c.png", "0");
		reread();
		// Two users in all: u1 was replaced, not duplicated.
		assertEquals(2, session.getUserinfosDao().count());
		assertEquals("Ann B", app.getUserInfosById("u1").getUsername());
		assertEquals("b.png", app.getUserInfosById("u1").getPortrait());
		assertEquals("2", app.getUserType("u1"));
		assertEquals("/bg/u1.jpg", app.getChatBackground("u1"));
		assertEquals("Bo", app.getUserInfosById("u2").getUsername());

		assertNull(app.getGroupname("g1"));
		assertNull(app.getGroupInfoById("g1"));
		Groupinfos g = new Groupinfos();
		g.setGroupId("g1");
		g.setGroupname("Team");
		app.insertOrReplaceGroupinfos(g);
		// The session is cleared before the updates, so they act on the stored row.
		reread();
		app.updateGroupname("g1", "Team 2");
		app.updateGroupportrait("g1", "http://x/g1.png");
		app.updateGroupBackground("g1", "/bg/g1.jpg");
		app.updateGroupmyname("g1", "Boss");
		reread();
		assertEquals(1, session.getGroupinfosDao().count());
		assertEquals("Team 2", app.getGroupname("g1"));
		assertEquals("Team 2", app.getGroupInfoById("g1").getName());
		assertEquals("/bg/g1.jpg", app.getGroupBackground("g1"));
		// Portrait and my-name are read straight from the DAO row.
		Groupinfos row = session.getGroupinfosDao().loadAll().get(0);
		assertEquals("http://x/g1.png", row.getPortrait());
		assertEquals("Boss", row.getGroupmyname());
	}

	@Test
	public void serverLookupsStoreRowsAndGiveNullOnRefusal() throws Exception {
		List<NameValuePair> login = new ArrayList<NameValuePair>();
		login.add(new BasicNameValuePair("mobile", "13800000001"));
		login.add(new BasicNameValuePair("password", "123456"));
		// Logs in over HTTP to get the member id and token that the server look-ups take.
		JSONObject data = new JSONObject(httpUtil.queryStringForPost("login", login)).getJSONObject("data");
		String mid = data.getString("m_id");
		String token = data.getString("m_token");

		assertNull(app.getUserInfosById("2"));
		// User 2 is not stored yet, so this result comes from the server, and the later reads show
		// it was stored.
		assertEquals("Chen Design Studio", app.getUserInfoById("2", mid, token).getName());
		app.updateChatBackground("2", "/bg/2.jpg");
		reread();
		// A second fetch must not add a row or drop the background set in between, as the count
		// and background checks show.
		assertEquals("Chen Design Studio", app.getUserInfoById("2", mid, token).getName());
		reread();
		assertEquals(1, session.getUserinfosDao().count());
		assertEquals("2", app.getUserType("2"));
		assertEquals("/bg/2.jpg", app.getChatBackground("2"));
		assertTrue(app.getUserInfosById("2").getPortrait().endsWith("/img/pro.png"));
		// An unknown id and a stale token both give null and store nothing, as the two local reads
		// that follow confirm.
		assertNull(app.getUserInfoById("99", mid, token));
		assertNull(app.getUserInfoById("3", mid, "stale"));
		assertNull(app.getUserInfosById("99"));
		assertNull(app.getUserInfosById("3"));

		assertEquals("Shenzhen Renovators", app.getGroupByServer("1", mid, token).getName());
		reread();
		assertEquals("Shenzhen Renovators", app.getGroupname("1"));
		assertEquals("Shenzhen Renovators", app.getGroupInfoById("1").getName());
		// An unknown group gives null and leaves the one stored group.
		assertNull(app.getGroupByServer("9", mid, token));
		assertNull(app.getGroupname("9"));
		assertEquals(1, session.getGroupinfosDao().count());
	}
}

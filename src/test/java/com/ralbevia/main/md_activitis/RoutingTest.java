/*
 * Checks how the cu_* screens hand off to one another once a host has configured CUApplication. It
 * covers the first-run guide, a relogin request, an ad page with a countdown and the tab frame
 * with back-to-exit. Each test sets the application and shared preferences, builds a screen under
 * Robolectric and reads the next started activity from its shadow. Network steps go to a local
 * HttpServer on a free port, and waitFor alternates sleeps and main-looper idling until their
 * results show. setUp configures the main class and two tab pages before every test, and tearDown
 * stops any server a test started.
 */
package com.ralbevia.main.md_activitis;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevia.example.ExampleApplication.PageFragment;
import com.ralbevia.main.CUApplication;
import com.ralbevia.main.Function;
import com.ralbevia.main.R;
import com.ralbevia.main.SharePreferences;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The cu_* screens' routing as a host application configures them. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
	private CUApplication app;
	private SharePreferences prefs;
	/**
	 * Set only by tests that need HTTP; tearDown stops it when it is non-null.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		app = (CUApplication) RuntimeEnvironment.getApplication();
		prefs = new SharePreferences(app);
		app.setMainCls(cu_mainActivity.class);
		// Configures two tabs, each with a label resource name, a fragment and unselected and
		// selected icon names. The tab-bar test relies on this count of two.
		app.setMainClsConfig(new String[] { "cu_tv_map", "cu_tv_album" }, new Fragment[] { new PageFragment("one"), new PageFragment("two") },
				new String[] { "cu_icon_dot_unselected", "cu_icon_dot_unselected" },
				new String[] { "cu_icon_dot_selected", "cu_icon_dot_selected" }, "cu_cr_gray", "cu_cr_blue1", "", 0, 1);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Pops the next started activity from the shadow's queue, so each call consumes it; returns
	 * null when nothing was started.
	 */
	private Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private void waitFor(Callable<Boolean> done) throws Exception {
		boolean ok = false;
		// Checks the condition before each sleep and stops at the first true result. It runs at
		// most 100 rounds of 100 ms, about ten seconds, then the assert fails if the condition
		// never held.
		for (int i = 0; i < 100 && !(ok = done.call()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ok);
	}

	@Test
	public void firstRunOpensGuidePagesWhoseLastPageLeadsToMain() {
		app.setLauncher(true, cu_launcherActivity.class);
		app.setLauncherClsConfig(true, "cu_icon_dot_selected", "cu_icon_dot_unselected", true, 1, "",
				new String[] { "cu_tv_yes", "cr_white", "18" }, "cu_ll_bg", new int[] { 0, 0, 0, 0 },
				new int[] { 0, 0, 0, 0 }, new int[] { 0, 0, 0, 0 }, new int[] { 17, 1 },
				new String[] { "cu_empty_photo", "cu_ll_bg" });
		// On a first run, the welcome screen starts the launcher with act_from set to welcome and
		// clears the first-run flag at once.
		Activity welcome = Robolectric.buildActivity(cu_welcomeActivity.class).setup().get();
		Intent guide = started(welcome);
		assertEquals(cu_launcherActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals("welcome", guide.getStringExtra("act_from"));
		assertFalse(prefs.getSp().getBoolean("cu_isfistrun", true));

		Activity launcher = Robolectric.buildActivity(cu_launcherActivity.class, guide).setup().get();
		// The to-next control is looked up inside the pager, and its text comes from the first
		// string of the button config above.
		View next = ((android.support.v4.view.ViewPager) launcher.findViewById(R.id.cu_vp_main)).findViewById(R.id.cu_tv_tonext);
		assertEquals(app.getString(R.string.cu_tv_yes), ((TextView) next).getText());
		// Clicking it starts the main class configured in setUp.
		next.performClick();
		assertEquals(cu_mainActivity.class.getName(), started(launcher).getComponent().getClassName());
	}

	@Test
	public void reloginSavesTheReplyOrToastsItsMessage() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Sends a success reply carrying m_id and m_token only when the decoded form holds the
		// password the test stores. Any other form gets state 0 with a message.
		server.createContext("/re_login", ex -> {
			String form = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
			String reply = form.contains("password=secret")
					? "{\"state\":1,\"code\":200,\"msg\":\"\",\"data\":{\"m_id\":\"7\",\"m_token\":\"t7\"}}"
					: "{\"state\":0,\"code\":201,\"msg\":\"wrong password\"}";
			byte[] b = reply.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/re_login";
		// Each pair maps a preference key to the reply field saved into it: cu_mid from m_id and
		// cu_token from m_token.
		List<NameValuePair> saves = Arrays.<NameValuePair>asList(new BasicNameValuePair("cu_mid", "m_id"),
				new BasicNameValuePair("cu_token", "m_token"));
		// With the first run marked done, the welcome screen skips the guide; cu_mpw holds the
		// stored password.
		prefs.updateSp("cu_isfistrun", false);
		prefs.updateSp("cu_mpw", "secret");

		// The first pass succeeds and saves 7 and t7. The second fails, must still route to main
		// and toasts the reply's msg, and the values saved by the first pass remain.
		for (String password : new String[] { "secret", "other" }) {
			app.setReLogin(url, Arrays.<NameValuePair>asList(new BasicNameValuePair("password", password)), saves);
			final Activity welcome = Robolectric.buildActivity(cu_welcomeActivity.class).setup().get();
			final Intent[] next = new Intent[1];
			waitFor(() -> (next[0] = started(welcome)) != null);
			assertEquals(cu_mainActivity.class.getName(), next[0].getComponent().getClassName());
		}
		assertEquals("7", prefs.getSp().getString("cu_mid", ""));
		// Function.getCUMid must read back the same saved id.
		assertEquals("7", Function.getCUMid(app));
		assertEquals("t7", prefs.getSp().getString("cu_token", ""));
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adPageCountsDownThenOpensMain() throws Exception {
		// The second argument, 2, is where the label's countdown starts, as the first assert below
		// shows.
		app.setAdvpageClsConfig(0, 2, new String[] { "cu_tv_skip", "cr_white", "16" }, "cu_ll_bg",
				new int[] { 0, 0, 0, 0 }, new int[] { 0, 0, 0, 0 }, new int[] { 0, 0, 0, 0 }, new int[] { 17, 5 });
		final Activity ad = Robolectric.buildActivity(cu_advpageActivity.class).setup().get();
		final TextView time = (TextView) ad.findViewById(R.id.cu_tv_time);
		String skip = app.getString(R.string.cu_tv_skip);
		assertEquals(skip + " 2", time.getText().toString());
		// While the label reads 1, main must not have started yet. It starts once the count runs
		// out, and the ad screen then finishes.
		waitFor(() -> time.getText().toString().equals(skip + " 1"));
		assertNull(started(ad));
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = started(ad)) != null);
		assertEquals(cu_mainActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(ad.isFinishing());

		// A second ad screen is destroyed mid-countdown. After waiting past the two seconds and
		// idling, it must have started nothing.
		ActivityController<cu_advpageActivity> left = Robolectric.buildActivity(cu_advpageActivity.class).setup();
		final TextView label = (TextView) left.get().findViewById(R.id.cu_tv_time);
		waitFor(() -> label.getVisibility() == View.VISIBLE);
		left.pause().stop().destroy();
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(started(left.get()));
	}

	@Test
	public void adRequestThatFailsOrLacksItsFieldsOpensMain() throws Exception {
		// Holds the body the handler sends back; it is replaced before each welcome screen is
		// built.
		final String[] reply = new String[1];
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/adv", ex -> {
			byte[] b = reply[0].getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		server.start();
		// The strings img and time match the field names inside the data objects of the replies
		// below.
		app.set5sAdvPage("http://127.0.0.1:" + server.getAddress().getPort() + "/adv", Arrays.<NameValuePair>asList(),
				Arrays.<NameValuePair>asList(), "img", "time", cu_advpageActivity.class);
		app.setAdvpageClsConfig(1, 0, new String[] { "cu_tv_skip", "cr_white", "16" }, "cu_ll_bg",
				new int[] { 0, 0, 0, 0 }, new int[] { 0, 0, 0, 0 }, new int[] { 0, 0, 0, 0 }, new int[] { 17, 5 });
		prefs.updateSp("cu_isfistrun", false);
		// Three replies: a failed state, an image with an empty time, and a time with no image.
		// Each must still lead to main, and the reply doubles as the assertion message.
		for (String r : new String[] { "{\"state\":0,\"code\":201,\"msg\":\"busy\"}",
				"{\"state\":1,\"code\":200,\"data\":{\"img\":\"http://127.0.0.1:1/a.png\",\"time\":\"\"}}",
				"{\"state\":1,\"code\":200,\"data\":{\"time\":\"3\"}}" }) {
			reply[0] = r;
			final Activity welcome = Robolectric.buildActivity(cu_welcomeActivity.class).setup().get();
			final Intent[] next = new Intent[1];
			waitFor(() -> (next[0] = started(welcome)) != null);
			assertEquals(r, cu_mainActivity.class.getName(), next[0].getComponent().getClassName());
		}
	}

	@Test
	public void tabFrameSwitchesFragmentsAndBackTwiceExits() {
		Activity main = Robolectric.buildActivity(cu_mainActivity.class).setup().get();
		Fragment[] pages = app.getMainConfig().getFragments();
		LinearLayout bar = (LinearLayout) main.findViewById(R.id.cu_ll_bar);
		assertEquals(2, bar.getChildCount());
		// At start only the first page is added; the second is added on its first selection.
		assertTrue(pages[0].isAdded() && !pages[0].isHidden() && !pages[1].isAdded());
		View badge = bar.getChildAt(1).findViewById(R.id.cu_iv_msg_id);
		// The second tab's badge starts visible and is hidden once that tab is selected.
		assertEquals(View.VISIBLE, badge.getVisibility());

		bar.getChildAt(1).findViewById(R.id.cu_tv_main_id).performClick();
		// Fragment changes take effect only after the main looper is idled, so the checks follow
		// an idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pages[1].isAdded() && !pages[1].isHidden() && pages[0].isHidden());
		assertEquals(View.GONE, badge.getVisibility());
		bar.getChildAt(0).findViewById(R.id.cu_tv_main_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!pages[0].isHidden() && pages[1].isHidden());

		// The first back press only toasts the exit hint and starts nothing. The second sets
		// cu_app_exit in preferences and starts the welcome screen.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(app.getString(R.string.cu_app_exit), ShadowToast.getTextOfLatestToast());
		assertNull(started(main));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(prefs.getSp().getBoolean("cu_app_exit", false));
		assertEquals(cu_welcomeActivity.class.getName(), started(main).getComponent().getClassName());
	}
}

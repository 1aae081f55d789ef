/*
 * Drives the account screens in Robolectric against the server rule. The tests cover
 * welcome-screen routing offline and online, the three-page guide leading to the first screen,
 * login field checks and a wrong password before a good login, registration checks with an
 * existing and a fresh mobile, start-up renewal of a saved login, and log-out. Results are read
 * from the preferences the screens write (mid, mpw, mtoken, rongim_token, uname, fistrun), from
 * toasts and dialogs, and from the intents each activity starts. awaitStarted polls for starts
 * that come after a delay or a network reply.
 */
package com.calvobex.main;

import static com.calvobex.main.StandIn.await;
import static com.calvobex.main.StandIn.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvobex.pref.SharePreferences;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start path's account screens against the server stand-in: guide, login, registration, re-login, log-out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@ClassRule
	public static final TestRule SERVER = StandIn.server();
	private SharedPreferences sp;

	@Before
	public void setUp() {
		// Storage counts as mounted at the start of each test; the first test unmounts it to reach
		// the no-storage dialog and then restores it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Read through the app's own SharePreferences wrapper, so the assertions see what the
		// screens stored.
		sp = new SharePreferences(RuntimeEnvironment.getApplication()).getSp();
	}

	private static Intent awaitStarted(Activity a) throws InterruptedException {
		// Polls until the activity has started another one and returns that intent.
		return await(() -> shadowOf(a).getNextStartedActivity());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void firstRunGoesThroughGuideToFirst() throws Exception {
		// no network and no storage: the start says so, asks to leave, and goes on to the guide
		StandIn.network(false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		welcomeActivity offline = Robolectric.buildActivity(welcomeActivity.class).setup().get();
		// Even with neither network nor storage, the welcome screen still goes on to the guide,
		// after the toast and the dialog checked next.
		assertEquals(launcherActivity.class.getName(), awaitStarted(offline).getComponent().getClassName());
		assertEquals(offline.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
		assertEquals(offline.getString(R.string.tip_no_sdcard), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandIn.network(true);

		welcomeActivity welcome = Robolectric.buildActivity(welcomeActivity.class).setup().get();
		Intent i = awaitStarted(welcome);
		assertEquals(launcherActivity.class.getName(), i.getComponent().getClassName());
		// The act_from extra tells the guide it was opened from the welcome screen.
		assertEquals("welcome", i.getStringExtra("act_from"));

		launcherActivity guide = Robolectric.buildActivity(launcherActivity.class, i).setup().get();
		ViewPager vp = guide.findViewById(R.id.vp_main);
		assertEquals(3, vp.getAdapter().getCount());
		// Jumps to the last of the three pages without animation; idling the looper lets the pager
		// lay the page out.
		vp.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		// The pager keeps several page views, and only go-in buttons that are visible get clicked.
		for (int c = 0; c < vp.getChildCount(); c++) {
			View go = vp.getChildAt(c).findViewById(R.id.tv_togoin);
			if (go.getVisibility() == View.VISIBLE)
				go.performClick();
		}
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(firstActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());
		Robolectric.buildActivity(firstActivity.class, next).setup();
		// After the first screen has been created, the first-run flag reads false.
		assertFalse(sp.getBoolean("fistrun", true));
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordThenLogsIn() throws Exception {
		loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
		View go = login.findViewById(R.id.tv_login);
		// An empty mobile is refused first; the password check comes only once a mobile is typed.
		go.performClick();
		assertEquals(login.getString(R.string.err_mobile), ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_mobile, "13800000001");
		go.performClick();
		assertEquals(login.getString(R.string.err_password_null), ShadowToast.getTextOfLatestToast());
		// Waits and drains the main looper to show that no later toast replaces the empty-password
		// one.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.err_password_null), ShadowToast.getTextOfLatestToast());

		type(login, R.id.et_password, "wrong");
		go.performClick();
		waitToast(login.getString(R.string.err_login));
		// A wrong password stores no token.
		assertEquals("", sp.getString("mtoken", ""));

		type(login, R.id.et_password, "123456");
		go.performClick();
		assertEquals(mainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		// A good login stores the member id, password, name and both tokens.
		assertEquals("1", sp.getString("mid", ""));
		assertEquals("123456", sp.getString("mpw", ""));
		assertEquals("Lin Wei", sp.getString("uname", ""));
		assertNotEquals("", sp.getString("mtoken", ""));
		assertNotEquals("", sp.getString("rongim_token", ""));
	}

	@Test
	public void registrationChecksThenLogsTheNewMemberIn() throws Exception {
		regActivity reg = Robolectric.buildActivity(regActivity.class).setup().get();
		View go = reg.findViewById(R.id.tv_next_step);
		// The clock's last eight digits make a new number on each run; a smaller remainder gives
		// fewer digits.
		String mobile = "139" + (System.currentTimeMillis() % 100000000L);
		type(reg, R.id.et_mobile, mobile);
		type(reg, R.id.et_password, "pw1");
		type(reg, R.id.et_repassword, "pw2");
		go.performClick();
		// Mismatched passwords are refused before the terms check.
		assertEquals(reg.getString(R.string.err_password_neq), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.et_repassword, "pw1");
		go.performClick();
		assertEquals(reg.getString(R.string.err_register_agree_tos), ShadowToast.getTextOfLatestToast());
		// The terms are accepted, so the next refusal can only come from the server.
		reg.findViewById(R.id.tv_agree).performClick();

		type(reg, R.id.et_mobile, "13800000001");
		go.performClick();
		// The existing member's mobile is refused with the 201 message.
		waitToast(reg.getString(R.string.err_reg_201));

		type(reg, R.id.et_mobile, mobile);
		go.performClick();
		assertEquals(mainActivity.class.getName(), awaitStarted(reg).getComponent().getClassName());
		assertEquals("pw1", sp.getString("mpw", ""));
		assertEquals(mobile, sp.getString("uname", ""));
		// The new member gets an id other than the existing member's 1.
		assertNotEquals("1", sp.getString("mid", "1"));
		assertNotEquals("", sp.getString("mtoken", ""));

		// Me: the mobile as the name, no balance yet
		personalActivity me = Robolectric.buildActivity(personalActivity.class).setup().get();
		TextView cash = me.findViewById(R.id.tv_cash);
		// Polls until the profile load has filled in the balance text.
		await(() -> cash.getText().length() > 0 ? cash : null);
		assertEquals("￥0.00", cash.getText().toString());
		assertEquals(mobile, ((TextView) me.findViewById(R.id.tv_mname)).getText().toString());
	}

	@Test
	public void savedLoginIsRenewedAtStart() throws Exception {
		// A saved id and password, with the first run done, make the welcome screen log in again
		// and go to the main screen.
		sp.edit().putString("mid", "1").putString("mpw", "123456").putBoolean("fistrun", false).commit();
		welcomeActivity welcome = Robolectric.buildActivity(welcomeActivity.class).setup().get();
		assertEquals(mainActivity.class.getName(), awaitStarted(welcome).getComponent().getClassName());
		assertNotEquals("", sp.getString("mtoken", ""));
		assertNotEquals("", sp.getString("rongim_token", ""));
	}

	@Test
	public void logOutClearsLoginAndReturnsToWelcomeThenLogin() throws Exception {
		sp.edit().putString("mid", "1").putString("mpw", "123456").putString("mtoken", "t").putString("rongim_token", "r")
				.putString("uname", "Lin Wei").commit();
		ActivityController<welcomeActivity> wc = Robolectric.buildActivity(welcomeActivity.class).create();
		// The welcome timer is cancelled so the screen starts nothing by itself; the screen is
		// then stopped so it sits behind settings.
		wc.get().timer.cancel();
		wc.start().resume().pause().stop();

		settingsActivity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
		settings.findViewById(R.id.tv_exit).performClick();
		// Log-out empties every login key.
		for (String key : new String[] { "mid", "mpw", "mtoken", "rongim_token", "uname" })
			assertEquals(key, "", sp.getString(key, ""));
		Intent back = shadowOf(settings).getNextStartedActivity();
		assertEquals(welcomeActivity.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP brings back the existing welcome screen instead of a new one.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(settings.isFinishing());

		// The intent is delivered again to the stopped welcome screen, which now has nothing saved
		// and routes to login.
		wc.newIntent(back).restart().resume();
		assertEquals(loginActivity.class.getName(), shadowOf(wc.get()).getNextStartedActivity().getComponent().getClassName());
		// Exactly one start, the login screen.
		assertNull(shadowOf(wc.get()).getNextStartedActivity());
	}
}

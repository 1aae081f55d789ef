/*
 * Robolectric tests of browsing screens, each run logged in with no location fix. They cover an
 * advert page with sharing and a demand button that needs a token, and the city list grouped by
 * letter with a side-bar jump and a pick that the home screen shows on resume. They also cover the
 * located-city flow that takes, checks or refuses the device's city, the chat location picker and
 * viewer, the invite page and its shares, and the network and token error toasts. Locations are
 * set through the location manager's test hooks, and background results are awaited with waitFor
 * and waitToast.
 */
package com.calvobex.main;

import static com.calvobex.main.StandIn.network;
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
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.calvobex.function.RongCloudEvent;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.SideBar;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.tencentmap.mapsdk.map.MapView;

import io.rong.imkit.RongIM;
import io.rong.message.LocationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
 * An advert, the city picker, the chat location picker and viewer, and the invite page, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@ClassRule
	public static final TestRule SERVER = StandIn.server();
	private SharePreferences sp;

	@Before
	public void logIn() throws Exception {
		StandIn.logIn("13800000001");
		sp = new SharePreferences(RuntimeEnvironment.getApplication());
		TencentLocationManager.clearLocationForTest();
	}

	private static String page(Activity a) {
		WebView web = a.findViewById(R.id.web_context);
		// Gives the HTML last loaded into the page's WebView, or an empty string before any load,
		// so waitFor can poll its length.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> row(ListView lv, int i) {
		// City list rows are maps keyed by cname, cpy and isselect.
		return (HashMap<String, Object>) lv.getAdapter().getItem(i);
	}

	@Test
	public void advertShowsSharesAndLeadsToTheDemand() throws Exception {
		advsActivity a = Robolectric.buildActivity(advsActivity.class, new Intent().putExtra("advs_id", "1")).setup().get();
		waitFor(() -> text(a, R.id.tv_a_title).length() > 0);
		assertEquals("Spring renovation week", text(a, R.id.tv_a_title));
		assertEquals("2024-03-01 09:00", text(a, R.id.tv_a_time));
		assertTrue(page(a).contains("<p>Publish your demand and get three free quotes.</p>"));
		// Advert 1 leads to a demand, so its submit button shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_submit).getVisibility());

		// WeChat is not installed
		a.findViewById(R.id.tv_next).performClick();
		// Presses the item in the share dialog that was just opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_wxq).performClick();
		assertEquals(a.getString(R.string.err_share_fail), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.tv_submit).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(dmPubActivity.class.getName(), i.getComponent().getClassName());
		// The advert id is passed on to the demand form.
		assertEquals("1", i.getStringExtra("advs_id"));
		// With the token cleared, the same button leads to login instead.
		sp.updateSp("mtoken", "");
		a.findViewById(R.id.tv_submit).performClick();
		assertEquals(loginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// a plain advert has no demand button
		advsActivity b = Robolectric.buildActivity(advsActivity.class, new Intent().putExtra("advs_id", "2")).setup().get();
		waitFor(() -> text(b, R.id.tv_a_title).equals("Shenzhen design fair"));
		assertEquals(View.GONE, b.findViewById(R.id.tv_submit).getVisibility());
	}

	@Test
	public void citiesByLetterAndThePickShowsOnHome() throws Exception {
		sp.updateSp("city_id", "1");
		sp.updateSp("city_name", "Shenzhen");
		ActivityController<homeActivity> home = Robolectric.buildActivity(homeActivity.class).setup();
		home.get().findViewById(R.id.tv_local).performClick();
		Intent open = shadowOf(home.get()).getNextStartedActivity();
		// Home is paused here and resumed at the end to show the picked city.
		home.pause();

		// the list holds still until its load's result
		List<Runnable> held = new ArrayList<Runnable>();
		// New AsyncTasks are captured instead of run, so the list load can be run by hand after
		// the screen is built.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		cityActivity c = Robolectric.buildActivity(cityActivity.class, open).setup().get();
		ListView lv = c.findViewById(R.id.lv_citylist);
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Runs the first captured task off the main thread and waits for it to finish.
		Thread load = new Thread(held.get(0));
		load.start();
		load.join();
		// Before the result reaches the list, the view's count must still match its adapter's.
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		// Eight cities once the result has reached the list.
		waitFor(() -> lv.getCount() == 8);
		assertEquals("定位失败", text(c, R.id.tv_city));
		String[] names = { "Beijing", "Guangzhou", "Hangzhou", "Nanjing", "Shanghai", "Shenzhen", "Suzhou", "Zhuhai" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], row(lv, i).get("cname"));
		assertEquals("S", row(lv, 4).get("cpy"));
		// The stored city, id 1, is row 5 and is marked selected.
		assertEquals("1", row(lv, 5).get("isselect"));

		// touching S on the side bar goes to the first S city
		SideBar bar = c.findViewById(R.id.sideBar);
		// Y is the middle of slot 19 of 27 equal slots on the bar; the assertion below expects
		// this to select the first S city, row 4.
		float y = bar.getHeight() * 19.5f / 27;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, lv.getSelectedItemPosition());

		// Clicking row 1 picks the second city and closes the list.
		lv.performItemClick(null, 1, 0);
		assertTrue(c.isFinishing());
		assertEquals("2", sp.getSp().getString("city_id", ""));
		// The change flag is set with the new id, and after resume the home screen shows the
		// picked city.
		assertTrue(sp.getSp().getBoolean("city_change", false));
		home.resume();
		assertEquals("Guangzhou", text(home.get(), R.id.tv_local));
	}

	@Test
	public void theLocatedCityIsTakenOrCheckedWithTheServer() throws Exception {
		// first run: an open located city is taken at once
		TencentLocationManager.setLocationForTest(22.27, 113.57, "Zhuhai");
		cityActivity a = Robolectric.buildActivity(cityActivity.class).setup().get();
		// No back button on this visit.
		assertEquals(View.GONE, a.findViewById(R.id.tv_back).getVisibility());
		// An open located city is stored and the screen closes by itself.
		waitFor(a::isFinishing);
		assertEquals("5", sp.getSp().getString("city_id", ""));
		assertEquals("Zhuhai", sp.getSp().getString("city_name", ""));

		// a closed one: the user is asked to pick, and the server says it is not open
		sp.updateSp("city_id", "");
		TencentLocationManager.setLocationForTest(29.87, 121.54, "Ningbo");
		cityActivity b = Robolectric.buildActivity(cityActivity.class).setup().get();
		// The located city is not open: a toast, and the screen stays.
		waitToast(b.getString(R.string.tv_city_noopen));
		b.findViewById(R.id.tv_city).performClick();
		waitToast(b.getString(R.string.tv_no_city));
		assertFalse(b.isFinishing());

		// the list could not load; back online, the located city is checked and taken
		network(false);
		TencentLocationManager.setLocationForTest(22.54, 114.06, "Shenzhen市");
		cityActivity c = Robolectric.buildActivity(cityActivity.class).setup().get();
		assertEquals(c.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
		network(true);
		c.findViewById(R.id.tv_city).performClick();
		waitFor(c::isFinishing);
		assertEquals("1", sp.getSp().getString("city_id", ""));
		// The located name is stored exactly as given, suffix included.
		assertEquals("Shenzhen市", sp.getSp().getString("city_name", ""));

		// a fix without a city name: the server wants a name
		TencentLocationManager.setLocationForTest(0, 0, "");
		cityActivity d = Robolectric.buildActivity(cityActivity.class).setup().get();
		d.findViewById(R.id.ll_city).performClick();
		// Pressing the city row with an empty name gets the server's 102 error.
		waitToast(d.getString(R.string.err_102));

		// a later visit keeps the stored city: the located one is not taken and the screen stays
		TencentLocationManager.setLocationForTest(22.27, 113.57, "Zhuhai");
		cityActivity e = Robolectric.buildActivity(cityActivity.class).setup().get();
		// Once the list has loaded, the screen is still open and the stored id is unchanged.
		waitFor(() -> ((ListView) e.findViewById(R.id.lv_citylist)).getCount() == 8);
		assertFalse(e.isFinishing());
		assertEquals("1", sp.getSp().getString("city_id", ""));
	}

	@Test
	public void chatLocationIsPickedOrViewed() throws Exception {
		List<String> answers = new ArrayList<String>();
		RongCloudEvent.getInstance().setOtherListener();
		// the kit's location button, pressed in a chat
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		RongIM.getLocationProvider().onStartLocation(chat, new RongIM.LocationProvider.LocationCallback() {
			public void onSuccess(LocationMessage m) {
				// Flattens the sent message through a parcel into one string per answer.
				Parcel p = Parcel.obtain();
				m.writeToParcel(p, 0);
				p.setDataPosition(0);
				answers.add(p.readDouble() + "," + p.readDouble() + " " + p.readString());
			}

			public void onFailure(String msg) {
				answers.add(msg);
			}
		});
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(sosoLocationActivity.class.getName(), open.getComponent().getClassName());

		// the map moves to the device, the place search names the point, and OK sends it
		TencentLocationManager.setLocationForTest(22.5431, 114.0579, "Shenzhen");
		ActivityController<sosoLocationActivity> pick = Robolectric.buildActivity(sosoLocationActivity.class, open).setup();
		MapView map = pick.get().findViewById(android.R.id.widget_frame);
		shadowOf(Looper.getMainLooper()).idle();
		// The map centre matches the device fix to 1e-9, at zoom 16.
		assertEquals(22.5431, map.getMap().getMapCenter().getLatitude(), 1e-9);
		assertEquals(114.0579, map.getMap().getMapCenter().getLongitude(), 1e-9);
		assertEquals(16, map.getMap().getZoomLevel());
		pick.get().findViewById(R.id.tv_next).performClick();
		// One success, whose name field reads as the same coordinates as its position.
		assertEquals("22.5431,114.0579 22.5431,114.0579", answers.get(0));
		assertTrue(pick.get().isFinishing());
		pick.destroy();
		// Destroying the picker adds no failure after the success.
		assertEquals(1, answers.size());
		// The stored callback is dropped once used.
		assertNull(com.calvobex.function.AppContext.getInstance().getLastLocationCallback());

		// a received location is shown, with nothing to send
		Intent view = new Intent().putExtra("location", LocationMessage.obtain(23.1291, 113.2644, "Canton Tower", null));
		sosoLocationActivity v = Robolectric.buildActivity(sosoLocationActivity.class, view).setup().get();
		map = v.findViewById(android.R.id.widget_frame);
		// Viewing a received location hides the send button.
		assertEquals(View.GONE, v.findViewById(R.id.tv_next).getVisibility());
		assertEquals(23.1291, map.getMap().getMapCenter().getLatitude(), 1e-9);
		assertEquals(113.2644, map.getMap().getMapCenter().getLongitude(), 1e-9);
		// a spot with no place near it
		Geo2AddressResultObject none = new Geo2AddressResultObject();
		none.result = new Geo2AddressResultObject.ReverseAddressResult();
		none.result.pois = new ArrayList<Geo2AddressResultObject.Poi>();
		// Feeds an empty place list to the place-search listener; the map must stay on the
		// received point.
		v.listener.onSuccess(200, null, none);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(23.1291, map.getMap().getMapCenter().getLatitude(), 1e-9);
	}

	@Test
	public void invitePageAndItsShares() throws Exception {
		shareActivity a = Robolectric.buildActivity(shareActivity.class).setup().get();
		waitFor(() -> page(a).length() > 0);
		assertTrue(page(a).contains("<h3>Lin Wei invites you</h3>"));
		// The invite code in the page is the one the SMS body below carries.
		assertTrue(page(a).contains("<b>TJ00001</b>"));
		a.findViewById(R.id.tv_share_wxgf).performClick();
		assertEquals(a.getString(R.string.err_share_fail), ShadowToast.getTextOfLatestToast());
		// The toast is reset so the second share's failure is seen anew.
		ShadowToast.reset();
		a.findViewById(R.id.tv_share_wxp).performClick();
		assertEquals(a.getString(R.string.err_share_fail), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.tv_share_mail).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The body is the invite text followed by the API base URL with the share code.
		assertEquals("Decorate with me on Calvobex   " + BuildConfig.API_URL + "reg?share_code=TJ00001", sms.getStringExtra("sms_body"));
	}

	@Test
	public void errorsAreShown() throws Exception {
		// A stale token makes the invite page's request fail with the 130 message.
		sp.updateSp("mtoken", "stale");
		shareActivity s = Robolectric.buildActivity(shareActivity.class).setup().get();
		waitToast(s.getString(R.string.err_130));

		network(false);
		// Offline, both the invite page and an advert show the no-network toast at once.
		Robolectric.buildActivity(shareActivity.class).setup();
		assertEquals(s.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Robolectric.buildActivity(advsActivity.class, new Intent().putExtra("advs_id", "1")).setup();
		assertEquals(s.getString(R.string.err_not_netlink), ShadowToast.getTextOfLatestToast());
	}
}

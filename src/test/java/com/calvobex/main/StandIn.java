package com.calvobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.server.StandInServer;
import com.sun.net.httpserver.HttpServer;
import com.ralbevia.pulltorefresh.PullToRefreshBase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** What the app's tests share: the server stand-in, a seeded member's login, waits on the main looper, the network. */
public final class StandIn {

	/**
	 * Set by the class rule, and replaced when a test restarts the server.
	 */
	static StandInServer server;
	/**
	 * Saved when the network is taken away. Calling network(true) with nothing saved sets no
	 * active network.
	 */
	private static NetworkInfo online;

	/** A class rule running the server stand-in for the test class. */
	public static TestRule server() {
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				server = StandInServer.startForApp();
			}

			@Override
			protected void after() {
				server.stop();
			}
		};
	}

	static JSONArray table(String name) throws Exception {
		return server.table(name);
	}

	/** A step of a test that may throw. */
	interface Step {
		void run() throws Exception;
	}

	/**
	 * Does what while the server stand-in answers action with a page that is not JSON, and waits for the screen to
	 * say the server is busy; the stand-in answers as before afterwards.
	 */
	static void busy(String action, Step what) throws Exception {
		Runnable undo = notJson(action);
		try {
			what.run();
			waitToast(RuntimeEnvironment.getApplication().getString(R.string.err_300));
		} finally {
			// Runs even when the step or the wait fails, so later steps get JSON again.
			undo.run();
		}
	}

	private static Runnable notJson(String action) throws Exception {
		// The private http field is read so that a context can be added to the running server.
		Field f = StandInServer.class.getDeclaredField("http");
		f.setAccessible(true);
		HttpServer http = (HttpServer) f.get(server);
		// HttpServer routes to the longest matching path, so this context takes action's requests
		// until it is removed. Adding a path that is already there throws.
		http.createContext("/" + action, ex -> {
			byte[] page = "<html>Bad gateway</html>".getBytes();
			// Status 200 with a body that is not JSON, so only the parsing fails.
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		return () -> http.removeContext("/" + action);
	}

	/** Logs the member in and keeps its mid and mtoken in the prefs; returns the reply's data. */
	static JSONObject logIn(String mobile) throws Exception {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("mobile", mobile));
		p.add(new BasicNameValuePair("password", "123456"));
		// A failed login has no data object and throws here.
		JSONObject data = new JSONObject(httpUtil.queryStringForPost("login", p)).getJSONObject("data");
		SharePreferences sp = new SharePreferences(RuntimeEnvironment.getApplication());
		sp.updateSp("mid", data.getString("m_id"));
		sp.updateSp("mtoken", data.getString("m_token"));
		return data;
	}

	/** Runs the main looper until s gives a value, for at most ten seconds. */
	static <T> T await(Supplier<T> s) throws InterruptedException {
		T v;
		// At most 100 rounds: sleeping lets background threads run, and idleFor moves the looper
		// clock 100 ms.
		for (int i = 0; (v = s.get()) == null; i++) {
			assertTrue("timed out", i < 100);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return v;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// done is returned only as a non-null marker.
		await(() -> done.getAsBoolean() ? done : null);
	}

	/** Waits for the toast, then clears the toasts. */
	static void waitToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// The reset keeps a later wait from matching this same toast.
		ShadowToast.reset();
	}

	static void waitToast(Activity a, int res) throws InterruptedException {
		waitToast(a.getString(res));
	}

	/** Takes the network away, or gives it back. */
	static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on)
			online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? online : null);
	}

	/** Types the keyword into the screen's search field and presses the keyboard's search key. */
	static void search(Activity a, String keyword) {
		EditText et = a.findViewById(R.id.et_search);
		et.setText(keyword);
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Whether a text view a made is still in a window of its own (an overlay it added). */
	static boolean overlay(Activity a) {
		// Pending window adds and removes run first.
		shadowOf(Looper.getMainLooper()).idle();
		return WindowManagerGlobal.getInstance().getWindowViews().stream().anyMatch(v -> v instanceof TextView && v.getContext() == a);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags the list's footer up from its end, as a finger asking for the next page. */
	static void pullUp(PullToRefreshBase<? extends AbsListView> ptr) {
		// Selecting the last row puts the list at its end. The 300 ms idle lets the scroll settle.
		ptr.getRefreshableView().setSelection(ptr.getRefreshableView().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// DOWN at 400, nine MOVEs up to 60, UP at 60: a 340 px drag upward. The last value is
		// repeated so UP comes where the finger stopped.
		int[] ys = { 400, 380, 340, 300, 260, 220, 180, 140, 100, 60, 60 };
		for (int k = 0; k < ys.length; k++) {
			long t = SystemClock.uptimeMillis();
			int action = k == 0 ? MotionEvent.ACTION_DOWN : k == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent ev = MotionEvent.obtain(t, t, action, 50, ys[k], 0);
			ptr.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}

	/**
	 * From now on each AsyncTask runs its background work to the end on its own thread; before the task's result
	 * reaches the main looper, the list must still hold what its view last saw, as a scroll or layout in between
	 * would read it.
	 */
	static void sameListUntilResult(AbsListView lv) {
		// The background work is joined, so the task's result is still queued on the main looper
		// when the counts are compared.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// A mismatch means the adapter's list changed without the view being told.
			assertEquals("list changed off the main thread", lv.getCount(), lv.getAdapter().getCount());
		});
	}
}

/*
 * Robolectric tests of the feedback, balance-record, top-up and escrow-payment screens that check
 * each screen's toasts and finish state, then the server tables behind them. The member's balance
 * is recomputed from the cash_log table and orders are looked up by bill_id, so every money check
 * compares server rows before and after a tap. tap idles the main looper after each click so
 * posted work runs before the next assertion. The top-up test changes static state on
 * cashInActivity and PayTask and puts it back in a finally block.
 */
package com.calvobex.main;

import static com.calvobex.main.StandIn.await;
import static com.calvobex.main.StandIn.table;
import static com.calvobex.main.StandIn.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.calvobex.pref.SharePreferences;
import com.ralbevia.pulltorefresh.PullToRefreshListView;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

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

/**
 * The balance screens against the server stand-in: feedback, balance records, top-up and escrow payment.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

	@ClassRule
	public static final TestRule SERVER = StandIn.server();
	/**
	 * The app's SharedPreferences, read after payments for the flags the screens set, such as
	 * dopay and tgpay.
	 */
	private SharedPreferences sp;

	@Before
	public void logIn() throws Exception {
		StandIn.logIn("13800000001");
		sp = new SharePreferences(RuntimeEnvironment.getApplication()).getSp();
	}

	/**
	 * Idling the main looper after the click runs whatever the click posted, such as handler
	 * messages and toasts, before the caller asserts.
	 */
	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sums cl_money over member 1's cash_log rows; optString gives "" for a row without m_id, so
	 * such rows are skipped, while getDouble throws on a missing or non-numeric amount. Example:
	 * rows of +5000 and -3000 for member 1 give 2000.
	 */
	private static double balance() throws Exception {
		double sum = 0;
		JSONArray rows = table("cash_log");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).optString("m_id").equals("1"))
				sum += rows.getJSONObject(i).getDouble("cl_money");
		return sum;
	}

	/**
	 * Linear scan by bill_id; returns null when absent, so a caller chaining getString fails with
	 * a NullPointerException.
	 */
	private static JSONObject order(String id) throws Exception {
		JSONArray rows = table("orders");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).optString("bill_id").equals(id))
				return rows.getJSONObject(i);
		return null;
	}

	/**
	 * Fixes o_discount "10" and o_paytype "1"; only the order, total, paid amount, stage and
	 * s_type vary between calls.
	 */
	private static Intent escrow(String id, String money, String paymoney, String stage, String sType) {
		return new Intent(RuntimeEnvironment.getApplication(), tuoguanPayActivity.class).putExtra("o_id", id).putExtra("o_money", money)
				.putExtra("o_paymoney", paymoney).putExtra("o_discount", "10").putExtra("o_paytype", "1").putExtra("o_tgstage", stage)
				.putExtra("s_type", sType);
	}

	@Test
	public void feedbackIsStored() throws Exception {
		feedbackActivity a = Robolectric.buildActivity(feedbackActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_content)).setText("More designers in Luohu please");
		tap(a, R.id.tv_submit);
		// The success toast and the finish are both required; the stored feedback is then the
		// table's last row.
		waitToast(a, R.string.tv_feedback_suss);
		assertTrue(a.isFinishing());
		JSONArray rows = table("feedbacks");
		JSONObject last = rows.getJSONObject(rows.length() - 1);
		assertEquals("1", last.getString("m_id"));
		assertEquals("More designers in Luohu please", last.getString("content"));
	}

	@Test
	public void balanceRecordsAreListed() throws Exception {
		cashlogActivity a = Robolectric.buildActivity(cashlogActivity.class).setup().get();
		ListAdapter list = ((PullToRefreshListView) a.findViewById(R.id.lv_list)).getRefreshableView().getAdapter();
		// await is given a lambda that yields the adapter once it holds at least three rows, and
		// null before that.
		await(() -> list.getCount() >= 3 ? list : null);
		List<String> money = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			money.add((String) ((Map<?, ?>) list.getItem(i)).get("c_money"));
		// Member 1's +5000.00 and -3000.00 records must be listed and +200.00 must not; the
		// message prints the whole list on failure.
		assertTrue(money.toString(), money.contains("+5000.00") && money.contains("-3000.00") && !money.contains("+200.00"));
		assertEquals("+3000.00", money.get(money.size() - 1));
		assertEquals(a.getString(R.string.tv_cash_type_zero), ((Map<?, ?>) list.getItem(money.size() - 1)).get("c_type"));
	}

	@Test
	public void topUpIsRefusedByTheUnpaidPayStandInsAndRecordedWhenPaid() throws Exception {
		double before = balance();
		cashInActivity a = Robolectric.buildActivity(cashInActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_money)).setText("100");
		// The ll_wxpay path and the Alipay path without a usable key both end on pay_result_tip
		// without touching the balance.
		tap(a, R.id.ll_wxpay);
		waitToast(a, R.string.pay_result_tip);
		tap(a, R.id.ll_alipay); // placeholder keys: cannot sign
		waitToast(a, R.string.pay_result_tip);
		// A fresh 1024-bit RSA key, its PKCS#8 bytes Base64-encoded, lets the Alipay path get past
		// signing.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		cashInActivity.RSA_PRIVATE = Base64.getEncoder().encodeToString(gen.generateKeyPair().getPrivate().getEncoded());
		try {
			tap(a, R.id.ll_alipay); // the PayTask stand-in answers 6001
			waitToast(a, R.string.pay_result_tip);
			// A cancelled payment adds no cash_log row and leaves the screen open.
			assertEquals(before, balance(), 0.001);
			assertFalse(a.isFinishing());

			// With the flag set, the same tap is expected to end in tv_cashin_suss.
			PayTask.setPaidForTest(true);
			tap(a, R.id.ll_alipay);
			waitToast(a, R.string.tv_cashin_suss);
		} finally {
			// Both values are static and outlive this test's activity, so they are put back even
			// when an assertion fails.
			PayTask.setPaidForTest(false);
			cashInActivity.RSA_PRIVATE = "";
		}
		assertTrue(a.isFinishing());
		// A paid top-up sets dopay and adds exactly the 100 entered to the recomputed balance.
		assertTrue(sp.getBoolean("dopay", false));
		assertEquals(before + 100, balance(), 0.001);
	}

	@Test
	public void escrowStageIsRefusedByTheUnpaidPayStandInsThenPaidFromTheBalance() throws Exception {
		double before = balance();
		tuoguanPayActivity a = Robolectric.buildActivity(tuoguanPayActivity.class, escrow("1001", "6000", "3000", "1", "1")).setup().get();
		// 2400.00 is 40% of the 6000 order total.
		assertEquals("2400.00", ((TextView) a.findViewById(R.id.tv_money)).getText().toString());
		tap(a, R.id.ll_alipay);
		waitToast(a, R.string.pay_result_tip);
		tap(a, R.id.ll_wxpay);
		waitToast(a, R.string.pay_result_tip);
		// Both refused external payments leave bill_tgstage at 1.
		assertEquals("1", order("1001").getString("bill_tgstage"));

		tap(a, R.id.ll_moneypay);
		waitToast(a, R.string.tv_tgpay_suss);
		assertTrue(a.isFinishing());
		assertTrue(sp.getBoolean("tgpay", false));
		// Paying from the balance debits 2400 and moves the stage from 1 to 2; 5400.00 equals the
		// 3000 already paid plus 2400.
		assertEquals(before - 2400, balance(), 0.001);
		assertEquals("2", order("1001").getString("bill_tgstage"));
		assertEquals("5400.00", order("1001").getString("bill_pay_money"));
	}

	@Test
	public void screensRefuseEmptyFeedbackBadAmountAndTooLowBalance() throws Exception {
		// The count is taken first so the refused submit can be shown to add no row.
		int feedbacks = table("feedbacks").length();
		feedbackActivity f = Robolectric.buildActivity(feedbackActivity.class).setup().get();
		tap(f, R.id.tv_submit);
		waitToast(f, R.string.err_feedback_null);
		assertEquals(feedbacks, table("feedbacks").length());

		cashInActivity c = Robolectric.buildActivity(cashInActivity.class).setup().get();
		// Empty, non-numeric and zero amounts each get err_cashin_money.
		for (String bad : new String[] { "", "abc", "0" }) {
			((EditText) c.findViewById(R.id.et_money)).setText(bad);
			tap(c, R.id.ll_alipay);
			waitToast(c, R.string.err_cashin_money);
		}

		double before = balance();
		// Order 1002's 80000 at stage 0 asks 16000.00, a fifth of it, which the balance cannot
		// cover, so err_tgpay_204 follows and the screen, the balance and the stage stay as they
		// were.
		tuoguanPayActivity t = Robolectric.buildActivity(tuoguanPayActivity.class, escrow("1002", "80000", "0", "0", "3")).setup().get();
		assertEquals("16000.00", ((TextView) t.findViewById(R.id.tv_money)).getText().toString());
		tap(t, R.id.ll_moneypay);
		waitToast(t, R.string.err_tgpay_204);
		assertFalse(t.isFinishing());
		assertEquals(before, balance(), 0.001);
		assertEquals("0", order("1002").getString("bill_tgstage"));
	}
}

/*
 * Runs the sign-in and payment helpers against the SDK classes on the test classpath. WXLogin must
 * only store its id, secret and a non-empty state in shared preferences. QQLogin must neither call
 * its callback nor start an activity when given an empty result. ALiPay must report the status
 * found in PayTask's answer. PayTask's paid flag is static and shared by all tests, so unpay
 * resets it after each one.
 */
package com.ralbevia.thirdlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.ralbevia.alipay.ALiPay;
import com.ralbevia.main.SharePreferences;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The WeChat, QQ and Alipay helpers, run against the services' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyHelpersTest {

	/**
	 * Built once per test instance, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@After
	public void unpay() {
		PayTask.setPaidForTest(false);
	}

	@Test
	public void signInHelpersSendNothingAndFinishNothing() {
		WXLogin wx = new WXLogin(activity, "wxid", "wxsecret");
		wx.toLogin();
		SharedPreferences sp = new SharePreferences(activity).getSp();
		assertEquals("wxid", sp.getString("WXAPP_ID", ""));
		assertEquals("wxsecret", sp.getString("WXAPP_SECRET", ""));
		// Only the state's non-emptiness is checked, not its value.
		assertFalse(sp.getString("WX_STATE", "").isEmpty());

		final boolean[] finished = { false };
		QQLogin qq = new QQLogin(activity, "qqid");
		qq.toLogin(new QQLogin.QQLoginCallback() {
			@Override
			public void Finish(String openid, String nickname, String gender, String figureurl) {
				finished[0] = true;
			}
		});
		// A null data intent with RESULT_OK must not reach the finish callback.
		qq.onActivityResultData(0, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(finished[0]);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aliPayAnswersUnpaidUnlessTheTestPays() throws Exception {
		// A fresh 1024-bit RSA private key, Base64-encoded from its PKCS#8 form, is passed as
		// ALiPay's key argument.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		String key = Base64.getEncoder().encodeToString(gen.generateKeyPair().getPrivate().getEncoded());
		ALiPay pay = new ALiPay(activity, "partner", "seller", key, "");

		// 6001 is PayTask's default cancelled answer; 9000 follows setPaidForTest(true).
		assertEquals("6001", pay(pay));
		PayTask.setPaidForTest(true);
		assertEquals("9000", pay(pay));
	}

	private String pay(ALiPay pay) throws InterruptedException {
		final String[] result = { null };
		pay.toPay("subject", "body", "0.01", "order1", "http://127.0.0.1/notify", new ALiPay.PayCallback() {
			@Override
			public void PayFinish(String status) {
				result[0] = status;
			}
		});
		// Polls up to 500 times at 10 ms, about five seconds; returns null if the callback never
		// ran.
		for (int i = 0; i < 500 && result[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result[0];
	}
}

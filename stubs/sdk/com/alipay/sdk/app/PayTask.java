// Stand-in for the Alipay SDK's PayTask (billing service not here).
package com.alipay.sdk.app;

import android.app.Activity;

/** Answers every payment as cancelled (6001); a test may switch it to paid (9000). */
public class PayTask {
	private static volatile boolean paid;

	public PayTask(Activity activity) {
	}

	/** Test hook only: makes later payments succeed. */
	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	/**
	 * Returns at once; real Alipay blocks for its payment screen.
	 */
	public String pay(String payInfo) {
		if (paid) {
			return "resultStatus={9000};memo={};result={}";
		}
		return "resultStatus={6001};memo={user cancelled};result={}";
	}
}

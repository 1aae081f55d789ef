/*
 * Builds a quoted key=value order string for Alipay's mobile payment SDK and signs it with the
 * merchant RSA private key through SignUtils. It then runs the SDK's PayTask on a new background
 * thread. The result returns through a Handler to the thread that called toPay, and only its
 * status string reaches the caller's PayCallback. The constructor stores the partner, seller and
 * key values that getOrderInfo and sign read later.
 */
package com.ralbevia.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ALiPay {
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	Activity activity;

	private String PARTNER;
	private String SELLER;
	private String RSA_PRIVATE;
	private String RSA_PUBLIC;

	public static interface PayCallback {
		void PayFinish(String result);
	}

	public ALiPay(Activity activity, String PARTNER, String SELLER, String RSA_PRIVATE, String RSA_PUBLIC) {
		this.activity = activity;
		this.PARTNER = PARTNER;
		this.SELLER = SELLER;
		this.RSA_PRIVATE = RSA_PRIVATE;
		this.RSA_PUBLIC = RSA_PUBLIC;
	}

	public void toPay(String subject, String body, String price, String outTradeNo, String notify_url,
			final PayCallback mPayCallback) {
		// The no-argument Handler binds to the Looper of the thread calling toPay, so that thread
		// needs a Looper (such as the main thread), and PayFinish runs there.
		final Handler iHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SDK_PAY_FLAG: {
					PayResult payResult = new PayResult((String) msg.obj);
					String resultStatus = payResult.getResultStatus();
					mPayCallback.PayFinish(resultStatus);
					break;
				}
				default:
					break;
				}
			};
		};
		String orderInfo = getOrderInfo(subject, body, price,
				outTradeNo, notify_url);
		// 对订单做RSA 签名
		String sign = sign(orderInfo);
		// If UTF-8 encoding fails, the stack trace is printed and the unencoded signature is used
		// as it is.
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ getSignType();
		// PayTask.pay blocks until the payment flow finishes, so it runs off the calling thread.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask mPayTask = new PayTask(activity);
				// 调用支付接口，获取支付结果
				String result = mPayTask.pay(payInfo);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				iHandler.sendMessage(msg);
			}
		};
		// 在子线程中调用支付接口
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	public String getOrderInfo(String subject, String body, String price,
			String outTradeNo, String notify_url) {
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + outTradeNo + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + notify_url + "\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间，这里为30分钟
		orderInfo += "&it_b_pay=\"30m\"";

		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		orderInfo += "&return_url=\"m.alipay.com\"";

		// Each value is wrapped in double quotes without escaping, so a quote or ampersand inside
		// subject or body passes into the string unchanged.
		return orderInfo;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public String sign(String content) {
		return SignUtils.sign(content, RSA_PRIVATE);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	public String getSignType() {
		return "sign_type=\"RSA\"";
	}
}

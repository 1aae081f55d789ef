package com.ralbevia.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answer of Alipay's PayTask.pay, "resultStatus={9000};memo={...};result={...}", read for its
 * status code ("9000" paid, "8000" pending, "6001" cancelled...).
 */
public class PayResult {
	private static final Pattern STATUS = Pattern.compile("resultStatus=\\{([^}]*)\\}");
	private String resultStatus;

	public PayResult(String rawResult) {
		if (rawResult != null) {
			Matcher m = STATUS.matcher(rawResult);
			if (m.find()) {
				resultStatus = m.group(1);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}

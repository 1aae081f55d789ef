package com.calvobex.net;

import java.util.List;

import org.apache.http.NameValuePair;

import com.calvobex.function.comFunction;
import com.ralbevia.net.HttpUtil;

/**
 * Posts form fields to an action of the app server; returns the reply text, or "601" on failure.
 */
public class httpUtil {

	public static String queryStringForPost(String action, List<NameValuePair> params) {
		// The action is appended to API_URL exactly as given, with no separator added.
		return HttpUtil.queryStringForPost(comFunction.API_URL + action, params);
	}
}

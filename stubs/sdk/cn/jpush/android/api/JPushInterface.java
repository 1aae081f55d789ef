// Stand-in for the JPush SDK's JPushInterface (push service not here).
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

/** Accepts every alias/tags request at once: the callback gets code 0 on the caller's thread. */
public class JPushInterface {

	/** The push service's start: nothing to connect to here. */
	public static void init(Context context) {
	}

	/**
	 * The real SDK calls back later, after its server replies.
	 */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		if (callback != null) {
			callback.gotResult(0, alias, tags);
		}
	}
}

// Stand-in for the JPush SDK's TagAliasCallback (push service not here).
package cn.jpush.android.api;

import java.util.Set;

/** Receives the result of {@link JPushInterface#setAliasAndTags}. */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}

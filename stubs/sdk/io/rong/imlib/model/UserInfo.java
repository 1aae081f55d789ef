// Stands in for RongCloud IMLib's UserInfo (the IM service is not here).
package io.rong.imlib.model;

import android.net.Uri;

/** A user as the IM kit shows it: its name (no portrait drawn). */
public class UserInfo {
	private final String name;

	/**
	 * Both userId and portraitUri are dropped here; IMLib's UserInfo keeps them.
	 */
	public UserInfo(String userId, String name, Uri portraitUri) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

// Stands in for RongCloud IMLib's UserInfo (the IM service is not here).
package io.rong.imlib.model;

import android.net.Uri;

/** A user as the IM kit shows it: id, name and portrait. */
public class UserInfo {
	private final String userId;
	private final String name;
	private final Uri portraitUri;

	public UserInfo(String userId, String name, Uri portraitUri) {
		this.userId = userId;
		this.name = name;
		this.portraitUri = portraitUri;
	}

	public String getName() {
		return name;
	}
}

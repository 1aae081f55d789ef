// Stands in for RongCloud IMLib's Group (the IM service is not here).
package io.rong.imlib.model;

import android.net.Uri;

/** A group as the IM kit shows it: id and name (no portrait drawn). */
public class Group {
	private final String id;
	private final String name;

	/**
	 * The portrait is dropped here; IMLib's Group keeps it for getPortraitUri.
	 */
	public Group(String id, String name, Uri portraitUri) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

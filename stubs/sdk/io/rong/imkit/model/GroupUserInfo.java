// Stands in for RongCloud IMKit's GroupUserInfo (the IM service is not here).
package io.rong.imkit.model;

/** A member's nickname inside one group; the stand-in conversation shows none, so nothing is kept. */
public class GroupUserInfo {

	public GroupUserInfo(String groupId, String userId, String nickname) {
	}
}

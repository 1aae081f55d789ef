// Stands in for RongCloud IMKit's GroupUserInfo (the IM service is not here).
package io.rong.imkit.model;

/** A member's nickname inside one group. */
public class GroupUserInfo {
	private final String groupId;
	private final String userId;
	private final String nickname;

	public GroupUserInfo(String groupId, String userId, String nickname) {
		this.groupId = groupId;
		this.userId = userId;
		this.nickname = nickname;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getUserId() {
		return userId;
	}
}

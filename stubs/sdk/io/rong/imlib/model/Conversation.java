// Stands in for RongCloud IMLib's Conversation (the IM service is not here).
package io.rong.imlib.model;

/** One conversation's settings as the IM client keeps them. */
public class Conversation {
	private final boolean top;

	public Conversation(boolean top) {
		this.top = top;
	}

	public boolean isTop() {
		return top;
	}

	/** Kind of conversation; its name is the path segment of the kit's conversation Uri. */
	public enum ConversationType {
		/**
		 * The real enum has more kinds.
		 */
		PRIVATE("private"), GROUP("group");

		private final String name;

		ConversationType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public enum ConversationNotificationStatus {
		DO_NOT_DISTURB, NOTIFY
	}
}

// Stands in for RongCloud IMLib's RongIMClient (the IM service is not here).
package io.rong.imlib;

import io.rong.imlib.location.RealTimeLocationConstant;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationNotificationStatus;
import io.rong.imlib.model.Conversation.ConversationType;

import java.util.HashSet;
import java.util.Set;

/**
 * The IM client. Conversation settings (top, do not disturb) live in memory; every call answers
 * its callback at once on the caller's thread. No messages are kept.
 */
public class RongIMClient {
	private static final RongIMClient instance = new RongIMClient();
	/**
	 * Kept in memory only, so lost when the process ends, unlike the real client's stored
	 * settings.
	 */
	private final Set<String> tops = new HashSet<String>();
	private final Set<String> quiet = new HashSet<String>();

	public static RongIMClient getInstance() {
		return instance;
	}

	private static String key(ConversationType type, String targetId) {
		return type.getName() + "/" + targetId;
	}

	public void getConversation(ConversationType type, String targetId, ResultCallback<Conversation> callback) {
		callback.onSuccess(new Conversation(tops.contains(key(type, targetId))));
	}

	/** Answers true when the setting is stored, like the SDK (not the new top state). */
	public void setConversationToTop(ConversationType type, String targetId, boolean isTop, ResultCallback<Boolean> callback) {
		if (isTop) {
			tops.add(key(type, targetId));
		} else {
			tops.remove(key(type, targetId));
		}
		callback.onSuccess(true);
	}

	public void getConversationNotificationStatus(ConversationType type, String targetId,
			ResultCallback<ConversationNotificationStatus> callback) {
		callback.onSuccess(quiet.contains(key(type, targetId))
				? ConversationNotificationStatus.DO_NOT_DISTURB : ConversationNotificationStatus.NOTIFY);
	}

	public void setConversationNotificationStatus(ConversationType type, String targetId,
			ConversationNotificationStatus status, ResultCallback<ConversationNotificationStatus> callback) {
		if (status == ConversationNotificationStatus.DO_NOT_DISTURB) {
			quiet.add(key(type, targetId));
		} else {
			quiet.remove(key(type, targetId));
		}
		callback.onSuccess(status);
	}

	/** Removes the conversation from the list, which also drops its top setting. */
	public void removeConversation(ConversationType type, String targetId, ResultCallback<Boolean> callback) {
		tops.remove(key(type, targetId));
		callback.onSuccess(true);
	}

	public void clearMessages(ConversationType type, String targetId) {
	}

	public static abstract class ResultCallback<T> {
		public abstract void onSuccess(T t);

		public abstract void onError(ErrorCode errorCode);
	}

	/** Result of RongIM.connect: onSuccess gets the user id the token belongs to. */
	public static abstract class ConnectCallback extends ResultCallback<String> {
		public abstract void onTokenIncorrect();
	}

	/**
	 * The real enum has many codes; this stub only ever reports this one.
	 */
	public enum ErrorCode {
		RC_NET_UNAVAILABLE
	}

	public interface RealTimeLocationListener {
		void onStatusChange(RealTimeLocationConstant.RealTimeLocationStatus status);

		void onReceiveLocation(double latitude, double longitude, String userId);

		void onParticipantsJoin(String userId);

		void onParticipantsQuit(String userId);

		void onError(RealTimeLocationConstant.RealTimeLocationErrorCode errorCode);
	}
}

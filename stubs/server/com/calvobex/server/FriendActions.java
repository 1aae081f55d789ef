package com.calvobex.server;

/** The app server stand-in's friend, member search and member profile actions. */
class FriendActions {

	static void register(StandInServer s) {
	}
}

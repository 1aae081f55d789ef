package com.calvobex.server;

/** The app server stand-in's discovery feed, post, reply and upvote actions. */
class FoundActions {

	static void register(StandInServer s) {
	}
}

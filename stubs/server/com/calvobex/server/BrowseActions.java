package com.calvobex.server;

/** The app server stand-in's adverts, cities and invite-share actions. */
class BrowseActions {

	static void register(StandInServer s) {
	}
}

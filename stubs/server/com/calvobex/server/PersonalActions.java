package com.calvobex.server;

/** The app server stand-in's profile, collection and message actions. */
class PersonalActions {

	static void register(StandInServer s) {
	}
}

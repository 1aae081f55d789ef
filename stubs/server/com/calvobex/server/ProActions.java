package com.calvobex.server;

/** The app server stand-in's designer, manager, steward and brand list actions. */
class ProActions {

	static void register(StandInServer s) {
	}
}

package com.calvobex.server;

/** The app server stand-in's decoration case and knowledge article actions. */
class CaseActions {

	static void register(StandInServer s) {
	}
}

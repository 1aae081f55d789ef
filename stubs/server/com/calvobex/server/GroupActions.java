package com.calvobex.server;

/** The app server stand-in's group and group chat actions. */
class GroupActions {

	static void register(StandInServer s) {
	}
}

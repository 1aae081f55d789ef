package com.calvobex.server;

/** The app server stand-in's work check, rating view and refund list actions. */
class CheckActions {

	static void register(StandInServer s) {
	}
}

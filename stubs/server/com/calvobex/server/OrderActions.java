package com.calvobex.server;

/** The app server stand-in's order contract, work log, rating and refund actions. */
class OrderActions {

	static void register(StandInServer s) {
	}
}

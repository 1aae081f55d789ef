package com.calvobex.server;

/** The app server stand-in's order list, order detail, escrow set-up and instalment actions. */
class OrderFlowActions {

	static void register(StandInServer s) {
	}
}

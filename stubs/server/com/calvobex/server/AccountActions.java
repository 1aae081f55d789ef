package com.calvobex.server;

/** The app server stand-in's sign-up, log-in and account screens' actions. */
class AccountActions {

	static void register(StandInServer s) {
	}
}

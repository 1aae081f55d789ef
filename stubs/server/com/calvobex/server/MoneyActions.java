package com.calvobex.server;

/** The app server stand-in's balance, top-up and escrow payment actions. */
class MoneyActions {

	static void register(StandInServer s) {
	}
}

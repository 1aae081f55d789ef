package com.calvobex.server;

/** The app server stand-in's home page, articles, demands and messages actions. */
class HomeActions {

	static void register(StandInServer s) {
	}
}

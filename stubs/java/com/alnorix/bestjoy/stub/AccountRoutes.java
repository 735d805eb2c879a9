package com.alnorix.bestjoy.stub;

/**
 * Part of the stand-in server (see StubServer).
 */
class AccountRoutes {

	static void register(StubServer server) {
	}
}

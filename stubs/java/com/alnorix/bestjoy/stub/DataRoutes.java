package com.alnorix.bestjoy.stub;

/**
 * Part of the stand-in server (see StubServer).
 */
class DataRoutes {

	static void register(StubServer server) {
	}
}

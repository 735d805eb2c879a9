package com.alnorix.bestjoy.stub;

import org.robolectric.Robolectric;

import android.provider.ContactsContract;

/**
 * Puts the stand-ins in place for a test or the start command: the server, emptied, and the
 * phone's contacts.
 */
public class StandIns {

	public static StubServer install() {
		StubServer server = StubServer.start();
		server.reset();
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		return server;
	}
}

package com.alnorix.bestjoy.stub;

import org.robolectric.Robolectric;

import android.provider.ContactsContract;

/**
 * Puts the stand-ins in place for a test or the start command: the server, emptied, the
 * phone's contacts and its SMS service.
 */
public class StandIns {

	public static StubServer install() {
		StubServer server = StubServer.start();
		server.reset();
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		SmsServiceStandIn.install();
		return server;
	}
}

/*
 * Singleton monitor for incoming calls. Ringing starts a card lookup for the caller, and answering
 * closes the floating card. The idle handling in CallCallbackImp then offers the download. It acts
 * only while its Settings key is true, and that key defaults to false.
 */
package com.alnorix.bestjoy.bjnote.privacy;

import android.content.SharedPreferences;

import com.alnorix.bestjoy.bjnote.PreferencesActivity;

/**
 * The incoming call monitor: while a call rings it shows the caller's card from the card service
 * over the screen, and when the call ends it offers to download the card. Settings switches it
 * (PreferencesActivity.KEY_PRIVACY_INCOMING_CALL).
 */
public class IncomingCallCallbackImp extends CallCallbackImp {

	private static IncomingCallCallbackImp mInstance;

	private IncomingCallCallbackImp() {
		TAG = "IncomingCallCallbackImp";
	}

	public static synchronized IncomingCallCallbackImp getInstance() {
		if (mInstance == null) {
			mInstance = new IncomingCallCallbackImp();
		}
		return mInstance;
	}

	@Override
	public void onPhoneRing(boolean fromFakeBase, String incomingNumber) {
		super.onPhoneRing(fromFakeBase, incomingNumber);
		if (isEnabled) {
			// The lookup runs asynchronously, so the ring handling returns at once; the card
			// arrives later through onQueryPostExecute.
			doAsyncQuery(incomingNumber);
		}
	}

	@Override
	public void onPhoneOffhook(boolean fromFakeBase, String incomingNumber) {
		super.onPhoneOffhook(fromFakeBase, incomingNumber);
		if (isEnabled) {
			// Once the call is answered, the floating card goes away, and the download offer waits
			// for the idle state.
			hideCallFlowDialog();
		}
	}

	@Override
	protected boolean isEnabled(SharedPreferences prefers) {
		return prefers.getBoolean(PreferencesActivity.KEY_PRIVACY_INCOMING_CALL, false);
	}
}

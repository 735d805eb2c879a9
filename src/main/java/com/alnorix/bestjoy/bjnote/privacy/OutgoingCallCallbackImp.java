/*
 * Singleton monitor for outgoing calls. Dialling starts a card lookup for the dialled number, and
 * the idle handling in CallCallbackImp closes the floating card and offers the download. It acts
 * only while its Settings key is true, and that key defaults to false.
 */
package com.alnorix.bestjoy.bjnote.privacy;

import android.content.SharedPreferences;

import com.alnorix.bestjoy.bjnote.PreferencesActivity;

/**
 * The outgoing call monitor: while a number is dialled it shows that number's card from the card
 * service over the screen, and when the call ends it offers to download the card. Settings
 * switches it (PreferencesActivity.KEY_PRIVACY_OUTGOING_CALL).
 */
public class OutgoingCallCallbackImp extends CallCallbackImp {

	private static OutgoingCallCallbackImp mInstance;

	private OutgoingCallCallbackImp() {
		TAG = "OutgoingCallCallbackImp";
	}

	public static synchronized OutgoingCallCallbackImp getInstance() {
		if (mInstance == null) {
			mInstance = new OutgoingCallCallbackImp();
		}
		return mInstance;
	}

	@Override
	public void onPhoneOutgoing(String outgoingNumber) {
		super.onPhoneOutgoing(outgoingNumber);
		if (isEnabled) {
			// The number comes from MonitorSandbox.onOutgoingCall, which has already stored it for
			// the later states of the call.
			doAsyncQuery(outgoingNumber);
		}
	}

	@Override
	protected boolean isEnabled(SharedPreferences prefers) {
		return prefers.getBoolean(PreferencesActivity.KEY_PRIVACY_OUTGOING_CALL, false);
	}
}

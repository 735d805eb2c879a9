/*
 * Routes the phone's broadcasts to the monitors. MonitorReceiver turns each broadcast into
 * onCallState, onOutgoingCall or onSmsReceived on the single MonitorSandbox, which calls the
 * matching method on every monitor in mCallbacks. The three monitors register when the sandbox is
 * first built, and toggleListen registers one again after its Settings key changes. mCallNumber
 * carries the call's number across its states, because later broadcasts may come without it.
 * queryCloudContact is the background lookup that all the monitors share.
 */
package com.alnorix.bestjoy.bjnote.privacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the monitors that are switched on and hands them the phone's events: the states of a call,
 * outgoing calls and received messages. Android delivers these to {@link MonitorReceiver}, which
 * the manifest declares.
 */
public class MonitorSandbox {
	private static final String TAG = "MonitorSandbox";

	/**
	 * The card of a phone number on the card service, as ContactInfo.parse reads it:
	 * &lt;contact&gt;&lt;info name=""/&gt;&lt;info title=""/&gt;&lt;info mm=""/&gt;&lt;/contact&gt;
	 */
	private static final String CONTACT_QUERY_URL = "http://www.cardservice.example/cell/getContactByCell.aspx?cell=";

	private static MonitorSandbox mInstance;

	/**
	 * The monitors now listening. It changes only through register, unregister and toggle, and
	 * listeners() copies it before each dispatch.
	 */
	private final List<IMonitorCallback> mCallbacks = new ArrayList<IMonitorCallback>();
	/** The number of the call in progress; the idle state carries none. */
	private String mCallNumber;

	private MonitorSandbox() {
		// The monitors that Settings has switched on listen from the start.
		IncomingCallCallbackImp.getInstance().register(mCallbacks);
		OutgoingCallCallbackImp.getInstance().register(mCallbacks);
		IncomingSmsCallbackImp.getInstance().register(mCallbacks);
	}

	public static synchronized MonitorSandbox getInstance() {
		if (mInstance == null) {
			mInstance = new MonitorSandbox();
		}
		return mInstance;
	}

	/**
	 * Switches the monitor on or off, as its Settings key now says.
	 */
	public void toggleListen(IMonitorCallback callback) {
		// toggle adds without looking, so a monitor that already listens is taken out first.
		callback.unregister(mCallbacks);
		callback.toggle(mCallbacks);
	}

	private IMonitorCallback[] listeners() {
		// Dispatch loops over a copy, so a monitor that is toggled during a dispatch can't break
		// the loop with a ConcurrentModificationException.
		return mCallbacks.toArray(new IMonitorCallback[mCallbacks.size()]);
	}

	private void onCallState(String state, String number) {
		DebugLogger.logD(TAG, "onCallState " + state + " " + number);
		// Ringing is when the incoming number is known, so it is kept for the later states of that
		// call.
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			mCallNumber = number;
			for (IMonitorCallback callback : listeners()) {
				callback.onPhoneRing(false, number);
			}
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			// An off-hook broadcast may carry no number; the number from the ring or the outgoing
			// call is kept then. For example, ringing with 123 and then off-hook with null gives
			// the monitors 123.
			if (number != null) {
				mCallNumber = number;
			}
			for (IMonitorCallback callback : listeners()) {
				callback.onPhoneOffhook(false, mCallNumber);
			}
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			// The number is taken and cleared before dispatch, so the next call doesn't inherit
			// it, and the monitors still receive it as previousIncomingNumber.
			String previous = mCallNumber;
			mCallNumber = null;
			for (IMonitorCallback callback : listeners()) {
				callback.onPhoneIdle(false, previous);
			}
		}
	}

	private void onOutgoingCall(String number) {
		DebugLogger.logD(TAG, "onOutgoingCall " + number);
		// The dialled number is stored so that the off-hook and idle states of this call can pass
		// it on.
		mCallNumber = number;
		for (IMonitorCallback callback : listeners()) {
			callback.onPhoneOutgoing(number);
		}
	}

	private void onSmsReceived(SmsMessage[] messages) {
		// Empty batches stop here, so monitors only need to guard messages[0].
		if (messages == null || messages.length == 0) {
			return;
		}
		for (IMonitorCallback callback : listeners()) {
			callback.onSmsReceive(messages);
		}
	}

	/**
	 * The card that the card service holds for a phone number, or null when it holds none, when
	 * the number is already in the phone's contacts or when the service can't be reached. Runs in
	 * the background.
	 */
	static ContactInfo queryCloudContact(String number) {
		// The number is brought to one form first, so the contacts check, the query and the
		// returned ContactInfo all use the same string.
		number = Contents.MingDang.buildValidPhoneNumber(number);
		// Numbers already saved on the phone are never sent to the service.
		if (TextUtils.isEmpty(number) || ContactInfo.isContactExistedInDb(number)) {
			return null;
		}
		try {
			// This is network I/O, which Android refuses on the main thread, so this method must
			// run in the background.
			InputStream is = NetworkUtils.openContectionLocked(CONTACT_QUERY_URL + Contents.MingDang.encode(number));
			ContactInfo info = ContactInfo.parse(is);
			// A card without MM counts as no card, and the monitors get null.
			if (info == null || TextUtils.isEmpty(info.getMM())) {
				return null;
			}
			// parse reads no number; the number is what tells queued contacts apart.
			return new ContactInfo(info.getName(), info.getMM(), number, info.getOrgTitle());
		} catch (IOException e) {
			// An IOException prints its trace and ends in null, just as when there is no card.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Receives the phone's call states, outgoing calls and received messages.
	 */
	public static class MonitorReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The extras are passed through unchanged. EXTRA_INCOMING_NUMBER may be null, and
			// onCallState keeps the earlier number for off-hook and clears it for idle.
			if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
				getInstance().onCallState(intent.getStringExtra(TelephonyManager.EXTRA_STATE),
						intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
			} else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
				getInstance().onOutgoingCall(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
			} else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
				getInstance().onSmsReceived(Telephony.Sms.Intents.getMessagesFromIntent(intent));
			}
		}
	}
}

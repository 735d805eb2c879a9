/*
 * Singleton monitor for received messages. MonitorSandbox hands it each batch through
 * onSmsReceive, and the sender of the first message is looked up on the card service. A card that
 * is found is offered for download at once, because there is no call to float it over. It acts
 * only while its Settings key is true, and that key defaults to false.
 */
package com.alnorix.bestjoy.bjnote.privacy;

import android.content.SharedPreferences;
import android.telephony.SmsMessage;

import com.alnorix.bestjoy.bjnote.PreferencesActivity;
import com.alnorix.bestjoy.bjnote.R;

/**
 * The message monitor: when a message arrives it looks up the sender's card on the card service
 * and offers to download it. Settings switches it (PreferencesActivity.KEY_PRIVACY_SMS).
 */
public class IncomingSmsCallbackImp extends MonitorCallbackImp {

	private static IncomingSmsCallbackImp mInstance;

	private IncomingSmsCallbackImp() {
		TAG = "IncomingSmsCallbackImp";
	}

	public static synchronized IncomingSmsCallbackImp getInstance() {
		if (mInstance == null) {
			mInstance = new IncomingSmsCallbackImp();
		}
		return mInstance;
	}

	@Override
	public void onSmsReceive(SmsMessage[] messages) {
		super.onSmsReceive(messages);
		// Only messages[0] is read, because the parts of one long message share a sender, so one
		// lookup covers the batch. A null array, an empty array or a null first element starts no
		// lookup.
		if (isEnabled && messages != null && messages.length > 0 && messages[0] != null) {
			doAsyncQuery(messages[0].getOriginatingAddress());
		}
	}

	@Override
	protected int[] getDownloadDialogStringRes() {
		// The positions match CallCallbackImp's list; only the single-card tip is specific to
		// messages, and the other three strings are shared.
		return new int[] {
				R.string.msg_privacy_sms_download_tip,
				R.string.msg_privacy_multiunknowncall_download_tip,
				R.string.msg_privacy_unknowncall_download_confirm,
				R.string.msg_privacy_unknowncall_download_cancel,
		};
	}

	@Override
	protected void onQueryPreExecute() {
	}

	@Override
	protected void onQueryPostExecute(ContactInfo result) {
		// Unlike the call monitors, this one has no floating card: every result goes straight to
		// the download offer.
		displayDownloadDialog();
	}

	@Override
	protected ContactInfo doQueryInBackground(String... args) {
		return MonitorSandbox.queryCloudContact(args[0]);
	}

	@Override
	protected boolean isEnabled(SharedPreferences prefers) {
		return prefers.getBoolean(PreferencesActivity.KEY_PRIVACY_SMS, false);
	}

	@Override
	protected boolean isRecordDownload() {
		return true;
	}
}

package com.alnorix.bestjoy.bjnote.privacy;

import android.content.SharedPreferences;

import com.alnorix.bestjoy.bjnote.PreferencesActivity;
import com.alnorix.bestjoy.bjnote.R;

/**
 * The incoming call monitor: while a call rings it shows the caller's card from the card service
 * over the screen, and when the call ends it offers to download the card. Settings switches it
 * (PreferencesActivity.KEY_PRIVACY_INCOMING_CALL).
 */
public class IncomingCallCallbackImp extends MonitorCallbackImp {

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
			doAsyncQuery(incomingNumber);
		}
	}

	@Override
	public void onPhoneOffhook(boolean fromFakeBase, String incomingNumber) {
		super.onPhoneOffhook(fromFakeBase, incomingNumber);
		if (isEnabled) {
			hideCallFlowDialog();
		}
	}

	@Override
	public void onPhoneIdle(boolean fromFakeBase, String previousIncomingNumber) {
		super.onPhoneIdle(fromFakeBase, previousIncomingNumber);
		if (isEnabled) {
			hideCallFlowDialog();
			displayDownloadDialog();
		}
	}

	@Override
	protected int[] getDownloadDialogStringRes() {
		return new int[] {
				R.string.msg_privacy_unknowncall_download_tip,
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
		// While the phone rings the card shows over the screen; a card found after the call
		// is offered at once.
		if (mNeedDisplayFlowDialog) {
			displayCallFlowDialog(result);
		} else {
			displayDownloadDialog();
		}
	}

	@Override
	protected ContactInfo doQueryInBackground(String... args) {
		return MonitorSandbox.queryCloudContact(args[0]);
	}

	@Override
	protected boolean isEnabled(SharedPreferences prefers) {
		return prefers.getBoolean(PreferencesActivity.KEY_PRIVACY_INCOMING_CALL, false);
	}

	@Override
	protected boolean isRecordDownload() {
		return true;
	}
}

package com.alnorix.bestjoy.bjnote.privacy;

import android.content.SharedPreferences;

import com.alnorix.bestjoy.bjnote.PreferencesActivity;
import com.alnorix.bestjoy.bjnote.R;

/**
 * The outgoing call monitor: while a number is dialled it shows that number's card from the card
 * service over the screen, and when the call ends it offers to download the card. Settings
 * switches it (PreferencesActivity.KEY_PRIVACY_OUTGOING_CALL).
 */
public class OutgoingCallCallbackImp extends MonitorCallbackImp {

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
			doAsyncQuery(outgoingNumber);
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
		// While dialling the card shows over the screen; a card found after the call is offered
		// at once.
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
		return prefers.getBoolean(PreferencesActivity.KEY_PRIVACY_OUTGOING_CALL, false);
	}

	@Override
	protected boolean isRecordDownload() {
		return true;
	}
}

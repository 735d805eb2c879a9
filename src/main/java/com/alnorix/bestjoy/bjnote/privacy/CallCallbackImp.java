/*
 * Shared behaviour of the incoming and outgoing call monitors. Each looks up a card through
 * doQueryInBackground, and the result reaches onQueryPostExecute. There the card is either floated
 * over the screen while the call lasts or offered for download. When the phone goes idle, the
 * floating card is closed and the download offer is shown.
 */
package com.alnorix.bestjoy.bjnote.privacy;

import com.alnorix.bestjoy.bjnote.R;

/**
 * A call monitor: during the call it shows the other number's card from the card service over
 * the screen, and when the call ends it offers to download the card.
 */
abstract class CallCallbackImp extends MonitorCallbackImp {

	@Override
	public void onPhoneIdle(boolean fromFakeBase, String previousIncomingNumber) {
		super.onPhoneIdle(fromFakeBase, previousIncomingNumber);
		// isEnabled here is the base class's field, not the isEnabled(SharedPreferences) check, so
		// a monitor that is switched off does nothing beyond the base handling.
		if (isEnabled) {
			// The floating card is closed before the download dialog opens, because the call is
			// over.
			hideCallFlowDialog();
			displayDownloadDialog();
		}
	}

	@Override
	protected int[] getDownloadDialogStringRes() {
		// The entries go by position: the tip for one card, the tip for several, then confirm and
		// cancel. IncomingSmsCallbackImp keeps the same order and changes only the first entry.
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
		// During the call the card shows over the screen; a card found after the call is
		// offered at once.
		if (mNeedDisplayFlowDialog) {
			displayCallFlowDialog(result);
		} else {
			displayDownloadDialog();
		}
	}

	@Override
	protected ContactInfo doQueryInBackground(String... args) {
		// args[0] is the number given to doAsyncQuery. The result is null when the number is
		// already in the contacts, has no card, or the service can't be reached.
		return MonitorSandbox.queryCloudContact(args[0]);
	}

	@Override
	protected boolean isRecordDownload() {
		return true;
	}
}

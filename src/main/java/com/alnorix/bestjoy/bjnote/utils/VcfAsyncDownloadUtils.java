/*
 * Starts VCF download tasks and turns the messages they post to a handler into saved contacts.
 * Each executeTask overload builds a VcfAsyncDownloadTask, starts it and returns it so callers can
 * later pass it to cancel. The task reports to the Handler it was given, and a
 * VcfAsyncDownloadHandler maps each message code to an overridable hook. On a downloaded or cached
 * file it reads and parses the vCard, then saves and opens the contact unless the hooks stop it.
 * All handlers share the static context from setContext, which must be set before messages needing
 * strings arrive.
 */
package com.alnorix.bestjoy.bjnote.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.VCardResultParser;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.contacts.AddrBookUtils;

public class VcfAsyncDownloadUtils {

	private static final String TAG = "VcfAsyncDownloadUtils";
	/**
	 * Static, so one context serves every handler; messages other than MSG_START and MSG_PROGRESS
	 * call getString on it, and a null context would throw.
	 */
	private static Context mContext;
	/**
	 * Subclasses override the hooks below to change what happens at each stage; handleMessage
	 * fixes the order in which they run.
	 */
	public static abstract class VcfAsyncDownloadHandler extends Handler {


		public void onDownloadStart() {
			notifyMessage(R.string.msg_downloading_text);
		}
		
		public void downloadProgress(int sizeCompleted, int totalSize) {
			
		}
		
		/**
		 * Returning false lets handleMessage save the parsed contact. The default shows the text
		 * and returns false, so a parsed card is saved. The result is ignored when the contact is
		 * null.
		 */
		public boolean onDownloadFinished(AddressBookParsedResult addressBookParsedResult, String stringFrom) {
		    BJfileApp.getInstance().showMessage(stringFrom, Toast.LENGTH_SHORT);
			return false;
		}
		
		/**
		 * Returning false after a save makes handleMessage open the new contact when its Uri is
		 * non-null. The default true saves without opening it.
		 */
		public boolean onSaveFinished(Uri contactUri, String matchBid) {
			return true;
		}
		
		public static Uri saveContactOrView(AddressBookParsedResult addressBookParsedResult) {
			Uri personUri = AddrBookUtils.getInstance().createContactEntry(addressBookParsedResult);
			return personUri;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// download started
			case VcfAsyncDownloadTask.MSG_START:
				onDownloadStart();
				break;
			// download canceled
			case VcfAsyncDownloadTask.MSG_CANCELED:
				onDownloadFinished(null, mContext.getString(R.string.msg_download_card_canceled));
				break;
			// download failed
			case VcfAsyncDownloadTask.MSG_DOWNLOAD_FAILED:
				onDownloadFinished(null, mContext.getString(R.string.msg_download_card_failed));
				break;
			// vcf file downloaded or taken from cache; msg.obj holds its path
			case VcfAsyncDownloadTask.MSG_DOWNLOADED:
			case VcfAsyncDownloadTask.MSG_FROM_CACHE:
				String filePath = (String) msg.obj;
				// A null read deletes the file and reports a read error, so an unreadable file is
				// not reused.
				String result = VcfAsyncDownloadTask.readDownloadedFile(filePath);
				if (result != null) {
					DebugLogger.logContactAsyncDownload(TAG, "begin VCardResultParser.parseResult()");
					Result rawResult = new Result(result, null, null, null);
					VCardResultParser vCardparser = new VCardResultParser();
					AddressBookParsedResult mAddressBookParsedResult = (AddressBookParsedResult) vCardparser.parse(rawResult);
					// A card the parser cannot turn into a contact is deleted as well and reported
					// as a format error.
					if (mAddressBookParsedResult != null) {
						DebugLogger.logContactAsyncDownload(TAG, "get mAddressBookParsedResult != null");
						boolean finished = onDownloadFinished(mAddressBookParsedResult, mContext.getString(R.string.msg_download_card_success));
						// Chain: a finish hook returning false leads to saving, and a save hook
						// returning false then leads to opening the contact.
						if (!finished) {
							Uri personUri = saveContactOrView(mAddressBookParsedResult);
							if (!onSaveFinished(personUri, mAddressBookParsedResult.getMM())) {
								if (personUri != null) {
									AddrBookUtils.getInstance().viewContact(personUri);
								}
							}
						}
					} else {
						DebugLogger.logContactAsyncDownload(TAG, "VCardResultParser.parseResult() failed " + filePath);
						VcfAsyncDownloadTask.deleteDownloadedFile(filePath);
						onDownloadFinished(null, mContext.getString(R.string.msg_bc_vcf_format_error));
					}
				} else {
					VcfAsyncDownloadTask.deleteDownloadedFile(filePath);
					onDownloadFinished(null, mContext.getString(R.string.msg_bc_vcf_read_error));
				}
				break;
			// download progress: arg1 completed size, arg2 total size
			case VcfAsyncDownloadTask.MSG_PROGRESS:
				downloadProgress(msg.arg1, msg.arg2);
				break;
			}
		}

		protected void notifyMessage(int id) {
		    BJfileApp.getInstance().showMessage(id, Toast.LENGTH_SHORT);
		}
	}


	/**
	 * Created eagerly when the class loads, so getInstance always returns this one object.
	 */
	private final static VcfAsyncDownloadUtils INSTANCE = new VcfAsyncDownloadUtils();

	private VcfAsyncDownloadUtils() {
	}

	public static VcfAsyncDownloadUtils getInstance() {
		return INSTANCE;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}

	public VcfAsyncDownloadTask executeTask(String url, boolean downPhoto, Handler handler) {

		// With no type given, the task runs as TaskType.PREVIEW.
		VcfAsyncDownloadTask task = new VcfAsyncDownloadTask(url, downPhoto, handler, PhotoManagerUtils.TaskType.PREVIEW);
		task.execute();
		return task;
	}

	public VcfAsyncDownloadTask executeTask(String url, boolean downPhoto, Handler handler, PhotoManagerUtils.TaskType taskType) {

		VcfAsyncDownloadTask task = new VcfAsyncDownloadTask(url, downPhoto, handler, taskType);
		task.execute();
		return task;
	}

	public VcfAsyncDownloadTask executeTask(String url, boolean downPhoto, Handler handler, PhotoManagerUtils.TaskType taskType, boolean forceDownload) {

		VcfAsyncDownloadTask task = new VcfAsyncDownloadTask(url, downPhoto, handler, taskType);
		// Set before execute, so the background work sees the flag from its start.
		task.setForceDownload(forceDownload);
		task.execute();
		return task;
	}

	public static void cancel(VcfAsyncDownloadTask task, boolean mayInterruptIfRunning) {
		// A null task, or one already FINISHED, is left alone; only pending or running tasks are
		// cancelled.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancelTask(mayInterruptIfRunning);
		}
	}
}

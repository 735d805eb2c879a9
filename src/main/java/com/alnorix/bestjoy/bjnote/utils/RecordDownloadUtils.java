/*
 * Starts card downloads through VcfAsyncDownloadUtils with the PREVIEW task type.
 * downloadAndExchange wraps the caller's handler in one that forwards every callback, using the
 * base handler's behaviour when there is no caller handler. After a card parses, it also fires a
 * background request that records the exchange for the current account; the result of that request
 * is only logged.
 */
package com.alnorix.bestjoy.bjnote.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.google.zxing.client.result.AddressBookParsedResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads a card by its number and saves it to the contacts (VcfAsyncDownloadUtils' default
 * handler), optionally recording on the server that the signed-in account received the card.
 */
public class RecordDownloadUtils {

	private static final String TAG = "RecordDownloadUtils";

	private static final String RECORD_EXCHANGE_URL = "http://www.cardservice.example/cell/recordExchange.aspx?MD=";

	/**
	 * Downloads the card mm; once it is downloaded, the exchange (the signed-in account received
	 * mm) is recorded on the server when exchange is true.
	 * @param handler told of the download as by VcfAsyncDownloadUtils; null saves the card to the
	 * contacts with the default handling
	 */
	public static void downloadAndExchange(Context context, final String mm,
			final VcfAsyncDownloadUtils.VcfAsyncDownloadHandler handler, final boolean exchange) {
		// Each override checks handler first, so a caller's handler replaces the default behaviour
		// rather than adding to it.
		VcfAsyncDownloadUtils.VcfAsyncDownloadHandler recordHandler = new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler() {
			@Override
			public void onDownloadStart() {
				if (handler != null) {
					handler.onDownloadStart();
				} else {
					super.onDownloadStart();
				}
			}

			@Override
			public void downloadProgress(int sizeCompleted, int totalSize) {
				// Progress has no default handling, so with no caller handler it is dropped.
				if (handler != null) {
					handler.downloadProgress(sizeCompleted, totalSize);
				}
			}

			@Override
			public boolean onDownloadFinished(AddressBookParsedResult addressBookParsedResult, String stringFrom) {
				// The exchange is recorded only when the card parsed, an exchange was asked for
				// and an account is signed in. It is sent before the handlers run, whatever they
				// return.
				if (addressBookParsedResult != null && exchange && BjnoteAccountsManager.getInstance().getCurrentAccount() != null) {
					recordExchangeAsync(BjnoteAccountsManager.getInstance().getCurrentAccountMd(), mm);
				}
				if (handler != null) {
					return handler.onDownloadFinished(addressBookParsedResult, stringFrom);
				}
				return super.onDownloadFinished(addressBookParsedResult, stringFrom);
			}

			@Override
			public boolean onSaveFinished(Uri contactUri, String matchBid) {
				if (handler != null) {
					return handler.onSaveFinished(contactUri, matchBid);
				}
				return super.onSaveFinished(contactUri, matchBid);
			}
		};
		VcfAsyncDownloadUtils.getInstance().executeTask(mm, false, recordHandler, PhotoManagerUtils.TaskType.PREVIEW);
	}

	/**
	 * Downloads the card mm and saves it to the contacts.
	 * @param handler gets the download messages; null uses the default handling
	 */
	public static void downloadOnly(Context context, String mm, Handler handler) {
		if (handler == null) {
			// An anonymous subclass with no overrides, so every message gets the base handler's
			// default handling.
			handler = new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler() {};
		}
		VcfAsyncDownloadUtils.getInstance().executeTask(mm, false, handler, PhotoManagerUtils.TaskType.PREVIEW);
	}

	private static void recordExchangeAsync(final String md, final String mm) {
		// Nothing waits for this task, and failures show only in the log.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					InputStream is = NetworkUtils.openContectionLocked(RECORD_EXCHANGE_URL + md + "&&MM=" + mm);
					// A record counts only for a 200 reply whose body, trimmed of white space, is
					// exactly ok. A null stream or an IOException counts as not recorded.
					return is != null && "ok".equals(NetworkUtils.getContentFromInput(is).trim());
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean recorded) {
				DebugLogger.logD(TAG, "recordExchange " + mm + " for " + md + " " + recorded);
			}
		}.execute();
	}
}

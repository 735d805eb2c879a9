/*
 * Fetches one card's vCard on a background thread and reports each step to an optional Handler,
 * whose messages arrive on that Handler's thread. A non-empty card file is reused unless a forced
 * download is set. Otherwise the body streams into a .tmp file beside the card file and is renamed
 * over it only when complete, so readers never see a partial card.
 */
package com.alnorix.bestjoy.bjnote.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads the vCard of a card number (mm) into its cache file and tells the handler, as
 * VcfAsyncDownloadUtils.VcfAsyncDownloadHandler reads them: 1009 started, 1005 progress (arg1
 * completed, arg2 total size), 1001 downloaded or 1007 taken from the cache (obj is the file path),
 * 1000 failed, 1006 canceled.
 */
public class VcfAsyncDownloadTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "VcfAsyncDownloadTask";

	static final int MSG_DOWNLOAD_FAILED = 1000;
	static final int MSG_DOWNLOADED = 1001;
	static final int MSG_PROGRESS = 1005;
	static final int MSG_CANCELED = 1006;
	static final int MSG_FROM_CACHE = 1007;
	static final int MSG_START = 1009;

	private String mMM;
	private Handler mHandler;
	private PhotoManagerUtils.TaskType mTaskType;
	/** true skips the cached file and downloads again */
	private boolean mForceDownload = false;

	public VcfAsyncDownloadTask(String mm, boolean downPhoto, Handler handler, PhotoManagerUtils.TaskType taskType) {
		mMM = mm;
		mHandler = handler;
		mTaskType = taskType;
	}

	public void setForceDownload(boolean forceDownload) {
		mForceDownload = forceDownload;
	}

	/**
	 * Only this path sends MSG_CANCELED, and it sends it at once, while doInBackground may still
	 * be reading. The download loop then stops at its next chunk without sending
	 * MSG_DOWNLOAD_FAILED.
	 */
	public void cancelTask(boolean mayInterruptIfRunning) {
		cancel(mayInterruptIfRunning);
		sendMessage(MSG_CANCELED, 0, 0, null);
	}

	private void sendMessage(int what, int arg1, int arg2, Object obj) {
		// With no handler every message is dropped, but the task still downloads.
		if (mHandler != null) {
			Message.obtain(mHandler, what, arg1, arg2, obj).sendToTarget();
		}
	}

	/** The file the card is kept in: the current account's card file for MYPREVIEW, else the preview cache. */
	private File getCardFile() {
		if (mTaskType == PhotoManagerUtils.TaskType.MYPREVIEW && BjnoteAccountsManager.getInstance().getCurrentAccount() != null) {
			return BJfileApp.getInstance().getAccountCardFile(BjnoteAccountsManager.getInstance().getCurrentAccountMd(), mMM);
		}
		return BJfileApp.getInstance().getCachedPreviewContactFile(mMM);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// MSG_START is always the first message, even for an invalid mm or a cache hit.
		sendMessage(MSG_START, 0, 0, null);
		String url = Contents.MingDang.buildDownloadUri(mMM);
		if (url == null) {
			DebugLogger.logContactAsyncDownload(TAG, "not a valid mm " + mMM);
			sendMessage(MSG_DOWNLOAD_FAILED, 0, 0, null);
			return null;
		}
		File file = getCardFile();
		// A zero-length file counts as missing, so an empty leftover is downloaded again.
		if (!mForceDownload && file.exists() && file.length() > 0) {
			DebugLogger.logContactAsyncDownload(TAG, "use cached file " + file.getAbsolutePath());
			sendMessage(MSG_FROM_CACHE, 0, 0, file.getAbsolutePath());
			return null;
		}
		File tempFile = new File(file.getAbsolutePath() + ".tmp");
		InputStream is = null;
		FileOutputStream out = null;
		try {
			HttpResponse response = NetworkUtils.openContectionLockedV2(url);
			HttpEntity entity = response.getEntity();
			if (!NetworkUtils.httpStatusOk(response.getStatusLine().getStatusCode()) || entity == null) {
				DebugLogger.logContactAsyncDownload(TAG, "download failed, status " + response.getStatusLine().getStatusCode());
				sendMessage(MSG_DOWNLOAD_FAILED, 0, 0, null);
				return null;
			}
			// getContentLength is -1 when the server sends no length, so arg2 of the progress
			// messages can be -1.
			int total = (int) entity.getContentLength();
			is = entity.getContent();
			out = new FileOutputStream(tempFile);
			byte[] buffer = new byte[4096];
			int completed = 0;
			int read;
			while ((read = is.read(buffer)) != -1) {
				if (isCancelled()) {
					break;
				}
				out.write(buffer, 0, read);
				completed += read;
				// One message is sent per chunk: with reads of 4096, 4096 and 1808 bytes, arg1
				// goes 4096, 8192 and 10000 against a total of 10000.
				sendMessage(MSG_PROGRESS, completed, total, null);
			}
			out.close();
			// Cleared so the finally block doesn't close the stream a second time.
			out = null;
			// A canceled download or an empty body leaves no file behind. Only the empty body
			// reports a failure, since a cancel is reported by cancelTask.
			if (isCancelled() || completed == 0) {
				tempFile.delete();
				if (!isCancelled()) {
					sendMessage(MSG_DOWNLOAD_FAILED, 0, 0, null);
				}
				return null;
			}
			// The old card is removed first so the rename doesn't depend on replacing an existing
			// file. If the rename still fails, neither file is left.
			file.delete();
			if (!tempFile.renameTo(file)) {
				tempFile.delete();
				sendMessage(MSG_DOWNLOAD_FAILED, 0, 0, null);
				return null;
			}
			sendMessage(MSG_DOWNLOADED, 0, 0, file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			tempFile.delete();
			// An IOException that comes after cancellation is not reported as a failure.
			if (!isCancelled()) {
				sendMessage(MSG_DOWNLOAD_FAILED, 0, 0, null);
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/** The text of a downloaded vCard, or null when it can't be read. */
	public static String readDownloadedFile(String path) {
		if (path == null) {
			return null;
		}
		try {
			// getContentFromInput closes the stream. A missing file throws FileNotFoundException,
			// which is an IOException, and yields null.
			return NetworkUtils.getContentFromInput(new FileInputStream(path));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean deleteDownloadedFile(String path) {
		// Returns false for a null path or when the file can't be deleted.
		return path != null && new File(path).delete();
	}
}

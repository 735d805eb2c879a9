/*
 * Cancels an AsyncTask that may be null or already done, and interrupts its thread if it is
 * running.
 */
package com.alnorix.bestjoy.bjnote.utils;

import android.os.AsyncTask;

public class AsyncTaskUtils {

	/** Cancels a task that has not finished; null is allowed. */
	public static void cancelTask(AsyncTask<?, ?, ?> task) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}
}

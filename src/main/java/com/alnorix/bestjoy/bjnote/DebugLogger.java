/*
 * Static logging helpers. Each method picks a log tag by kind of message and puts the caller's tag
 * in front of the message. Everything goes through log at debug level and only while DEBUG is
 * true, except logE, which writes at error level whatever the switch says.
 */
package com.alnorix.bestjoy.bjnote;

import android.util.Log;

/**
 * Log wrapper: one switch, and one log tag for each kind of message.
 */
public class DebugLogger {

	/**
	 * Public and mutable, so any code can turn debug logging off at run time.
	 */
	public static boolean DEBUG = true;

	private static void log(String logTag, String tag, String msg) {
		if (DEBUG) {
			Log.d(logTag, tag + ": " + msg);
		}
	}

	public static void logD(String tag, String msg) {
		log("BJNote", tag, msg);
	}

	public static void logE(String tag, String msg) {
		Log.e("BJNote", tag + ": " + msg);
	}

	public static void logLife(String tag, String msg) {
		log("BJNoteLife", tag, msg);
	}

	public static void logProvider(String tag, String msg) {
		log("BJNoteProvider", tag, msg);
	}

	public static void logPhotoUtils(String tag, String msg) {
		log("BJNotePhoto", tag, msg);
	}

	public static void logExchangeBCParse(String tag, String msg) {
		log("BJNoteParse", tag, msg);
	}

	public static void logContactAsyncDownload(String tag, String msg) {
		log("BJNoteDownload", tag, msg);
	}

	public static void logSms(String tag, String msg) {
		log("BJNoteSms", tag, msg);
	}
}

package com.alnorix.bestjoy;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.os.Looper;

/**
 * Waits for the app's background work (AsyncTasks, threads, the stand-in server) while the main
 * looper keeps running.
 */
public class TestUtil {

	/** Runs the main looper until the condition holds; fails after 10 seconds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}

/*
 * Keeps a synchronized list of Handlers and posts each notice Bundle to all of them as an
 * EVENT_NOTIFY message. Each message is delivered on its Handler's own thread.
 */
package com.alnorix.bestjoy.bjnote.utils;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Hands notices (such as a photo that is ready) to every registered Handler.
 */
public class NotifyRegistrant {

	public static final int EVENT_NOTIFY = 12288;
	private static final NotifyRegistrant mInstance = new NotifyRegistrant();
	private final List<Handler> mHandlers = new ArrayList<Handler>();

	public static NotifyRegistrant getInstance() {
		return mInstance;
	}

	public synchronized void register(Handler handler) {
		// A Handler registered twice is kept once, so it receives each notice only once.
		if (!mHandlers.contains(handler)) {
			mHandlers.add(handler);
		}
	}

	public synchronized void unRegister(Handler handler) {
		mHandlers.remove(handler);
	}

	public synchronized void notify(Bundle bundle) {
		for (Handler handler : mHandlers) {
			// Every receiver gets the same Bundle object.
			Message.obtain(handler, EVENT_NOTIFY, bundle).sendToTarget();
		}
	}
}

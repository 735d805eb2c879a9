/*
 * Gives a device identifier, preferring the telephony device id and falling back to the secure
 * Android id.
 */
package com.alnorix.bestjoy.bjnote.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alnorix.bestjoy.bjnote.BJfileApp;

public class DevicesUtils {

	private static final DevicesUtils mInstance = new DevicesUtils();

	public static DevicesUtils getInstance() {
		return mInstance;
	}

	/** The device id, or the Android id where the phone's id may not be read. */
	public String getImei() {
		BJfileApp app = BJfileApp.getInstance();
		String id = null;
		try {
			// getDeviceId throws SecurityException without the phone-state permission and can
			// return null. Both cases fall through to ANDROID_ID.
			id = ((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
		}
		if (id == null) {
			id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}
}

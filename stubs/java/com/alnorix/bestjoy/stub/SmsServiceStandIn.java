package com.alnorix.bestjoy.stub;

import org.robolectric.shadows.ShadowServiceManager;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;

/**
 * Stand-in for the phone's SMS service ("isms"), which Robolectric lacks: SmsManager asks it which
 * subscription sends a message and whether IMS carries it, to divide a message into parts. The
 * phone here has one GSM subscription and no IMS. The messages sent are recorded by Robolectric's
 * ShadowSmsManager.
 */
public class SmsServiceStandIn extends ISmsImplBase {

	private static final int SUBSCRIPTION_ID = 1;

	static void install() {
		ShadowServiceManager.addBinderService("isms", ISms.class, new SmsServiceStandIn());
	}

	/**
	 * Fixed answers, where a phone's service reports its real SMS subscription and IMS support.
	 */
	@Override
	public int getPreferredSmsSubscription() {
		return SUBSCRIPTION_ID;
	}

	@Override
	public boolean isImsSmsSupportedForSubscriber(int subId) {
		return false;
	}
}

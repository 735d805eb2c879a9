/*
 * Static checks on the addresses a message goes to: email, phone number and the phone's own
 * number. isValidMmsAddress combines them by trying the email form, then the SMS address form,
 * then an alias. The email, phone and own-number checks return false for null or empty input.
 */
package com.alnorix.bestjoy.bjnote.sms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import com.alnorix.bestjoy.bjnote.BJfileApp;

/**
 * Checks on the addresses a message is sent to.
 */
public class Telephony {

	/** "Name <addr>" keeps only addr. */
	private static final Pattern NAME_ADDR_EMAIL_PATTERN = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

	private Telephony() {
	}

	/** An email address, bare or as "Name <addr>". */
	public static boolean isEmailAddress(String address) {
		if (TextUtils.isEmpty(address)) {
			return false;
		}
		Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);
		// When the whole string has the name-and-angle-brackets form, only the part inside the
		// brackets is checked; otherwise the whole string is checked, so a bare address passes
		// too.
		String s = match.matches() ? match.group(2) : address;
		return Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	/** Looks like a phone number: digits, with '+', spaces, dashes or brackets. */
	public static boolean isPhoneNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		// matches() needs the whole string to fit Patterns.PHONE; containing a number somewhere is
		// not enough.
		return Patterns.PHONE.matcher(number).matches();
	}

	/** The phone's own number, when the phone tells it. */
	public static boolean isLocalNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		String myNumber = BJfileApp.getInstance().getMyPhoneNumber();
		// Without a known own number, nothing counts as local. PhoneNumberUtils.compare matches
		// loosely, so the same number written with different separators still counts as equal.
		return !TextUtils.isEmpty(myNumber) && PhoneNumberUtils.compare(number, myNumber);
	}

	/** An address an MMS can go to: an email address, a phone number or an alias. */
	public static boolean isValidMmsAddress(String address) {
		// Any one of the three checks is enough, and since isAlias always returns false, only the
		// email and SMS address forms pass.
		return isEmailAddress(address) || PhoneNumberUtils.isWellFormedSmsAddress(address) || isAlias(address);
	}

	/**
	 * A name that the carrier delivers to instead of a number. The card service and SMS here go
	 * to numbers only, so no recipient is an alias.
	 */
	public static boolean isAlias(String string) {
		return false;
	}
}

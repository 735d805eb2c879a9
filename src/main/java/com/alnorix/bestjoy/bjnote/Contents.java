/*
 * Holds app-wide constants. Its nested MingDang class holds the rules for card numbers and builds
 * the card service's request addresses. Every address is built by string concatenation on one
 * base, with user-supplied text passed through encode and card numbers appended as they are.
 */
package com.alnorix.bestjoy.bjnote;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * Constants of the app and the card service (MingDang) addresses.
 */
public final class Contents {

	public static final Bitmap.CompressFormat BITMAP_FORMAT = Bitmap.CompressFormat.JPEG;

	private Contents() {
	}

	/**
	 * A card number (mm) is the 11-digit mobile number followed by the card password of 6
	 * digits; a merchant number is longer than 11 digits and has the reserved password 123456.
	 */
	public static final class MingDang {

		public static final int MM_LENGTH = 17;
		public static final String MERCHANT_PASSWORD = "123456";

		private static final String SERVICE = "http://www.cardservice.example/";
		private static final String CELL = SERVICE + "cell/";

		private MingDang() {
		}

		public static boolean isMingDangNo(String mm) {
			// Example: "1" followed by 16 digits passes, but 16 digits in all, a leading digit
			// other than 1, or null all fail. Longer numbers also pass, which covers merchant
			// numbers.
			return mm != null && mm.matches("1\\d{" + (MM_LENGTH - 1) + ",}");
		}

		public static String buildMerchantMM(String merchantNo) {
			// Example: a 12-digit merchant number gives an 18-digit mm that ends in
			// MERCHANT_PASSWORD.
			return merchantNo + MERCHANT_PASSWORD;
		}

		/** Digits only, without the +86 country code. */
		public static String buildValidPhoneNumber(String tel) {
			if (tel == null) {
				return null;
			}
			// Example: "+86 (10) 555" becomes "+8610555" here and then "10555". A plus sign left
			// anywhere else is dropped at the end.
			String number = tel.replaceAll("[^\\d+]", "");
			if (number.startsWith("+86")) {
				number = number.substring(3);
			}
			return number.replace("+", "");
		}

		/** The vCard of a card, or null when mm is not a card number. */
		public static String buildDownloadUri(String mm) {
			return isMingDangNo(mm) ? CELL + "getvcf.aspx?MM=" + mm : null;
		}

		public static String buildBWebUri(String mm) {
			// Gives the same address as buildDirectCloudUri.
			return buildDirectCloudUri(mm);
		}

		/** The card's address, as a contact's web site. */
		public static String buildCloudUri(String mm) {
			return SERVICE + mm;
		}

		/** The card's page, sent in texts and QR codes. */
		public static String buildDirectCloudUri(String mm) {
			// CaptureActivity calls this with an empty mm to get the prefix it looks for in
			// scanned text.
			return CELL + "card.aspx?MM=" + mm;
		}

		public static String buildAvatorUrl(String mm) {
			return CELL + "avator.aspx?MM=" + mm;
		}

		public static String buildPmdAvatorUrl(String pmd) {
			return CELL + "pmdavator.aspx?PMD=" + pmd;
		}

		public static String buildLogin(String tel, String pwd) {
			return CELL + "login.aspx?cell=" + encode(tel) + "&&pwd=" + encode(pwd);
		}

		public static String buildFindPassword(String tel) {
			return CELL + "findpwd.aspx?cell=" + encode(tel);
		}

		/** Sends the card mm to the numbers, comma separated. */
		public static String buildSendUrl(String numbers, String mm) {
			return CELL + "sendMM.aspx?cell=" + encode(numbers) + "&&MM=" + mm;
		}

		/** The cards sent to this number. */
		public static String builReceiveUrl(String tel) {
			return CELL + "getCellMM.aspx?cell=" + encode(tel);
		}

		public static String buildJoinExchangeBC(String mm, String pwd, String tel) {
			return CELL + "joinExchange.aspx?MM=" + mm + "&&pwd=" + encode(pwd) + "&&cell=" + encode(tel);
		}

		public static String buildCreateExchangeBC(String mm, String pwd, String tel, String validity,
				String subject, String topicDateTime, String place) {
			return CELL + "createExchange.aspx?MM=" + mm + "&&pwd=" + encode(pwd) + "&&cell=" + encode(tel)
					+ "&&valid=" + encode(validity) + "&&subject=" + encode(subject)
					+ "&&time=" + encode(topicDateTime) + "&&place=" + encode(place);
		}

		/** The topics a card has joined. */
		public static String buildJoinExchangeBCHistory(String mm) {
			return CELL + "exchangeHistory.aspx?MM=" + mm;
		}

		/** The cards of a topic. */
		public static String buildExchangeBCList(String topicId) {
			return CELL + "exchangeList.aspx?id=" + encode(topicId);
		}

		public static String encode(String value) {
			// Null or empty input gives an empty string, so a missing parameter still produces an
			// address, with an empty value.
			if (TextUtils.isEmpty(value)) {
				return "";
			}
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Java requires every platform to support UTF-8, so this fallback to the raw value
				// is not expected to run.
				return value;
			}
		}
	}
}

/*
 * Holds one contact read from a vCard, mostly in final fields set once by the constructor. title
 * and photo are package-private and are filled after construction by the parser in the same
 * package. The getters return the stored arrays themselves. The first-value getters return null
 * for a null or empty array. Phone numbers and phone types are parallel arrays matched by index,
 * and getMobilePhoneNumbers relies on that. getDisplayResult passes the fields to the inherited
 * maybeAppend in a fixed order, skipping null ones.
 */
package com.google.zxing.client.result;

/**
 * The app's own copy of zxing's address book result (it replaces zxing core's class of the same
 * name on the class path). Besides the contact fields it carries the card's own fields read from
 * a downloaded vCard: the card number (mm), its photo and its cloud address.
 */
public final class AddressBookParsedResult extends ParsedResult {

	private final String[] names;
	private final String pronunciation;
	private final String[] phoneNumbers;
	/**
	 * Parallel to phoneNumbers: entry i is the TYPE text of number i.
	 */
	private final String[] phoneTypes;
	private final String[] emails;
	private final String note;
	private final String[] addresses;
	private final String org;
	private final String birthday;
	private final String[] urls;
	private final String vcfSource;
	private final String mm;
	/**
	 * Not final and package-private, so the parser can set these after the constructor has run;
	 * each is null unless set there.
	 */
	String title;
	byte[] photo;

	/**
	 * @param vcfSource the vCard text the result was read from, or null
	 * @param mm the card number, or null
	 */
	public AddressBookParsedResult(String[] names, String pronunciation, String[] phoneNumbers, String[] phoneTypes,
			String note, String[] emails, String org, String birthday, String[] addresses, String[] urls,
			String vcfSource, String mm) {
		super(ParsedResultType.ADDRESSBOOK);
		this.names = names;
		this.pronunciation = pronunciation;
		this.phoneNumbers = phoneNumbers;
		this.phoneTypes = phoneTypes;
		this.note = note;
		this.emails = emails;
		this.org = org;
		this.birthday = birthday;
		this.addresses = addresses;
		this.urls = urls;
		this.vcfSource = vcfSource;
		this.mm = mm;
	}

	public String[] getNames() {
		return names;
	}

	public String getFirstName() {
		return first(names);
	}

	public String[] getPhoneNumbers() {
		return phoneNumbers;
	}

	public boolean hasPhoneNumbers() {
		return phoneNumbers != null && phoneNumbers.length > 0;
	}

	/** TEL;TYPE=... values, one per phone number (null entries where a number has none) */
	public String[] getPhoneTypes() {
		return phoneTypes;
	}

	/** The phone numbers whose type is CELL, or null when there are none. */
	public String[] getMobilePhoneNumbers() {
		// Without either array there is nothing to pair, so the result is null rather than an
		// empty array.
		if (phoneNumbers == null || phoneTypes == null) {
			return null;
		}
		java.util.List<String> mobiles = new java.util.ArrayList<String>();
		// The shorter array bounds the loop, so a number without a type entry is never counted as
		// mobile. Example: types {"CELL", "WORK,VOICE", null} keep only the first number. A type
		// of "cell,voice" also matches, because it is upper-cased with a fixed English locale
		// first.
		for (int i = 0; i < phoneNumbers.length && i < phoneTypes.length; i++) {
			if (phoneTypes[i] != null && phoneTypes[i].toUpperCase(java.util.Locale.ENGLISH).contains("CELL")) {
				mobiles.add(phoneNumbers[i]);
			}
		}
		// The result is null, not an empty array, when no number is CELL, so callers must test for
		// null.
		return mobiles.isEmpty() ? null : mobiles.toArray(new String[mobiles.size()]);
	}

	public String[] getEmails() {
		return emails;
	}

	public String getFirstEmail() {
		return first(emails);
	}

	public String getNote() {
		return note;
	}

	public String[] getAddresses() {
		return addresses;
	}

	public String getFirstAddress() {
		return first(addresses);
	}

	public String getTitle() {
		return title;
	}

	public String getOrg() {
		return org;
	}

	public String[] getURLs() {
		return urls;
	}

	/** The card's cloud address: its first URL. */
	public String getCloudUrl() {
		return first(urls);
	}

	/** The card's photo (decoded PHOTO), or null. */
	public byte[] getPhoto() {
		return photo;
	}

	/** The card number (mm) the vCard carries, or null. */
	public String getMM() {
		return mm;
	}

	/**
	 * Shared by the first-value getters. It returns null for a null or empty array instead of
	 * throwing.
	 */
	private static String first(String[] values) {
		return values != null && values.length > 0 ? values[0] : null;
	}

	@Override
	public String getDisplayResult() {
		StringBuilder result = new StringBuilder(100);
		// The order of these calls is the order of the values in the display text; the card number
		// comes last.
		maybeAppend(names, result);
		maybeAppend(pronunciation, result);
		maybeAppend(title, result);
		maybeAppend(org, result);
		maybeAppend(addresses, result);
		maybeAppend(phoneNumbers, result);
		maybeAppend(emails, result);
		maybeAppend(urls, result);
		maybeAppend(birthday, result);
		maybeAppend(note, result);
		maybeAppend(mm, result);
		return result.toString();
	}
}

/*
 * An ArrayList of Contact, in entry order, that can join its recipients' display names into one
 * string.
 */
package com.alnorix.bestjoy.bjnote.sms;

import java.util.ArrayList;

/**
 * The recipients of a message, in the order they were entered.
 */
public class ContactList extends ArrayList<Contact> {

	private static final long serialVersionUID = 1L;

	/** The names joined by the separator, e.g. "Alice, Bob" for ", ". */
	public String formatNames(String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size(); i++) {
			// The separator goes only between names: one contact gives its name alone, and an
			// empty list gives an empty string.
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(get(i).getName());
		}
		return sb.toString();
	}
}

/*
 * Answers the contact URIs from three in-memory SQLite tables, mapping each matched URI to a table
 * or subquery, with every call synchronized on the provider.
 */
package com.alnorix.bestjoy.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: it answers the inserts, queries and deletes the app makes. It keeps the contacts in an
 * in-memory SQLite database shaped like ContactsContract: contacts, raw_contacts and data rows.
 * Inserting a raw contact makes its contact; a name row names it. Queries: a raw contact by id,
 * data, contacts, Phone.CONTENT_URI and its CONTENT_FILTER_URI, PhoneLookup by number. Deleting
 * raw contacts takes their data, and a contact goes with its last raw contact.
 */
public class ContactsStandIn extends ContentProvider {

	private static final int RAW_CONTACTS = 1;
	private static final int RAW_CONTACT_ID = 2;
	private static final int DATA = 3;
	private static final int PHONES = 4;
	private static final int PHONES_FILTER = 5;
	private static final int CONTACTS = 6;
	private static final int PHONE_LOOKUP = 7;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/filter", PHONES_FILTER);
		MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	/** Data rows with their contact's id and name, and the phone columns' names. */
	private static final String VIEW_DATA = "(SELECT data.*, raw_contacts.contact_id AS contact_id,"
			+ " contacts.display_name AS display_name, contacts.display_name AS sort_key,"
			+ " contacts.times_contacted AS times_contacted, data.data1 AS number, data.data2 AS type,"
			+ " data.data3 AS label FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
			+ " JOIN contacts ON raw_contacts.contact_id = contacts._id WHERE raw_contacts.deleted = 0)";

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// Contacts live only in memory and vanish with the provider, unlike Android's contacts
		// provider, which keeps them on disk.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
				+ " times_contacted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0)");
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0");
		for (int i = 1; i <= 14; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		mDb.execSQL(data.append(", data15 BLOB)").toString());
		return true;
	}

	/** Digits only, without a leading +86 / 0086: the form numbers are matched in (Phone.NORMALIZED_NUMBER). */
	static String normalize(String number) {
		String digits = number == null ? "" : number.replaceAll("[^\\d]", "");
		if (digits.length() > 11 && digits.startsWith("86")) {
			digits = digits.substring(2);
		} else if (digits.length() > 11 && digits.startsWith("0086")) {
			digits = digits.substring(4);
		}
		return digits;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = VIEW_DATA;
		String where = null;
		// values for the ?s of the table and the where, in their order, then the caller's
		List<String> args = new ArrayList<String>();
		switch (MATCHER.match(uri)) {
		case RAW_CONTACT_ID:
			table = "raw_contacts";
			where = "_id=?";
			args.add(uri.getLastPathSegment());
			break;
		case DATA:
			break;
		case PHONES:
		case PHONES_FILTER: {
			where = "mimetype=?";
			args.add(Phone.CONTENT_ITEM_TYPE);
			String filter = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : "";
			if (!TextUtils.isEmpty(filter)) {
				where += " AND (display_name LIKE ?";
				args.add("%" + filter + "%");
				String digits = normalize(filter);
				if (digits.length() > 0) {
					where += " OR data4 LIKE ?";
					args.add("%" + digits + "%");
				}
				where += ")";
			}
			break;
		}
		case CONTACTS:
			// Here sort_key copies display_name, while Android derives it per locale, for example
			// pinyin for Chinese names.
			table = "(SELECT contacts.*, contacts.display_name AS sort_key, EXISTS (SELECT 1 FROM data"
					+ " JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id WHERE raw_contacts.contact_id"
					+ " = contacts._id AND data.mimetype = ?) AS has_phone_number FROM contacts)";
			args.add(Phone.CONTENT_ITEM_TYPE);
			break;
		case PHONE_LOOKUP:
			// Numbers match here only when their normalized forms are equal, while Android's
			// PhoneLookup also matches numbers loosely.
			table = "(SELECT contact_id AS _id, display_name, number, type, label, data4 AS normalized_number"
					+ " FROM " + VIEW_DATA + " WHERE mimetype = ? GROUP BY contact_id, data4)";
			where = "normalized_number=?";
			args.add(Phone.CONTENT_ITEM_TYPE);
			args.add(normalize(uri.getLastPathSegment()));
			break;
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		if (!TextUtils.isEmpty(selection)) {
			where = where == null ? selection : where + " AND (" + selection + ")";
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		String sql = SQLiteQueryBuilder.buildQueryString(false, table, projection, where, null, null, sortOrder, null);
		return mDb.rawQuery(sql, args.toArray(new String[args.size()]));
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gets a null type here, while Android returns a MIME type for each kind of URI.
		return null;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		values = values == null ? new ContentValues() : new ContentValues(values);
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS: {
			ContentValues contact = new ContentValues();
			contact.putNull("display_name");
			// Each raw contact gets a new contact of its own, while Android may aggregate it into
			// an existing contact.
			long contactId = mDb.insert("contacts", null, contact);
			values.put("contact_id", contactId);
			long id = mDb.insert("raw_contacts", null, values);
			return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
		}
		case DATA: {
			String mimetype = values.getAsString("mimetype");
			if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
				values.put("data4", normalize(values.getAsString("data1")));
			}
			long id = mDb.insert("data", null, values);
			if (id < 0) {
				return null;
			}
			// Only a name row or a phone number names the contact here, while Android also falls
			// back to a nickname, organization or email.
			String name = null;
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
				name = values.getAsString("data1");
				if (TextUtils.isEmpty(name)) {
					name = TextUtils.join(" ", new String[]{nonNull(values.getAsString("data2")), nonNull(values.getAsString("data3"))}).trim();
				}
			} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
				name = values.getAsString("data1");
			}
			if (!TextUtils.isEmpty(name)) {
				// a name row names the contact; a phone number names it only while it has no name
				mDb.execSQL("UPDATE contacts SET display_name = ? WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)"
						+ (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) ? "" : " AND display_name IS NULL"),
						new Object[]{name, values.getAsLong("raw_contact_id")});
			}
			return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
		}
		default:
			throw new IllegalArgumentException("can't insert into " + uri);
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only raw_contacts can be deleted here, while Android also deletes through contact and
		// data URIs.
		if (MATCHER.match(uri) != RAW_CONTACTS) {
			throw new IllegalArgumentException("can't delete " + uri);
		}
		mDb.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts"
				+ (selection == null ? "" : " WHERE " + selection) + ")", selectionArgs == null ? new Object[0] : selectionArgs);
		int count = mDb.delete("raw_contacts", selection, selectionArgs);
		// a contact goes with its last raw contact
		mDb.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates always throw here, while Android's provider applies them.
		throw new UnsupportedOperationException("the app updates no contacts");
	}
}

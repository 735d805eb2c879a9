/*
 * Writes a zxing AddressBookParsedResult into the contacts provider. It creates one raw contact
 * without an account, then one Data row per non-empty field keyed by the raw contact id, and
 * finally looks up the aggregate contact the provider joined it to. It also opens a contact with
 * ACTION_VIEW and finds contacts by number through PhoneLookup.
 */
package com.alnorix.bestjoy.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.google.zxing.client.result.AddressBookParsedResult;

import java.util.Locale;

/**
 * The phone's address book: saves a parsed card as a contact through ContactsContract, opens a
 * contact and looks a contact up by phone number.
 */
public class AddrBookUtils {

	private static final String TAG = "AddrBookUtils";

	/**
	 * A stateless single instance; the resolver is fetched from the application on every use.
	 */
	private static final AddrBookUtils INSTANCE = new AddrBookUtils();

	private AddrBookUtils() {
	}

	public static AddrBookUtils getInstance() {
		return INSTANCE;
	}

	private ContentResolver getContentResolver() {
		return BJfileApp.getInstance().getContentResolver();
	}

	/**
	 * Saves the card as a new contact (a raw contact and its data rows: name, phones, emails,
	 * organization and title, addresses, note, websites, photo).
	 * @return the contact's uri, or null when it can't be saved
	 */
	public Uri createContactEntry(AddressBookParsedResult result) {
		ContentResolver cr = getContentResolver();
		ContentValues values = new ContentValues();
		// A null account type and name make a local raw contact that belongs to no sync account.
		values.putNull(RawContacts.ACCOUNT_TYPE);
		values.putNull(RawContacts.ACCOUNT_NAME);
		Uri rawContactUri;
		try {
			rawContactUri = cr.insert(RawContacts.CONTENT_URI, values);
		} catch (RuntimeException e) {
			DebugLogger.logE(TAG, "createContactEntry failed " + e);
			return null;
		}
		if (rawContactUri == null) {
			return null;
		}
		// Every data row below carries this id, which ties the row to the new raw contact.
		long rawContactId = ContentUris.parseId(rawContactUri);

		String name = result.getFirstName();
		if (!TextUtils.isEmpty(name)) {
			values = data(rawContactId, StructuredName.CONTENT_ITEM_TYPE);
			// The card's first name is stored as the whole display name.
			values.put(StructuredName.DISPLAY_NAME, name);
			cr.insert(Data.CONTENT_URI, values);
		}
		String[] phones = result.getPhoneNumbers();
		String[] phoneTypes = result.getPhoneTypes();
		if (phones != null) {
			for (int i = 0; i < phones.length; i++) {
				values = data(rawContactId, Phone.CONTENT_ITEM_TYPE);
				values.put(Phone.NUMBER, phones[i]);
				// phoneTypes may be null or shorter than phones; a phone without a matching type
				// entry becomes TYPE_OTHER.
				values.put(Phone.TYPE, toPhoneType(phoneTypes != null && i < phoneTypes.length ? phoneTypes[i] : null));
				cr.insert(Data.CONTENT_URI, values);
			}
		}
		String[] emails = result.getEmails();
		if (emails != null) {
			for (String email : emails) {
				values = data(rawContactId, Email.CONTENT_ITEM_TYPE);
				values.put(Email.DATA, email);
				values.put(Email.TYPE, Email.TYPE_WORK);
				cr.insert(Data.CONTENT_URI, values);
			}
		}
		// One organization row holds both company and title. It is written when either one is
		// present, and the other is then stored as it is, possibly null.
		if (!TextUtils.isEmpty(result.getOrg()) || !TextUtils.isEmpty(result.getTitle())) {
			values = data(rawContactId, Organization.CONTENT_ITEM_TYPE);
			values.put(Organization.COMPANY, result.getOrg());
			values.put(Organization.TITLE, result.getTitle());
			values.put(Organization.TYPE, Organization.TYPE_WORK);
			cr.insert(Data.CONTENT_URI, values);
		}
		String[] addresses = result.getAddresses();
		if (addresses != null) {
			for (String address : addresses) {
				values = data(rawContactId, StructuredPostal.CONTENT_ITEM_TYPE);
				values.put(StructuredPostal.FORMATTED_ADDRESS, address);
				values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
				cr.insert(Data.CONTENT_URI, values);
			}
		}
		if (!TextUtils.isEmpty(result.getNote())) {
			values = data(rawContactId, Note.CONTENT_ITEM_TYPE);
			values.put(Note.NOTE, result.getNote());
			cr.insert(Data.CONTENT_URI, values);
		}
		String[] urls = result.getURLs();
		if (urls != null) {
			for (String url : urls) {
				values = data(rawContactId, Website.CONTENT_ITEM_TYPE);
				values.put(Website.URL, url);
				values.put(Website.TYPE, Website.TYPE_WORK);
				cr.insert(Data.CONTENT_URI, values);
			}
		}
		if (result.getPhoto() != null) {
			values = data(rawContactId, Photo.CONTENT_ITEM_TYPE);
			values.put(Photo.PHOTO, result.getPhoto());
			cr.insert(Data.CONTENT_URI, values);
		}

		Uri contactUri = null;
		// The provider sets CONTACT_ID when it aggregates the raw contact. If the query gives no
		// row or a null id, null is returned, although the rows above stay written.
		Cursor c = cr.query(rawContactUri, new String[]{RawContacts.CONTACT_ID}, null, null, null);
		if (c != null) {
			if (c.moveToFirst() && !c.isNull(0)) {
				contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
			}
			c.close();
		}
		DebugLogger.logD(TAG, "createContactEntry " + contactUri);
		return contactUri;
	}

	/**
	 * Starts a Data row's values with the two columns every row needs: its raw contact and the
	 * mime type that says what kind of data it holds.
	 */
	private static ContentValues data(long rawContactId, String mimeType) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, mimeType);
		return values;
	}

	/** vCard TEL types (CELL, WORK, HOME, FAX...) as a Phone.TYPE. */
	private static int toPhoneType(String type) {
		if (type == null) {
			return Phone.TYPE_OTHER;
		}
		// Locale.ENGLISH keeps upper-casing independent of the device locale; a Turkish locale,
		// for example, would turn i into a dotted capital I.
		type = type.toUpperCase(Locale.ENGLISH);
		// FAX is tested first because fax types also name HOME or WORK: "work,fax" becomes
		// "WORK,FAX" and maps to TYPE_FAX_WORK, not TYPE_WORK.
		if (type.contains("FAX")) {
			return type.contains("HOME") ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK;
		} else if (type.contains("CELL")) {
			return Phone.TYPE_MOBILE;
		} else if (type.contains("WORK")) {
			return Phone.TYPE_WORK;
		} else if (type.contains("HOME")) {
			return Phone.TYPE_HOME;
		}
		return Phone.TYPE_OTHER;
	}

	/** Opens the contact in the contacts app. */
	public void viewContact(Uri contactUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
		// The application context isn't an Activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BJfileApp.getInstance().startActivity(intent);
	}

	/**
	 * The contacts with the phone number, with column "display_name", or null.
	 */
	public Cursor queryContactEntry(String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		// Uri.encode keeps characters such as + or # inside one path segment of the filter uri.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		// The caller owns the returned cursor and must close it; the query itself may also return
		// null.
		return getContentResolver().query(uri, new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER}, null, null, null);
	}
}

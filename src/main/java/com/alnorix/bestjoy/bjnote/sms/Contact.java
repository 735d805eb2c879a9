/*
 * Caches one Contact per number in sContacts and fills its name and contact id from the phone's
 * contacts through PhoneLookup. get creates a missing entry and loads it either at once on the
 * caller's thread or on the single sLoader thread. reload queues a lookup on sLoader, and when
 * load reports a change, notifyListeners tells every UpdateListener on that thread. A Contact's
 * fields are guarded by its own lock, the cache by sContacts and the listeners by sListeners.
 */
package com.alnorix.bestjoy.bjnote.sms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.DebugLogger;

/**
 * A recipient: the number it was entered with and, when the phone's contacts hold that number,
 * the contact's id and name. Contacts are kept by number, so every recipient button of a number
 * shares one Contact; reload() reads it again from the phone's contacts and tells the
 * listeners when it changed.
 */
public class Contact {

	private static final String TAG = "Contact";

	/** Told, on the loading thread, when a contact's name or contact id changed. */
	public interface UpdateListener {
		void onUpdate(Contact updated);
	}

	private static final String[] PROJECTION = {
		PhoneLookup._ID,
		PhoneLookup.DISPLAY_NAME,
	};

	/**
	 * Entries are never removed, so every number ever asked for stays cached with its Contact.
	 */
	private static final HashMap<String, Contact> sContacts = new HashMap<String, Contact>();
	private static final List<UpdateListener> sListeners = new ArrayList<UpdateListener>();
	/**
	 * One daemon thread runs all background lookups in order, so two reloads of the same contact
	 * never overlap.
	 */
	private static final ExecutorService sLoader = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ContactLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final String mNumber;
	private String mName;
	/**
	 * -1 means not found; existsInDatabase treats any id of 0 or less as absent.
	 */
	private long mContactId = -1;

	private Contact(String number) {
		mNumber = number;
	}

	/**
	 * The contact of a number. A number met for the first time is looked up in the phone's
	 * contacts at once when canBlock is true; otherwise it is looked up in the background and
	 * shows its number until then.
	 */
	public static Contact get(String number, boolean canBlock) {
		Contact contact;
		boolean isNew = false;
		// Only the find-or-insert step is locked. The load runs outside the lock, so a slow query
		// doesn't hold up other get calls. A second caller for the same new number gets the same
		// Contact, possibly before its load has finished, and then sees the number as its name.
		synchronized (sContacts) {
			contact = sContacts.get(number);
			if (contact == null) {
				contact = new Contact(number);
				sContacts.put(number, contact);
				isNew = true;
			}
		}
		if (isNew) {
			if (canBlock) {
				// A blocking load tells no listeners; the caller gets the filled Contact directly.
				contact.load();
			} else {
				// Until the background load finishes, getName returns the number.
				contact.reload();
			}
		}
		return contact;
	}

	/** Reads the contact again in the background; the listeners hear of it if it changed. */
	public void reload() {
		sLoader.execute(new Runnable() {
			@Override
			public void run() {
				// Listeners hear only of real changes; a reload that finds the same id and name
				// stays silent.
				if (load()) {
					notifyListeners(Contact.this);
				}
			}
		});
	}

	/** Looks the number up in the phone's contacts; true when the name or id changed. */
	private boolean load() {
		long contactId = -1;
		String name = null;
		// An empty number skips the query, so id -1 and a null name are stored, clearing any
		// earlier result.
		if (!TextUtils.isEmpty(mNumber)) {
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber));
			Cursor c = null;
			try {
				c = BJfileApp.getInstance().getContentResolver().query(uri, PROJECTION, null, null, null);
				// When several contacts hold the number, only the first row is used.
				if (c != null && c.moveToFirst()) {
					contactId = c.getLong(0);
					name = c.getString(1);
				}
			} catch (RuntimeException e) {
				DebugLogger.logSms(TAG, "lookup of " + mNumber + " failed: " + e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		synchronized (this) {
			// For example, a first load that finds id 42 and a name compares against the starting
			// -1 and null, so changed is true; a repeat with the same id and name gives false.
			boolean changed = contactId != mContactId || !TextUtils.equals(name, mName);
			mContactId = contactId;
			mName = name;
			DebugLogger.logSms(TAG, "loaded " + mNumber + " id=" + contactId + " name=" + name);
			return changed;
		}
	}

	/** The contact's name, or the number when the phone's contacts don't hold it. */
	public synchronized String getName() {
		// An empty name falls back to the number as well.
		return TextUtils.isEmpty(mName) ? mNumber : mName;
	}

	public String getNumber() {
		return mNumber;
	}

	/** The contact in the phone's contacts, or null when it is not there. */
	public synchronized Uri getUri() {
		return existsInDatabase() ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId) : null;
	}

	public synchronized boolean existsInDatabase() {
		return mContactId > 0;
	}

	public static void addListener(UpdateListener l) {
		synchronized (sListeners) {
			// Adding the same listener twice keeps a single entry, so it is told once per change.
			if (!sListeners.contains(l)) {
				sListeners.add(l);
			}
		}
	}

	public static void removeListener(UpdateListener l) {
		synchronized (sListeners) {
			sListeners.remove(l);
		}
	}

	private static void notifyListeners(Contact updated) {
		UpdateListener[] listeners;
		synchronized (sListeners) {
			// Listeners are called from a copy outside the lock, so one may add or remove
			// listeners inside onUpdate.
			listeners = sListeners.toArray(new UpdateListener[sListeners.size()]);
		}
		for (UpdateListener l : listeners) {
			l.onUpdate(updated);
		}
	}
}

/*
 * Static helpers shared by the Robolectric tests. waitUntil drives the main looper between checks,
 * so callbacks that background work posts are delivered. start builds a screen through its whole
 * startup. The contact and row queries go through the application's content resolver. signIn
 * builds on serverAccount and also stores the account as the phone's account. serverCard then adds
 * a card under the md those two return.
 */
package com.alnorix.bestjoy;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.stub.StubServer;
import com.alnorix.bestjoy.stub.StubState;

/**
 * What the tests share: waiting for the app's background work (AsyncTasks, threads, the
 * stand-in server) while the main looper keeps running, screens and their fields, the phone's
 * contacts, and accounts and cards on the stand-in server.
 */
public class TestUtil {

	/** Runs the main looper until the condition holds; fails after 10 seconds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after a failed check. So the looper is idled and the
		// condition tested at least once, even when the condition itself is slow.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs every task queued on the main looper, so results posted back by
			// background threads reach the screens before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// A short sleep lets background threads progress between polls without a busy loop.
			Thread.sleep(20);
		}
	}

	/** The screen, created, started and resumed. */
	public static <T extends Activity> T start(Class<T> c, Intent intent) {
		// setup() runs create, start, post-create, resume and visible in that order, so the
		// returned screen has its views in place.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static InputStream xml(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The names of the phone's contacts, sorted. */
	public static List<String> contactNames() {
		List<String> names = new ArrayList<String>();
		// The query itself sorts by display name. Try-with-resources closes the cursor even when
		// reading throws.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, ContactsContract.Contacts.DISPLAY_NAME)) {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		}
		return names;
	}

	/** The rows of a table of the app's provider that the selection picks. */
	public static int count(Uri uri, String selection, String... args) {
		// A null projection and sort order are enough, since only the row count is used.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null)) {
			return c.getCount();
		}
	}

	/** An account of tel on the stand-in server and, as the login saves it, the phone's current account; its md. */
	public static String signIn(String tel) {
		// Every signed-in account gets the same password, 135790. The md comes from the server's
		// new account record.
		StubState.Account a = serverAccount(tel, "135790");
		ContentValues values = new ContentValues();
		values.put("password", a.password);
		values.put("tel", tel);
		values.put("hasPhoto", 0);
		// Both calls run on the test thread, so the account is stored before the test builds any
		// screen.
		BjnoteAccountsManager.getInstance().addAccountLocked(a.md, values);
		BjnoteAccountsManager.getInstance().updateAccountLocked();
		return a.md;
	}

	/** An account on the stand-in server, with a new md. */
	public static StubState.Account serverAccount(String tel, String password) {
		// The server's state is fetched through StubServer.start() on each call. Accounts are
		// keyed by a new md each time, so repeated calls with the same tel add separate accounts.
		StubState state = StubServer.start().state;
		StubState.Account a = new StubState.Account();
		a.md = state.newMd();
		a.tel = tel;
		a.password = password;
		state.accounts.put(a.md, a);
		return a;
	}

	/** A card of account md on the stand-in server, numbered tel + card password, with all its fields. */
	public static StubState.Card serverCard(String md, String tel, String cardPwd, String name) {
		StubState.Card c = new StubState.Card();
		// The card number is the tel followed by the card password, e.g. tel 13900000000 and
		// password 01 give 1390000000001. Cards are keyed by it, so the same pair replaces an
		// earlier card.
		c.mm = tel + cardPwd;
		c.accountMd = md;
		c.name = name;
		c.tel = tel;
		c.password = cardPwd;
		c.org = "Acme; Sons";
		c.title = "Boss";
		// The email's local part comes from the name, lower-cased with spaces turned to dots: "Jo
		// Doe" gives "jo.doe" before the @.
		c.email = name.toLowerCase().replace(' ', '.') + "@acme.example";
		c.address = "1 Hill Road, Town";
		c.note = "Calls after 6";
		StubServer.start().state.cards.put(c.mm, c);
		return c;
	}
}

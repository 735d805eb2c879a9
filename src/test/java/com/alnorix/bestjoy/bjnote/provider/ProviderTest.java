/*
 * Exercises the content provider as the app starts it, reached through a ContentResolver and the
 * BjnoteContent addresses, plus the ContactsDBHelper on its own. Each test expects the tables to
 * hold only the rows it inserted itself.
 */
package com.alnorix.bestjoy.bjnote.provider;

import static com.alnorix.bestjoy.TestUtil.count;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;

import com.google.zxing.client.android.history.ContactsDBHelper;

/**
 * BjnoteProvider as the Application starts it, through the BjnoteContent addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Reads the arguments as key, value pairs, so values("date", "1", "_id", "99") puts two string
	 * columns; an odd count throws on the missing value.
	 */
	private static ContentValues values(String... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			v.put(kv[i], kv[i + 1]);
		}
		return v;
	}

	@Test
	public void everyTableInsertsQueriesUpdatesAndDeletes() {
		// Each table must take a date column and an explicit _id. The update goes through the
		// returned row address and must touch exactly one row, and the last count expects the
		// table empty again.
		Uri[] tables = { BjnoteContent.MyCard.CONTENT_URI, BjnoteContent.ReceivedContact.CONTENT_URI,
				BjnoteContent.ExchangeTopic.CONTENT_URI, BjnoteContent.ExchangeTopicList.CONTENT_URI,
				BjnoteContent.CircleTopic.CONTENT_URI, BjnoteContent.CircleTopicList.CONTENT_URI,
				BjnoteContent.CircleMemberDetail.CONTENT_URI, BjnoteContent.Accounts.CONTENT_URI,
				BjnoteContent.Feedback.CONTENT_URI, BjnoteContent.CircleQuanDetail.CONTENT_URI,
				BjnoteContent.ZHT.CONTENT_URI };
		for (Uri table : tables) {
			Uri row = cr.insert(table, values("date", "1", "_id", "99"));
			assertNotNull(table.toString(), row);
			assertEquals(1, count(table, "date=?", "1"));
			assertEquals(1, cr.update(row, values("date", "2"), null, null));
			assertEquals(0, count(table, "date=?", "1"));
			assertEquals(1, cr.delete(table, "date=?", new String[] { "2" }));
			assertEquals(0, count(table, null));
		}
	}

	@Test
	public void aNewAccountBecomesTheOnlyDefault() {
		// The newer account takes the default from the older one, and setting isDefault on the
		// first through its row address must then clear it from the second.
		Uri first = cr.insert(BjnoteContent.Accounts.CONTENT_URI, values("pmd", "1", "tel", "13900000001"));
		cr.insert(BjnoteContent.Accounts.CONTENT_URI, values("pmd", "2", "tel", "13900000002"));
		assertEquals(1, count(BjnoteContent.Accounts.CONTENT_URI, "isDefault=1"));
		assertEquals(1, count(BjnoteContent.Accounts.CONTENT_URI, "isDefault=1 and pmd=?", "2"));

		ContentValues makeDefault = new ContentValues();
		makeDefault.put("isDefault", 1);
		cr.update(ContentUris.withAppendedId(BjnoteContent.Accounts.CONTENT_URI, ContentUris.parseId(first)), makeDefault, null, null);
		assertEquals(1, count(BjnoteContent.Accounts.CONTENT_URI, "isDefault=1 and pmd=?", "1"));
		assertEquals(0, count(BjnoteContent.Accounts.CONTENT_URI, "isDefault=1 and pmd=?", "2"));
	}

	@Test
	public void theDatabaseHelperOpensAgainAfterClosingBothHandles() {
		ContactsDBHelper helper = new ContactsDBHelper(RuntimeEnvironment.getApplication());
		helper.openWritableDatabase();
		helper.openReadableDatabase();
		// closeDatabase drops both handles, and each open afterwards must still return an open
		// database.
		helper.closeDatabase();
		assertTrue(helper.openWritableDatabase().isOpen());
		assertTrue(helper.openReadableDatabase().isOpen());
		helper.closeDatabase();
	}

	@Test
	public void aRowUriQueriesThatRowAndADeleteIsAnnounced() {
		Uri ann = cr.insert(BjnoteContent.MyCard.CONTENT_URI, values("name", "Ann"));
		cr.insert(BjnoteContent.MyCard.CONTENT_URI, values("name", "Bob"));
		// A row address limits the query to its id and ANDs any further selection, so Bob is not
		// found at Ann's address.
		assertEquals(1, count(ann, null));
		assertEquals(0, count(ann, "name=?", "Bob"));

		final int[] told = {0};
		// Without notifyForDescendants, only changes announced on the table address itself reach
		// this observer, so a count of one means the row delete is announced there exactly once.
		cr.registerContentObserver(BjnoteContent.MyCard.CONTENT_URI, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				told[0]++;
			}
		});
		assertEquals(1, cr.delete(ann, null, null));
		assertEquals(1, told[0]);
	}

	@Test(expected = IllegalArgumentException.class)
	public void anUnknownTableIsRefused() {
		cr.query(Uri.withAppendedPath(BjnoteContent.CONTENT_URI, "memo"), null, null, null, null);
	}
}

/*
 * Exposes the app's SQLite tables through content URIs under the authority
 * com.alnorix.bestjoy.bjnote.provider, and each table is reachable as a list path or as path/#.
 * Every call first goes through findMatch, which turns the URI into a match code. The upper bits
 * of that code (match >> BASE) index mTables to pick the table, and the low bits tell the
 * whole-table form from the single-row form. query, update and delete narrow single-row requests
 * to that _id, insert strips any caller _id, and each write that changes rows calls notifyChange
 * on the table's base URI. All operations share one lazily opened, cached database from
 * getDatabase, while openFile serves photo files rather than table rows.
 */
package com.alnorix.bestjoy.bjnote.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.zxing.client.android.history.ContactsDBHelper;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.exchange.circleme.CircleMeMemberDetailsActivity;
import com.alnorix.bestjoy.bjnote.exchange.circleme.CircleMeQuanPhotoDetailsActivity;

import java.io.File;
import java.io.FileNotFoundException;

public class BjnoteProvider extends ContentProvider {
	private static final String TAG = "BjnoteProvider";
	
	/**
	 * Single database handle shared by every operation; it is null until getDatabase first runs
	 * and is then kept for the provider's lifetime.
	 */
	private SQLiteDatabase mContactDatabase;

	// Table names, indexed by (match >> BASE)
	private String[] mTables = { "mycard", "memo", "received", "bc_exchange",
			"bc_exchange_list", "circle", "circle_list", "circle_member_detail",
			"accounts", "feedback", "circle_quan_detail", "zht" };

	/**
	 * Opens the database on first use through ContactsDBHelper and returns the same instance
	 * afterwards; synchronized so two threads making the first call cannot each open a helper and
	 * overwrite the cached field.
	 */
	synchronized SQLiteDatabase getDatabase(Context context) {
		// Always return the cached database, if we've got one
		if (mContactDatabase != null) {
			return mContactDatabase;
		}

		// Create a new database helper object

		ContactsDBHelper helper = new ContactsDBHelper(context);
		mContactDatabase = helper.getWritableDatabase();
		// Enables locking on the shared handle, since query, insert, update and delete may run on
		// different threads at once.
		mContactDatabase.setLockingEnabled(true);
		return mContactDatabase;

	}

	public BjnoteProvider() {
	}

	@Override
	public boolean onCreate() {
		// The database is not opened here; getDatabase opens it lazily on the first query or
		// write.
		return false;
	}

	// Each table will use BASE level of uris, allows up to 4095 special
	// conditions to each, before overlap occurs
	private static final int BASE = 12;
	/**
	 * Each code's high bits pick the table and its low bits pick the form. For example, ZHT_ID is
	 * (11 << 12) + 1 = 45057, and 45057 >> 12 = 11 selects "zht" from mTables; low bits 0 mean the
	 * whole table and 1 means a single row.
	 */
	private static final int MY_CARD = 0 << BASE;
	private static final int MY_CARD_ID = MY_CARD + 1;
	
	private static final int RECEIVED_CONTACT = 2 << BASE;
	private static final int RECEIVED_CONTACT_ID = RECEIVED_CONTACT + 1;


	private static final int EXCHANGE_TOPIC = 3 << BASE; // 对应ExchangeTopic
	private static final int EXCHANGE_TOPIC_ID = EXCHANGE_TOPIC + 1;
	private static final int EXCHANGE_TOPIC_LIST = 4 << BASE; // 对应ExchangeTopicList
	private static final int EXCHANGE_TOPIC_LIST_ID = EXCHANGE_TOPIC_LIST + 1;
	
	private static final int CIRCLE_TOPIC = 5 << BASE; // 对应CircleTopic
	private static final int CIRCLE_TOPIC_ID = CIRCLE_TOPIC + 1;
	private static final int CIRCLE_TOPIC_LIST = 6 << BASE; // 对应CircleTopicList
	private static final int CIRCLE_TOPIC_LIST_ID = CIRCLE_TOPIC_LIST + 1;
	
	private static final int CIRCLE_MEMBER_DETAIL = 7 << BASE; // CircleMemberDetail
	private static final int CIRCLE_MEMBER_DETAIL_ID = CIRCLE_MEMBER_DETAIL + 1;
	
	private static final int ACCOUNT = 8 << BASE; // Accounts
	private static final int ACCOUNT_ID = ACCOUNT + 1;
	
	private static final int FEEDBACK = 9 << BASE; // Feedback
	private static final int FEEDBACK_ID = FEEDBACK + 1;
	
	private static final int QUANPHOTO = 10 << BASE; // CircleQuanDetail
	private static final int QUANPHOTO_ID = QUANPHOTO + 1;
	
	private static final int MY_MEMO = 1 << BASE; // 备忘录模块
	private static final int MY_MEMO_ID = MY_MEMO + 1;

	private static final int ZHT = 11 << BASE;
	private static final int ZHT_ID = ZHT + 1;

	/**
	 * Maps each path under the provider's authority to its code; "#" accepts only a numeric
	 * segment, so path/# URIs always carry a digit id, and a URI matching nothing yields NO_MATCH
	 * (-1).
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		sURIMatcher
				.addURI("com.alnorix.bestjoy.bjnote.provider", "mycard", MY_CARD);
		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "mycard/#",
				MY_CARD_ID);
		
		// The path here is "receive" while mTables names the table "received"; the code, not the
		// path, picks the table.
		sURIMatcher
		.addURI("com.alnorix.bestjoy.bjnote.provider", "receive", RECEIVED_CONTACT);
		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "receive/#",
				RECEIVED_CONTACT_ID);
		
		
		sURIMatcher
		.addURI("com.alnorix.bestjoy.bjnote.provider", "exchangetopic", EXCHANGE_TOPIC);
		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "exchangetopic/#",
				EXCHANGE_TOPIC_ID);
		sURIMatcher
		.addURI("com.alnorix.bestjoy.bjnote.provider", "exchangetopiclist", EXCHANGE_TOPIC_LIST);
		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "exchangetopiclist/#",
				EXCHANGE_TOPIC_LIST_ID);
		
		
		sURIMatcher
		.addURI("com.alnorix.bestjoy.bjnote.provider", "circletopic", CIRCLE_TOPIC);
		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "circletopic/#",
				CIRCLE_TOPIC_ID);
		sURIMatcher
		.addURI("com.alnorix.bestjoy.bjnote.provider", "circletopiclist", CIRCLE_TOPIC_LIST);
		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "circletopiclist/#",
				CIRCLE_TOPIC_LIST_ID);
		
		
		sURIMatcher
		.addURI("com.alnorix.bestjoy.bjnote.provider", "circlememberdetail", CIRCLE_MEMBER_DETAIL);
		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "circlememberdetail/#",
				CIRCLE_MEMBER_DETAIL_ID);
		
		sURIMatcher
		.addURI("com.alnorix.bestjoy.bjnote.provider", "accounts", ACCOUNT);
		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "accounts/#",
				ACCOUNT_ID);
		
		sURIMatcher
		.addURI("com.alnorix.bestjoy.bjnote.provider", "feedback", FEEDBACK);
		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "feedback/#",
				FEEDBACK_ID);
		
		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "quanphoto", QUANPHOTO);
		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "quanphoto/#",
				QUANPHOTO_ID);
		
		

		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "zht", ZHT);
		sURIMatcher.addURI("com.alnorix.bestjoy.bjnote.provider", "zht/#", ZHT_ID);
		

		
	
	}
	/**
	 * Resolves a URI to its match code, throwing IllegalArgumentException for an unknown URI so no
	 * caller goes on with a negative index into mTables; methodName only labels the debug log.
	 */
	private static int findMatch(Uri uri, String methodName) {
		int match = sURIMatcher.match(uri);
		if (match < 0) {
			throw new IllegalArgumentException("Unknown uri: " + uri);
		} else {
		     DebugLogger.logD(TAG, methodName + ": uri=" + uri + ", match is "
						+ match);
			return match;
		}
	}

	/**
	 * Notify any existing URIs of the matched table that have changed
	 * 
	 * @param match
	 *            The Uri type
	 */
	private void notifyChange(int match) {
	    Context context = getContext();

		// Root provider URI, used only if the match is none of the cases below.
		Uri notify = BjnoteContent.CONTENT_URI;
		switch (match) {
		// The list and single-row codes of a table share one notification URI, so a change to any
		// row is reported against the table's base URI.
		case MY_CARD:
		case MY_CARD_ID:
			notify = BjnoteContent.MyCard.CONTENT_URI;
			break;
		case RECEIVED_CONTACT:
		case RECEIVED_CONTACT_ID:
			notify = BjnoteContent.ReceivedContact.CONTENT_URI;
			break;
		case EXCHANGE_TOPIC:
		case EXCHANGE_TOPIC_ID:
			notify = BjnoteContent.ExchangeTopic.CONTENT_URI;
			break;
		case EXCHANGE_TOPIC_LIST:
		case EXCHANGE_TOPIC_LIST_ID:
			notify = BjnoteContent.ExchangeTopicList.CONTENT_URI;
			break;
		case CIRCLE_TOPIC:
		case CIRCLE_TOPIC_ID:
			notify = BjnoteContent.CircleTopic.CONTENT_URI;
			break;
		case CIRCLE_TOPIC_LIST:
		case CIRCLE_TOPIC_LIST_ID:
			notify = BjnoteContent.CircleTopicList.CONTENT_URI;
			break;
		case CIRCLE_MEMBER_DETAIL:
		case CIRCLE_MEMBER_DETAIL_ID:
			notify = BjnoteContent.CircleMemberDetail.CONTENT_URI;
			break;
		case ACCOUNT:
		case ACCOUNT_ID:
			notify = BjnoteContent.Accounts.CONTENT_URI;
			break;	
		case FEEDBACK:
		case FEEDBACK_ID:
			notify = BjnoteContent.Feedback.CONTENT_URI;
			break;	
		case QUANPHOTO:
		case QUANPHOTO_ID:
			notify = BjnoteContent.CircleQuanDetail.CONTENT_URI;
			break;	
		case ZHT:
		case ZHT_ID:
			notify = BjnoteContent.ZHT.CONTENT_URI;
			break;	
		
		}
		
		// Passing a null observer excludes no one, so every registered observer is notified,
		// including the caller's own.
		context.getContentResolver().notifyChange(notify, null);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = findMatch(uri, "delete");

		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);
		// Table from the high bits, e.g. CIRCLE_TOPIC_ID = (5 << 12) + 1 = 20481 shifts back to 5,
		// which is "circle".
		String table = mTables[match >> BASE];

		DebugLogger.logProvider(TAG, "delete data from table " + table);
		int count = 0;
		// Every registered code falls through to one delete; buildSelection adds the _id condition
		// only for the single-row codes.
		switch (match) {
		case MY_CARD:
		case RECEIVED_CONTACT:
		case EXCHANGE_TOPIC:
		case EXCHANGE_TOPIC_LIST:
		case CIRCLE_TOPIC:
		case CIRCLE_TOPIC_LIST:
		case CIRCLE_MEMBER_DETAIL:
		case ACCOUNT:
		case FEEDBACK:
		case QUANPHOTO:
		case MY_CARD_ID:
		case RECEIVED_CONTACT_ID:
		case EXCHANGE_TOPIC_ID:
		case EXCHANGE_TOPIC_LIST_ID:
		case CIRCLE_TOPIC_ID:
		case CIRCLE_TOPIC_LIST_ID:
		case CIRCLE_MEMBER_DETAIL_ID:
		case ACCOUNT_ID:
		case FEEDBACK_ID:
		case QUANPHOTO_ID:
		case ZHT:
		case ZHT_ID:
			// For .../mycard/7 with selection "name=?" this becomes "_id=7 and name=?";
			// selectionArgs stay as given because the id is written into the SQL itself.
			selection = buildSelection(match, uri, selection);
			count = db.delete(table, selection, selectionArgs);
			break;
		}
		// Observers are told only when at least one row was removed.
		if (count > 0) {
			notifyChange(match);
		}

		return count;

	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri ret = null;
		int match = findMatch(uri, "insert");

		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);
		String table = mTables[match >> BASE];

		DebugLogger.logProvider(TAG, "insert values into table " + table);
		
		if (values.containsKey(BaseColumns._ID)) {//插入的时候不能指定这个字段
			values.remove(BaseColumns._ID);
		}
		// SQLiteDatabase.insert returns -1 on failure, so the check below then skips notification
		// and leaves ret null; otherwise the row id comes from the database, since _id was removed
		// above.
		long id = db.insert(table, null, values);
		if (id > 0) {
             
		     notifyChange(match);
			// The new id is appended to the caller's URI, e.g. .../feedback plus id 12 gives
			// .../feedback/12.
			ret = ContentUris.withAppendedId(uri, id);
		}
		return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		int match = findMatch(uri, "query");

		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);
		String table = mTables[match >> BASE];
		
		DebugLogger.logProvider(TAG, "query table " + table);
		// Every registered pattern has one segment or two, so more than one means the path/# form;
		// unlike update and delete, the id here is bound as an argument instead of being written
		// into the SQL.
		if (uri.getPathSegments().size() > 1) {
			// table/#: the row of that id alone, within the caller's selection
			selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
		}

		// Every registered code reaches the same query, so only the table and the possibly
		// narrowed selection decide which rows come back.
		switch (match) {
		case MY_CARD:
		case RECEIVED_CONTACT:
		case EXCHANGE_TOPIC:
		case EXCHANGE_TOPIC_LIST:
		case CIRCLE_TOPIC:
		case CIRCLE_TOPIC_LIST:
		case CIRCLE_MEMBER_DETAIL:
		case ACCOUNT:
		case FEEDBACK:
		case QUANPHOTO:
		case MY_CARD_ID:
		case RECEIVED_CONTACT_ID:
		case EXCHANGE_TOPIC_ID:
		case EXCHANGE_TOPIC_LIST_ID:
		case CIRCLE_TOPIC_ID:
		case CIRCLE_TOPIC_LIST_ID:
		case CIRCLE_MEMBER_DETAIL_ID:
		case ACCOUNT_ID:
		case FEEDBACK_ID:
		case QUANPHOTO_ID:
		case ZHT:
		case ZHT_ID:
		    cursor = db.query(table, projection, selection, selectionArgs, null, null,
					sortOrder);
			break;
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int match = findMatch(uri, "update");

		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);
		String table = mTables[match >> BASE];
		DebugLogger.logProvider(TAG, "update data for table " + table);
		int count = 0;
		// As in delete, every registered code takes one path, and buildSelection pins the
		// single-row codes to their id.
		switch (match) {
		case MY_CARD:
		case RECEIVED_CONTACT:
		case EXCHANGE_TOPIC:
		case EXCHANGE_TOPIC_LIST:
		case CIRCLE_TOPIC:
		case CIRCLE_TOPIC_LIST:
		case CIRCLE_MEMBER_DETAIL:
		case ACCOUNT:
		case FEEDBACK:
		case QUANPHOTO:
		case MY_CARD_ID:
		case RECEIVED_CONTACT_ID:
		case EXCHANGE_TOPIC_ID:
		case EXCHANGE_TOPIC_LIST_ID:
		case CIRCLE_TOPIC_ID:
		case CIRCLE_TOPIC_LIST_ID:
		case CIRCLE_MEMBER_DETAIL_ID:
		case ACCOUNT_ID:
		case FEEDBACK_ID:
		case QUANPHOTO_ID:
		case ZHT:
		case ZHT_ID:
		    selection = buildSelection(match, uri, selection);
		    count = db.update(table, values, selection, selectionArgs);
			break;
		}
		
		// A zero count, including a selection that matched nothing, sends no notification.
		if (count > 0) {
		     notifyChange(match);
		}
		return count;
	}

	/**
	 * Returns the caller's selection unchanged for list codes. For single-row codes it prefixes
	 * "_id=<id>" and joins any non-empty selection with "and", so the id always restricts the
	 * rows.
	 */
	private String buildSelection(int match, Uri uri, String selection) {
		long id = -1;
		switch (match) {
		case MY_CARD_ID:
		case RECEIVED_CONTACT_ID:
		case EXCHANGE_TOPIC_ID:
		case EXCHANGE_TOPIC_LIST_ID:
		case CIRCLE_TOPIC_ID:
		case CIRCLE_TOPIC_LIST_ID:
		case CIRCLE_MEMBER_DETAIL_ID:
		case ACCOUNT_ID:
		case FEEDBACK_ID:
		case QUANPHOTO_ID:
		case ZHT_ID:
			try {
				// parseId reads the last path segment; if that throws, id stays -1 and the
				// selection is returned without the id condition.
				id = ContentUris.parseId(uri);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			break;
		}
		if (id != -1) {
			DebugLogger.logProvider(TAG, "find id from Uri#" + id);
			StringBuilder sb = new StringBuilder();
			sb.append(BaseColumns._ID);
			sb.append("=").append(id);
			if (!TextUtils.isEmpty(selection)) {
				sb.append(" and ").append(selection);
			}
			DebugLogger.logProvider(TAG, "rebuild selection#" + sb.toString());
			return sb.toString();
		}
		
		return selection;
	}
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// Only the two photo detail codes serve files; any other code falls through to the
		// FileNotFoundException at the end.
		int match = findMatch(uri, "openFile");
		ParcelFileDescriptor p = null;
		switch (match) {
		case CIRCLE_MEMBER_DETAIL_ID:{
			// The number after the path is used as a position in the photo list held statically by
			// CircleMeMemberDetailsActivity, not as a table row id, and that entry is passed to
			// BJfileApp.getLargePhoto to get the File.
			long imageId = ContentUris.parseId(uri);
			File file = BJfileApp.getInstance().getLargePhoto(CircleMeMemberDetailsActivity.mPhotos.get((int)imageId));
			if (file.exists()) {
				// The file is opened read-only, whatever mode the caller asked for.
				p = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				return p;
			} else {
				DebugLogger.logE(TAG, "openFile can't find file " + file.getAbsolutePath());
			}
			break;
		}
		case QUANPHOTO_ID:{
			// Same lookup as above, but the position indexes the photo list inside
			// CircleMeQuanPhotoDetailsActivity.mExtraCircleMeQuanDetailPhotoInfo.
			long imageId = ContentUris.parseId(uri);
			File file = BJfileApp.getInstance().getLargePhoto(CircleMeQuanPhotoDetailsActivity.mExtraCircleMeQuanDetailPhotoInfo.mPhotos.get((int)imageId));
			if (file.exists()) {
				p = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				return p;
			} else {
				DebugLogger.logE(TAG, "openFile can't find file " + file.getAbsolutePath());
			}
			break;
		}
		}
		// Reached for non-photo codes and for photos whose file does not exist.
		throw new FileNotFoundException("no Image found for uri " + uri);
	}
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException {
		// The base ContentProvider implementation calls openFile and wraps its result, so photo
		// URIs resolve the same way through either entry point.
		return super.openAssetFile(uri, mode);
	}
	
}

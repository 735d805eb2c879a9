/*
 * Defines and versions the SQLite schema of bjnote.db. Its column-name constants are shared with
 * the code that queries these tables. onCreate builds twelve tables and four triggers, and
 * onUpgrade migrates files written at an older version. Callers get handles through the
 * synchronized open methods, which cache one writable and one readable handle and fetch a new one
 * after a close; closeDatabase releases both. The triggers keep accounts.card_count in step with
 * inserts and deletes on mycard, and clear the default flag of other accounts when one is inserted
 * or its flag is updated.
 */
package com.google.zxing.client.android.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnorix.bestjoy.bjnote.DebugLogger;

/**
 * 记录保存联系人相关信息
 *
 */
public final class ContactsDBHelper extends SQLiteOpenHelper {
	
	/**
	 * Tag passed to DebugLogger in onCreate and onUpgrade.
	 */
	private static final String TAG = "ContactsDBHelper";
	
	private static final String DB_NAME = "bjnote.db";
	/**
	 * Android compares this with the version stored in the file: a new file runs onCreate, and a
	 * file at 19 or below runs onUpgrade. Raising this number needs a matching branch in
	 * onUpgrade, because no branch there handles version 20 or above.
	 */
	private static final int DB_VERSION = 20;

	/**
	 * Cached handles, guarded by the instance lock of the synchronized methods; a null or closed
	 * handle makes the next open call ask the helper again.
	 */
	private SQLiteDatabase mWritableDatabase; 
	private SQLiteDatabase mReadableDatabase;
	public ContactsDBHelper(Context context) {
		 super(context, DB_NAME, null, DB_VERSION);
	}
	

	/**
	 * Creates the handle on the first call, then returns the same cached one until it is closed
	 * (both handles are one database). Synchronized so two threads cannot both create it.
	 */
	public synchronized SQLiteDatabase openWritableDatabase() {
		if (mWritableDatabase == null || !mWritableDatabase.isOpen()) {
			mWritableDatabase = this.getWritableDatabase();
		}
		return mWritableDatabase;
	}
	
	/**
	 * Same caching rule as openWritableDatabase, applied to the readable handle.
	 */
	public synchronized SQLiteDatabase openReadableDatabase() {
		if (mReadableDatabase==null || !mReadableDatabase.isOpen()) {
			mReadableDatabase = this.getReadableDatabase();
		}
		return mReadableDatabase;
	}
	
	/**
	 * Setting the field to null after closing makes the next openReadableDatabase fetch a fresh
	 * handle instead of returning a closed one; calling it twice, or before any open, does
	 * nothing.
	 */
	public synchronized void closeReadableDatabase() {
		if (mReadableDatabase != null && mReadableDatabase.isOpen()) {
			mReadableDatabase.close();
			mReadableDatabase = null;
		}
	}
	
	/**
	 * Same rule as closeReadableDatabase, for the writable handle.
	 */
	public synchronized void closeWritableDatabase() {
		if (mWritableDatabase != null && mWritableDatabase.isOpen()) {
			mWritableDatabase.close();
			mWritableDatabase = null;
		}
	}

	/**
	 * Closes the readable handle first, then the writable one; either step is a no-op for a handle
	 * that is already closed or was never opened.
	 */
	public synchronized void closeDatabase() {
		closeReadableDatabase();
		closeWritableDatabase();
	}
	// for table memo
	public static final String TABLE_NAME_MEMO = "memo";
	/**
	 * Primary key of every table built here; "_id" is the column name Android cursor adapters
	 * require.
	 */
	public static final String CONTACT_ID = "_id";
	public static final String CONTACT_NAME = "name";
	public static final String CONTACT_TEL = "tel";
	public static final String CONTACT_BID = "bid";
	public static final String CONTACT_EMAIL = "email";
	public static final String CONTACT_ADDRESS = "address";
	public static final String CONTACT_FILTER = "filter";
	public static final String CONTACT_ORG = "org";
	public static final String CONTACT_DATE = "date";
	public static final String CONTACT_PASSWORD = "password";
	public static final String CONTACT_NOTE = "note";
	public static final String CONTACT_TYPE = "type";
	public static final String CONTACT_TITLE = "title";
	//-----------------------------------

	//for table zht
	public static final String TABLE_NAME_ZHT = "zht";
	public static final String ZHT_ID = "zhid";
	//----------------------------------

	//for table mycard
	public static final String TABLE_NAME_MY_CARD = "mycard";
	/**
	 * Column in mycard naming the owning account; the card triggers compare it with accounts._id,
	 * not with accounts.pmd.
	 */
	public static final String CARD_ACCOUNT_MD = "account_pmd";
	public static final String CARD_ACCOUNT_PWD = "account_pwd";
	//----------------------------------
	
	public static final String TABLE_NAME_RECEIVED_CONTACT = "received";
	
	/**
	 * Integer column on the received table only, 0 unless an insert sets it.
	 */
	public static final String FLAG_DELETED = "deleted";
	//--------------for table bc_exchange------------
	public static final String TABLE_NAME_EXCHANGE_BC = "bc_exchange";
	public static final String TABLE_NAME_EXCHANGE_BC_LST = "bc_exchange_list";
	public static final String EXCHANGE_TOPIC_ID = "topic_id";
	public static final String EXCHANGE_TOPIC_SUBJECT = "topic_subject";
	public static final String EXCHANGE_TOPIC_PLACE = "topic_place";
	public static final String EXCHANGE_TOPIC_TIME = "topic_time";
	public static final String EXCHANGE_TOPIC_OWNER_MM = "topic_owner";
	public static final String EXCHANGE_TOPIC_CELL = "topic_cell";
	public static final String EXCHANGE_TOPIC_START_DATE = "topic_start_date";
	public static final String EXCHANGE_TOPIC_END_DATE = "topic_end_date";
	public static final String EXCHANGE_TOPIC_PASSWORD = "topic_password";
	/**
	 * Same string as CIRCLE_TOPIC_QUERY; the two constants name columns in different tables.
	 */
	public static final String EXCHANGE_TOPIC_QUERY = "topic_query";
	//----------------------------------------------------------------
	
	
	
	//--------------for table circle------------
	public static final String TABLE_NAME_CIRCLE_TOPIC = "circle";
	public static final String TABLE_NAME_CIRCLE_TOPIC_LST = "circle_list";
	
	/**
	 * "pmd" is also the value of ACCOUNT_MD, and the feedback table uses it too.
	 */
	public static final String CIRCLE_PMD = "pmd";
	public static final String CIRCLE_QMD = "qmd";
	public static final String CIRCLE_NAME = "name";
	public static final String CIRCLE_COUNT = "qcount";
	public static final String CIRCLE_TOPIC_QUERY = "topic_query";
	//----------------------------------------------------------------
	
	
	//--------------for table circle_member_detail------------
	public static final String TABLE_NAME_CIRCLE_MEMBER_DETAIL = "circle_member_detail";
	
	public static final String CIRCLE_MEMBER_PHOTO_COUNT = "photoCount";
	/**
	 * Weibo and blog values are stored in the generic columns data1 and data2, so queries must use
	 * these constants and not the words.
	 */
	public static final String CIRCLE_MEMBER_WEIBO = "data1";
	public static final String CIRCLE_MEMBER_BLOG = "data2";
	public static final String CIRCLE_MEMBER_PHOTO = "photoName";
	
	//--------------for table circle_quan_detail------------
	public static final String TABLE_NAME_CIRCLE_QUAN_DETAIL = "circle_quan_detail";
	public static final String CIRCLE_QUAN_PHOTO_DESC = "desc";
	/**
	 * A value constant, not a column; no table here declares it.
	 */
	public static final String CIRCLE_QUAN_PHOTO_NO_DESC = "---";
	public static final String CIRCLE_QUAN_TAG = "tag";
	
	public static final String CIRCLE_QUAN_NAME = "name";
	public static final String CIRCLE_QUAN_SUMMARY = "summary";
	public static final String CIRCLE_QUAN_OWNER = "owner";
	
	//----------------------------------------------------------------
	//----------------------------------------------------------------
	
	//--------------for table accounts------------
	public static final String TABLE_NAME_ACCOUNTS = "accounts";
	/**
	 * ACCOUNT_TEL, ACCOUNT_PWD and ACCOUNT_NAME share their strings with CONTACT_TEL,
	 * CONTACT_PASSWORD and CONTACT_NAME.
	 */
	public static final String ACCOUNT_TEL = "tel";
	public static final String ACCOUNT_MD = "pmd";
	public static final String ACCOUNT_PWD = "password";
	/**
	 * Defaults to 1 in accounts, so a new account is marked default unless the insert supplies 0.
	 */
	public static final String ACCOUNT_DEFAULT = "isDefault";
	/**
	 * Starts at 0 and is changed only by the mycard insert and delete triggers.
	 */
	public static final String ACCOUNT_CARD_COUNT = "card_count";
	public static final String ACCOUNT_NAME = "name";
	public static final String ACCOUNT_PHONES = "phones";
	public static final String ACCOUNT_HAS_PHOTO = "hasPhoto";
	
	//----------------feedback----------------------------
	public static final String TABLE_NAME_FEEDBACK = "feedback";
	public static final String FEEDBACK_FROM_NAME = "fromName";
	public static final String FEEDBACK_FROM_MD = "fromPmd";
	public static final String FEEDBACK_CONTENT = "content";
	public static final String FEEDBACK_CREATE = "createTime";

	@Override
	public void onCreate(SQLiteDatabase db) {
		DebugLogger.logD(TAG, "onCreate");
		// Unlike mycard, memo has no email or address column, so values written to both tables
		// must leave those two out for memo.
		String sql = "CREATE TABLE " + TABLE_NAME_MEMO + " (" + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				CONTACT_NAME + " TEXT, " +
				CONTACT_TEL + " TEXT, " +
				CONTACT_BID + " TEXT, " +
				CONTACT_ORG + " TEXT, " +
				CONTACT_DATE + " TEXT, " +
				CONTACT_PASSWORD + " TEXT, " +
				CONTACT_NOTE + " TEXT, " +
				CONTACT_TYPE + " TEXT, " +
				CONTACT_TITLE + " TEXT);";
		db.execSQL(sql);
		
		// The accounts table and its triggers are created before the mycard triggers that update
		// accounts. Any new table must be added here for fresh installs and also to onUpgrade for
		// existing files.
		createCardTable(db);
		createReceivedContactTable(db);
		createBusinessCardExchangeTable(db);
		createCircleTable(db);
		
		createCircleMemberDetailTable(db);
		createAccountTable(db);
		createTriggerForMyCardTable(db);
		createFeedbackTable(db);
		createCircleQuanDetailTable(db);
		createZhtTable(db);
	}
	/**
	 * mycard carries the owning account in account_pmd (NOT NULL, default 0) plus email and
	 * address columns that memo lacks.
	 */
	private void createCardTable(SQLiteDatabase db) {
		//create table for mycard
		String sql = "CREATE TABLE " + TABLE_NAME_MY_CARD + " (" + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				CARD_ACCOUNT_MD + " INTEGER  NOT NULL DEFAULT 0 CONSTRAINT fk_accounts_id REFERENCES accounts("+CARD_ACCOUNT_MD+"), " +
			    CARD_ACCOUNT_PWD + " TEXT, " +
				CONTACT_NAME + " TEXT, " +
				CONTACT_TEL + " TEXT, " +
				CONTACT_BID + " TEXT, " +
				CONTACT_EMAIL + " TEXT, " +
				CONTACT_ADDRESS + " TEXT, " +
				CONTACT_ORG + " TEXT, " +
				CONTACT_DATE + " TEXT, " +
				CONTACT_PASSWORD + " TEXT, " +
				CONTACT_NOTE + " TEXT, " +
				CONTACT_TYPE + " TEXT, " +
				CONTACT_TITLE + " TEXT);";
		db.execSQL(sql);
	}
	
	/**
	 * received adds a filter column and the deleted flag to the memo-style columns.
	 */
	private void createReceivedContactTable(SQLiteDatabase db) {
		//create table for received
		String sql = "CREATE TABLE " + TABLE_NAME_RECEIVED_CONTACT + " (" + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				CONTACT_NAME + " TEXT, " +
				CONTACT_TEL + " TEXT, " +
				CONTACT_FILTER + " TEXT, " +
				CONTACT_BID + " TEXT, " +
				CONTACT_ORG + " TEXT, " +
				CONTACT_DATE + " TEXT, " +
				CONTACT_PASSWORD + " TEXT, " +
				CONTACT_NOTE + " TEXT, " +
				CONTACT_TYPE + " TEXT, " +
				FLAG_DELETED + " INTEGER NOT NULL DEFAULT 0, " +
				CONTACT_TITLE + " TEXT);";
		db.execSQL(sql);
		
	}
	
	/**
	 * Topics go to bc_exchange and their cards go to bc_exchange_list. The two are linked only by
	 * matching topic_id text, since no constraint enforces the link.
	 */
	private void createBusinessCardExchangeTable(SQLiteDatabase db) {
		// create table for storing topic list
		String sql = "CREATE TABLE " + TABLE_NAME_EXCHANGE_BC + " (" + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				EXCHANGE_TOPIC_ID + " TEXT, " +
				EXCHANGE_TOPIC_PLACE + " TEXT, " +
				EXCHANGE_TOPIC_TIME + " TEXT, " +
				EXCHANGE_TOPIC_OWNER_MM + " TEXT, " +
				EXCHANGE_TOPIC_CELL + " TEXT, " +
				EXCHANGE_TOPIC_START_DATE + " TEXT, " +
				EXCHANGE_TOPIC_END_DATE + " TEXT, " +
				EXCHANGE_TOPIC_PASSWORD + " TEXT, " +
				EXCHANGE_TOPIC_SUBJECT + " TEXT, " +
				EXCHANGE_TOPIC_QUERY + " TEXT, " +
				CONTACT_TYPE + " TEXT, " +
				CONTACT_DATE + " TEXT);";
		db.execSQL(sql);

		// create table for store business card
		sql = "CREATE TABLE " + TABLE_NAME_EXCHANGE_BC_LST + " (" + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				EXCHANGE_TOPIC_ID + " TEXT, " +
				CONTACT_NAME + " TEXT, " +
				CONTACT_TEL + " TEXT, " +
				CONTACT_BID + " TEXT, " +
				CONTACT_ORG + " TEXT, " +
				CONTACT_DATE + " TEXT, " +
				CONTACT_NOTE + " TEXT, " +
				CONTACT_TYPE + " TEXT, " +
				CONTACT_TITLE + " TEXT);";
		db.execSQL(sql);
	}
	
	/**
	 * circle holds one row per qmd, and circle_list holds its members, linked by the same qmd text
	 * with no constraint.
	 */
	private void createCircleTable(SQLiteDatabase db) {
		// create table for storing topic list
		String sql = "CREATE TABLE " + TABLE_NAME_CIRCLE_TOPIC + " (" + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				CIRCLE_QMD + " TEXT, " +
				CIRCLE_NAME + " TEXT, " +
				CIRCLE_COUNT + " TEXT, " +
				CONTACT_DATE + " TEXT, " +
				CIRCLE_TOPIC_QUERY + " TEXT);";
		db.execSQL(sql);

		// create table for circle members
		sql = "CREATE TABLE " + TABLE_NAME_CIRCLE_TOPIC_LST + " (" + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				CIRCLE_QMD + " TEXT, " +
				CIRCLE_PMD + " TEXT, " +
				CONTACT_NAME + " TEXT, " +
				CONTACT_BID + " TEXT, " +
				CONTACT_DATE + " TEXT);";
		db.execSQL(sql);
	}
	/**
	 * Member details are looked up by the qmd and pmd pair; photoCount is the only integer column
	 * besides _id.
	 */
	private void createCircleMemberDetailTable(SQLiteDatabase db) {
		//create table for circle_member_detail
		String sql = "CREATE TABLE " + TABLE_NAME_CIRCLE_MEMBER_DETAIL + " (" + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				CIRCLE_QMD + " TEXT, " +
				CIRCLE_PMD + " TEXT, " +
				CONTACT_BID + " TEXT, " +
				CIRCLE_MEMBER_PHOTO + " TEXT, " +
				CIRCLE_MEMBER_PHOTO_COUNT + " INTEGER, " +
				CIRCLE_MEMBER_WEIBO + " TEXT, " +
				CIRCLE_MEMBER_BLOG + " TEXT, " +
                CONTACT_DATE + " TEXT);";
		db.execSQL(sql);
	}
	/**
	 * Reuses the member photo columns and adds desc, tag, name, summary and owner for each qmd.
	 */
	private void createCircleQuanDetailTable(SQLiteDatabase db) {
		//create table for circle_quan_detail
		String sql = "CREATE TABLE " + TABLE_NAME_CIRCLE_QUAN_DETAIL + " (" + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				CIRCLE_QMD + " TEXT, " +
				CIRCLE_MEMBER_PHOTO + " TEXT, " +
				CIRCLE_MEMBER_PHOTO_COUNT + " INTEGER, " +
				CIRCLE_QUAN_PHOTO_DESC + " TEXT, " +
				CIRCLE_QUAN_TAG + " TEXT, " +
				CIRCLE_QUAN_NAME + " TEXT, " +
				CIRCLE_QUAN_SUMMARY + " TEXT, " +
				CIRCLE_QUAN_OWNER + " TEXT, " +
                CONTACT_DATE + " TEXT);";
		db.execSQL(sql);
	}
	/**
	 * Feedback rows carry both qmd and pmd plus the sender's pmd and name in fromPmd and fromName.
	 */
	private void createFeedbackTable(SQLiteDatabase db) {
		//create table for feedback
		String sql = "CREATE TABLE " + TABLE_NAME_FEEDBACK + " (" + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				CIRCLE_QMD + " TEXT, " +
				CIRCLE_PMD + " TEXT, " +
				FEEDBACK_FROM_MD + " TEXT, " +
				FEEDBACK_FROM_NAME + " TEXT, " +
				FEEDBACK_CONTENT + " TEXT, " +
				FEEDBACK_CREATE + " TEXT, " +
				CONTACT_BID + " TEXT, " +
				CONTACT_NAME + " TEXT, " +
				CONTACT_NOTE + " TEXT, " +
				CONTACT_DATE + " TEXT);";
		db.execSQL(sql);
		
	}
	
	/**
	 * Example: inserting a mycard row with account_pmd 5 runs UPDATE accounts SET card_count =
	 * card_count+1 WHERE _id = 5, and deleting it subtracts 1 using the old row. Changing a card's
	 * account_pmd fires neither trigger, so the counts stay on the previous account.
	 */
	private void createTriggerForMyCardTable(SQLiteDatabase db) {
		String sql = "CREATE TRIGGER insert_contact_mycard AFTER INSERT  ON " + TABLE_NAME_MY_CARD + " BEGIN UPDATE " + TABLE_NAME_ACCOUNTS + " SET " + ACCOUNT_CARD_COUNT + " = " + ACCOUNT_CARD_COUNT + "+1 WHERE " + CONTACT_ID + " = new." + CARD_ACCOUNT_MD + "; END;";
		db.execSQL(sql);
		sql = "CREATE TRIGGER delete_contact_mycard AFTER DELETE  ON " + TABLE_NAME_MY_CARD + " BEGIN UPDATE " + TABLE_NAME_ACCOUNTS + " SET " + ACCOUNT_CARD_COUNT + " = " + ACCOUNT_CARD_COUNT + "-1 WHERE " + CONTACT_ID + " = old." + CARD_ACCOUNT_MD + "; END;";
		db.execSQL(sql);
	}
	/**
	 * 这里设置了一个触发器，让任何时候，如果设定了一个默认帐号，其他的都不是默认帐号了。
	 * @param db
	 */
	private void createTriggerForAccountTable(SQLiteDatabase db) {
		// Fires before every insert, whatever isDefault the new row carries, and zeroes isDefault
		// on default rows with a different pmd. Example: account A (pmd a, default 1) exists and B
		// (pmd b) is inserted; A becomes 0 and B gets 1 from the column default.
		String sql = "CREATE TRIGGER insert_account BEFORE INSERT  ON " + TABLE_NAME_ACCOUNTS + " BEGIN UPDATE " + TABLE_NAME_ACCOUNTS + " SET " + ACCOUNT_DEFAULT + " = 0 WHERE " + ACCOUNT_MD + " != new." + ACCOUNT_MD + " and " + ACCOUNT_DEFAULT + " = 1; END;";
		db.execSQL(sql);
		// Fires on any UPDATE whose SET lists isDefault, even one that sets it to 0. The WHERE
		// uses old.pmd, so rows sharing that pmd keep their flag.
		sql = "CREATE TRIGGER update_default_account BEFORE UPDATE OF "+ ACCOUNT_DEFAULT +"  ON " + TABLE_NAME_ACCOUNTS + " BEGIN UPDATE " + TABLE_NAME_ACCOUNTS + " SET " + ACCOUNT_DEFAULT + " = 0 WHERE " + ACCOUNT_MD + " != old." + ACCOUNT_MD + " and " + ACCOUNT_DEFAULT + " = 1; END;";
		db.execSQL(sql);
	}
	/**
	 * The triggers are created after the table because CREATE TRIGGER ... ON accounts fails if the
	 * table does not exist yet.
	 */
	private void createAccountTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_NAME_ACCOUNTS + " (" + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				ACCOUNT_MD + " TEXT, " +
				ACCOUNT_TEL + " TEXT, " +
				ACCOUNT_PWD + " TEXT, " +
				ACCOUNT_DEFAULT + " INTEGER NOT NULL DEFAULT 1, " +
				ACCOUNT_CARD_COUNT + " INTEGER NOT NULL DEFAULT 0, " +
				ACCOUNT_NAME + " TEXT, " +
				ACCOUNT_PHONES + " TEXT, " +
				ACCOUNT_HAS_PHOTO + " INTEGER NOT NULL DEFAULT 0, " +
				CONTACT_DATE + " TEXT);";
		db.execSQL(sql);
		createTriggerForAccountTable(db);
	}
	
	/**
	 * zht is the only table that onUpgrade adds to a file at version 19.
	 */
	private void createZhtTable(SQLiteDatabase db) {
		// create table for store zht
		String sql = "CREATE TABLE " + TABLE_NAME_ZHT + " (" + CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				ZHT_ID + " TEXT, " +
				CONTACT_BID + " TEXT, " +
				CONTACT_TEL + " TEXT, " +
				CONTACT_DATE + " TEXT);";
		db.execSQL(sql);
	}
	
	/**
	 * Existing rows get NULL in the new column. Table and column are concatenated unquoted, so
	 * they must be plain identifiers such as the constants above.
	 */
	private void addTextColumn(SQLiteDatabase db, String table, String column) {
		String sql = "ALTER TABLE "+table+" ADD "+column+" TEXT";
		db.execSQL(sql);
	}
	/**
	 * Example: addIntColumn(db, "received", "deleted", 0) runs "ALTER TABLE received ADD deleted
	 * INTEGER NOT NULL DEFAULT 0". SQLite needs a non-null default to add a NOT NULL column, and
	 * existing rows take that value.
	 */
	private void addIntColumn(SQLiteDatabase db, String table, String column, int defaultValue) {
		String sql = "ALTER TABLE "+table+" ADD "+column+" INTEGER NOT NULL DEFAULT "+defaultValue;
		db.execSQL(sql);
		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLogger.logD(TAG, "onUpgrade oldVersion " + oldVersion + " newVersion " + newVersion);
		
		// A file at version 18 or below loses every row. All listed tables and triggers are
		// dropped, and onCreate then rebuilds the current schema, zht included.
		if (oldVersion <= 18) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MEMO);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MY_CARD);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_RECEIVED_CONTACT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_EXCHANGE_BC);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_EXCHANGE_BC_LST);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CIRCLE_TOPIC);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CIRCLE_TOPIC_LST);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CIRCLE_MEMBER_DETAIL);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ACCOUNTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_FEEDBACK);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CIRCLE_QUAN_DETAIL);
			db.execSQL("DROP TRIGGER IF EXISTS insert_contact_mycard");
			db.execSQL("DROP TRIGGER IF EXISTS delete_contact_mycard");
			db.execSQL("DROP TRIGGER IF EXISTS insert_account");
			db.execSQL("DROP TRIGGER IF EXISTS update_default_account");
			onCreate(db);
		}
		// A file at version 19 keeps its data and only gains zht; 19 fails the first test, so the
		// two branches never both run.
		if (oldVersion == 19) {
			createZhtTable(db);
		}
	}

}

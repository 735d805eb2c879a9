/*
 * Keeps a separate SQLite file, bestjoy_fastphoto.db, with a photo table (path, memo, date and
 * modified text) and a photo_day table of dates. Its column constants are shared with the code
 * that queries them. Any upgrade discards both tables and rebuilds them through onCreate.
 */
package com.google.zxing.client.android.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class FastPhotoDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "bestjoy_fastphoto.db";
	/**
	 * Raising this makes onUpgrade drop and recreate both tables, deleting every stored row.
	 */
	private static final int DB_VERSION = 1;

	public FastPhotoDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	
	//photo 表
	public static final String TABLE_NAME_PHOTO = "photo";
	public static final String PHOTO_ID = "_id";
	public static final String PHOTO_PATH = "path";
	public static final String PHOTO_DATE = "date";
	public static final String PHOTO_MODIFIED = "modified";
	public static final String PHOTO_MEMO = "memo";
	public static final String TABLE_NAME_PHOTO_DAY = "photo_day";
	//这个是记录原始数据的ID
	public static final String RAW_PHOTO_ID = "raw_id";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_NAME_PHOTO + " (" + PHOTO_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + PHOTO_PATH
				+ " TEXT, " + PHOTO_MEMO + " TEXT, " + PHOTO_DATE + " TEXT, "
				+ PHOTO_MODIFIED + " TEXT);";
		db.execSQL(sql);
		sql = "CREATE TABLE " + TABLE_NAME_PHOTO_DAY + " (" + PHOTO_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + PHOTO_DATE
				+ " TEXT);";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both tables are dropped whatever the old version was, because no per-version migration
		// exists here.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PHOTO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PHOTO_DAY);
		onCreate(db);
		
	}

}

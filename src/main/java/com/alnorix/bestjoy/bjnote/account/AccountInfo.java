/*
 * Parses an XML account description into an AccountInfo and stores it in the accounts content
 * provider. parseList reads an MD value and any number of non-empty mm strings from an "info"
 * document. It returns null when MD is absent or empty, or when parsing or reading fails.
 * saveInDatebase then inserts a row keyed by the "pmd" column when isExsited finds no row for that
 * MD, and otherwise updates the existing row.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.exchange.InfoInterfaceImpl;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AccountInfo extends InfoInterfaceImpl{
	/**
	 * Holds every non-empty mm text in document order; for example, <mm></mm><mm>y</mm> leaves
	 * just [y].
	 */
	public LinkedList<String> mMmList = new LinkedList<String>();
	public String mMd;
	private final static String TAG = "AccountInfo";
	public AccountInfo(){
	}
	
	public static AccountInfo parseList(InputStream is) {
		DebugLogger.logD(TAG, "Start parse");
		AccountInfo account = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is,"utf-8" );
			int type;
			String tag;
			InfoInterfaceImpl.beginDocument(parser, "info");
			
			account = new AccountInfo();
			while ((type=parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					tag = parser.getName();
					DebugLogger.logD(TAG, "Start tag "+tag);
					// Tag names are compared case-sensitively, so "md" or "MM" elements are
					// ignored.
					if ("MD".equals(tag)) {
						account.mMd = InfoInterfaceImpl.nextTextElement(parser);
					}else if("mm".equals(tag)){
						final String mmStr = InfoInterfaceImpl.nextTextElement(parser);
						if (!TextUtils.isEmpty(mmStr)) {
							DebugLogger.logD(TAG, "find mm "+mmStr);
							account.mMmList.add(mmStr);
						}
					}
				}
			}
			is.close();
			DebugLogger.logD(TAG, "End document");
			// A document holding mm entries but no non-empty MD still produces null, so callers
			// can rely on a non-null result carrying an MD.
			if (TextUtils.isEmpty(account.mMd)) {
				DebugLogger.logD(TAG, "no find MD tag");
				return null;
			}
			DebugLogger.logD(TAG, "get AccountInfo.mmList size "+account.mMmList.size());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			account = null;
		} catch (IOException e) {
			e.printStackTrace();
			account = null;
		}
		return account;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(TAG).append("AccountIfo");
		sb.append("\nMD=").append(mMd)
		.append("\nmmList=").append(mMmList.toString());
		return sb.toString();
	}
	
	public String toShortString() {
		StringBuilder sb = new StringBuilder(TAG).append("AccountIfo");
		sb.append("\nMD=").append(mMd)
		.append("\nmmListSize=").append(mMmList.size());
		return sb.toString();
	}

	public static final String ACCOUNT_MD_SELECTION = "pmd=?";
	@Override
	public boolean saveInDatebase(ContentResolver resolver, ContentValues addtionValues) {
		// The caller must pass a "tel" value; a missing map or key fails fast before any provider
		// access.
		if (addtionValues == null || !addtionValues.containsKey("tel")) {
			throw new IllegalArgumentException("you must supply ContactsDBHelper.ACCOUNT_TEL in addtion ContentValues.");
		}
		boolean insertOk = true;
		ContentValues cv = new ContentValues(11);
		cv.putAll(addtionValues);
		// This timestamp in milliseconds replaces any "date" the caller supplied.
		cv.put("date", new Date().getTime());
		// "pmd" is only written on insert; an update matches the row by MD and leaves its key
		// unchanged.
		if (!isExsited(resolver, mMd)) {
			cv.put("pmd", mMd);
			Uri uri = resolver.insert(BjnoteContent.Accounts.CONTENT_URI, cv);
			insertOk = uri == null ? false : true;
		}else {
			int count = resolver.update(BjnoteContent.Accounts.CONTENT_URI, cv, ACCOUNT_MD_SELECTION, new String[]{mMd});
			DebugLogger.logContactAsyncDownload(TAG, "md="+mMd+" has existed in datebase, we just update it UPDATE ok? "+(count > 0));
			// Succeeds when at least one row matched the MD selection.
			insertOk = count > 0 ? true : false;
		}
		return insertOk;
	}
	
	public static boolean isExsited(ContentResolver resolver, String md){
		boolean exsited = true;
		Cursor cursor = resolver.query(BjnoteContent.Accounts.CONTENT_URI, 
				null, 
				ACCOUNT_MD_SELECTION, 
				new String[]{md},
				null);
		// A null cursor is treated the same as an empty result, meaning the account does not
		// exist.
		if (cursor == null || cursor.getCount() <=0 ) {
			exsited = false;
		}
		if (cursor != null) {
			cursor.close();
		}
		return exsited;
	}
	
}

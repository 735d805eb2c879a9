/*
 * Turns an XML list response into records holding mZhtId and mMm, and stores each record in the
 * BjnoteContent.ZHT provider table. parseList builds the records from the stream. saveInDatebase
 * then writes one record, using isExsitedTopic to choose between insert and update. A row is
 * identified by the zhid, bid and tel columns together, matched with the three-placeholder
 * selection in ZhtCardInfoAdapter.
 */
package com.alnorix.bestjoy.bjnote.passbook.zht;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.exchange.InfoInterfaceImpl;
import com.alnorix.bestjoy.bjnote.exchange.PageInfo;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ZhtCardInfo extends InfoInterfaceImpl{
	private static final String TAG = "ZhtCardInfo";
	public String mZhtId;
	public String mMm;
	
	public ZhtCardInfo() {
		
	}
	
	public ZhtCardInfo(String zhtId, String mm) {
		mZhtId = zhtId;
		mMm = mm;
	}

	/**
	 * Walks the pull events after beginDocument has been called with root name "zhanhui". Each
	 * "eachzhanhui" start tag opens a new record, "zhanid" and "GuestMM" fill its fields via
	 * nextTextElement, and the matching end tag appends it. For example, two eachzhanhui elements
	 * give a list of size 2. pageInfo is not read.
	 */
	public static List<ZhtCardInfo> parseList(InputStream is, PageInfo pageInfo) {
		DebugLogger.logExchangeBCParse(TAG, "Start parse");
		List<ZhtCardInfo> contactInfoList = new LinkedList<ZhtCardInfo>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "utf-8");
			String tagName = null;
			ZhtCardInfo contactInfo = null;
			beginDocument(parser, "zhanhui");
			while (true) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					DebugLogger.logExchangeBCParse(TAG, "Start tag " + tagName);
					// "zhanid" and "GuestMM" are only expected after an "eachzhanhui" start tag,
					// because contactInfo is assigned only here.
					if ("eachzhanhui".equals(tagName)) {
						DebugLogger.logExchangeBCParse(TAG, "new ZhtCardInfo");
						contactInfo = new ZhtCardInfo();
					} else if ("zhanid".equals(tagName)) {
						contactInfo.mZhtId = nextTextElement(parser);
					} else if ("GuestMM".equals(tagName)) {
						contactInfo.mMm = nextTextElement(parser);
					} 
					break;
				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					if ("eachzhanhui".equals(tagName)) {
						DebugLogger.logExchangeBCParse(TAG, "add ZhtCardInfo");
						// Resetting to null after adding means a repeated end tag cannot append
						// the same record twice.
						if (contactInfo != null) {
							contactInfoList.add(contactInfo);
							contactInfo = null;
						}
					}
					break;
				default:
					break;
				}
			}
			is.close();
			DebugLogger.logExchangeBCParse(TAG, "End document");
			DebugLogger.logExchangeBCParse(TAG, "get ZhtCardInfo size is " + contactInfoList.size());
			return contactInfoList;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A parse or read error returns null rather than a partial list, so callers can tell
		// failure apart from an empty result.
		return null;
	}
	
	@Override
	public boolean saveInDatebase(ContentResolver resolver, ContentValues addtion) {
		ContentValues values = new ContentValues(11);
		boolean saved = true;
		String tel = addtion.getAsString("tel");
		if (!isExsitedTopic(resolver, mZhtId, mMm, tel)) {
			values.putAll(addtion);
			values.put("zhid", mZhtId);
			values.put("bid", mMm);
			values.put("date", System.currentTimeMillis());
			Uri uri = resolver.insert(BjnoteContent.ZHT.CONTENT_URI, values);
			if (uri == null) {
				saved = false;
			}
		} else {
			values.put("date", System.currentTimeMillis());
			DebugLogger.logContactAsyncDownload(TAG, mZhtId +" has existed in datebase, we just update it ");
			int retv = resolver.update(BjnoteContent.ZHT.CONTENT_URI, values, ZhtCardInfoAdapter.ZHTID_BID_TEL_SELECTION, new String[] {mZhtId, mMm, tel});
			if (retv <= 0) {
				saved = false;
			}
		}
		return saved;
	}
	
	/**
	 * Fetches only the ID column for rows matching zhid, bid and tel in that argument order. It
	 * reports true when at least one row matches; a null cursor counts as no match.
	 */
	public static boolean isExsitedTopic(ContentResolver resolver, String zhtId, String mm, String tel) {
		boolean exsited = false;
        Cursor cursor =
            resolver.query(BjnoteContent.ZHT.CONTENT_URI, BjnoteContent.ID_PROJECTION, ZhtCardInfoAdapter.ZHTID_BID_TEL_SELECTION, new String[] {zhtId, mm, tel}, null);
        
        if (cursor != null && cursor.getCount() > 0) {
        	exsited = true;
        } 

        // The cursor is closed on every path once it exists, after its count has been read.
        if (cursor != null) {
            cursor.close();
        }
	    return exsited;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(TAG).append("\n");
		builder.append("mZhtId=").append(mZhtId).append("\n");
		builder.append("mMm=").append(mMm);
		return builder.toString();
	}
}

/*
 * Parses a paged XML list of circle members and stores each one as a row under the CircleTopicList
 * content URI. parseList creates a member on each opening Person tag, fills its pid, name and mm
 * from the PMD, PNAME and MM elements, and adds it on the closing tag; a vcfcount element sets the
 * page total. saveInDatebase then writes one member, keyed by the circle id in qmd and the mm
 * value in bid, inserting a new row or updating the existing one.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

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

public class CircleMemberInfo extends InfoInterfaceImpl {
	private static final String TAG = "CircleTopicInfo";

	public String mPid;
	public String mName;
	/**
	 * Written to the bid column and, together with qmd, identifies the member's row.
	 */
	public String mMm;
	
	public CircleMemberInfo() {
		
	}
	
	public CircleMemberInfo(String pid, String name, String mm) {
		super();
		mName = name;
		mPid = pid;
		mMm = mm;
	}

	public static List<CircleMemberInfo> parseList(InputStream inputStream, PageInfo pageInfo) {
		DebugLogger.logExchangeBCParse(TAG, "Start parse");
		List<CircleMemberInfo> infos = new LinkedList<CircleMemberInfo>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(inputStream, "utf-8");

			// Null until a Person tag opens and reset to null once the member is added, so a
			// closing Person with no opening one adds nothing.
			CircleMemberInfo info = null;
			beginDocument(xmlParser, "People");

			String tagName = null;
			while (true) {
				int type = xmlParser.next();
				if (type == XmlPullParser.END_DOCUMENT) {
					break;
				} else if (type == XmlPullParser.START_TAG) {
					tagName = xmlParser.getName();
					DebugLogger.logExchangeBCParse(TAG, "Start tag " + tagName);
					if ("Person".equals(tagName)) {
						DebugLogger.logExchangeBCParse(TAG, "new CircleMemberInfo");
						info = new CircleMemberInfo();
					} else if ("vcfcount".equals(tagName)) {
						// Non-numeric text sets the page total to 0; with a null pageInfo the
						// element is skipped.
						if (pageInfo != null) {
							String count = InfoInterfaceImpl.nextTextElement(xmlParser);
							long vcfcount = 0;
							try {
								vcfcount = Long.parseLong(count);
							} catch (NumberFormatException e) {

							}
							pageInfo.mTotalCount = vcfcount;
						}
					} else if ("PMD".equals(tagName)) {
						info.mPid = nextTextElement(xmlParser);
					} else if ("PNAME".equals(tagName)) {
						info.mName = nextTextElement(xmlParser);
					} else if ("MM".equals(tagName)) {
						info.mMm = nextTextElement(xmlParser);
					}
				} else if (type == XmlPullParser.END_TAG) {
					tagName = xmlParser.getName();
					if ("Person".equals(tagName)) {
						DebugLogger.logExchangeBCParse(TAG, "add CircleMemberInfo");
						if (info != null) {
							infos.add(info);
							info = null;
						}
					}
				}
			}
			inputStream.close();
			DebugLogger.logExchangeBCParse(TAG, "End document");
			DebugLogger.logExchangeBCParse(TAG, "get CircleMemberInfoList size is " + infos.size());
			return infos;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Unlike the detail photo parser, a parse or read error returns null rather than a partial
		// list, so callers must check for null.
		return null;
	}

	@Override
	public boolean saveInDatebase(ContentResolver resolver, ContentValues addtion) {
		boolean success = true;
		// qmd is the only required key; it scopes the existence check to one circle.
		if (addtion.containsKey("qmd")) {
			
		} else {
			throw new RuntimeException("param addtion must containsKey ContactsDBHelper.CIRCLE_ID");
		}
		String circleid = addtion.getAsString("qmd");
		final ContentValues values = new ContentValues(11);
		values.put("name", mName);
		values.put("bid", mMm);
		values.put("pmd", mPid);
		// Keys in addtion override the name, bid and pmd set above; date follows so it always
		// holds the save time.
		values.putAll(addtion);
		values.put("date", System.currentTimeMillis());
		
		// Inserts when no row has this qmd and bid, otherwise updates every matching row; returns
		// false on a null insert Uri or zero rows updated.
		if (!isExsitedTopic(resolver, circleid, mMm)) {
			Uri resultUri = resolver.insert(BjnoteContent.CircleTopicList.CONTENT_URI, values);
			if (resultUri == null) {
				success = false;
			}
		} else {
			DebugLogger.logContactAsyncDownload(TAG, mMm + " has existed in datebase, we just update it for qmd " + circleid);
			int count = resolver.update(BjnoteContent.CircleTopicList.CONTENT_URI, values, "qmd=? and bid=?", new String[] {circleid, mMm});
			if (count <= 0) {
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * True when at least one CircleTopicList row has both the given qmd and bid; a null cursor
	 * counts as absent, and any returned cursor is closed.
	 */
	public static boolean isExsitedTopic(ContentResolver resolver, String circleid, String mm) {
		boolean isExsited = false;

		Cursor cursor = resolver.query(BjnoteContent.CircleTopicList.CONTENT_URI, BjnoteContent.ID_PROJECTION, "qmd=? and bid=?", new String[] {circleid, mm}, null);

		if (cursor != null && cursor.getCount() > 0) {
			isExsited = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return isExsited;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Person").append("\nmName=").append(mName)
		.append("\nmMm=").append(mMm)
		.append("\nmPid=").append(mPid);
		return builder.toString();
	}

	
}

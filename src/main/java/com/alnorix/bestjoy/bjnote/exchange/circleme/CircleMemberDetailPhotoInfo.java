/*
 * Holds one circle member's detail (weibo and blog text, a photo count and a list of photo
 * addresses) and moves it between three forms: an XML response read by parseList, a content
 * provider row written by saveInDatebase, and a cursor row read back by
 * populateCircleMemberDetailPhotoInfo. The photo list is stored as one space-joined string and
 * split again on read, so convertListToString and convertStringToList must stay in step. Rows are
 * keyed by the qmd, pmd and bid values the caller passes in, and cursors must follow the adapter's
 * mProjection column order.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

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

public class CircleMemberDetailPhotoInfo extends InfoInterfaceImpl {
	private static final String TAG = "CircleTopicInfo";

	public String mWeibo;
	public String mBlog;
	/**
	 * Taken from the server's count element; it is parsed separately and is not derived from
	 * mPhotos.size().
	 */
	public int mPhotosCount;
	/**
	 * Stays non-null: every path either keeps this empty list or replaces it with one from
	 * convertStringToList, which never returns null.
	 */
	public LinkedList<String> mPhotos = new LinkedList<String>();

	/**
	 * Private, so instances come only from the factory and parser methods here.
	 */
	private CircleMemberDetailPhotoInfo() {
		super();
	}

	/**
	 * Reads only the first row; with a null cursor or no rows it returns an instance with null
	 * strings, zero count and an empty photo list. A non-null cursor is closed here either way, so
	 * the caller must not use it afterwards.
	 */
	public static CircleMemberDetailPhotoInfo populateCircleMemberDetailPhotoInfo(Cursor cursor) {
		CircleMemberDetailPhotoInfo info = new CircleMemberDetailPhotoInfo();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Blog comes from column 5 (data2) and weibo from column 6 (data1), matching where
				// saveInDatebase puts them.
				info.mBlog = cursor.getString(CircleMemberDetailPhotoInfoAdapter.INDEX_CIRCLE_MEMBER_BLOG);
				info.mWeibo = cursor.getString(CircleMemberDetailPhotoInfoAdapter.INDEX_CIRCLE_MEMBER_WEIBO);
				info.mPhotosCount = cursor.getInt(CircleMemberDetailPhotoInfoAdapter.INDEX_CIRCLE_MEMBER_PHOTO_COUNT);
				info.mPhotos = convertStringToList(cursor.getString(CircleMemberDetailPhotoInfoAdapter.INDEX_CIRCLE_MEMBER_PHOTO));
			}
			cursor.close();
		}
		return info;
	}

	public static List<CircleMemberDetailPhotoInfo> parseList(InputStream inputStream, PageInfo pageInfo) {
		DebugLogger.logExchangeBCParse(TAG, "Start parse");
		List<CircleMemberDetailPhotoInfo> infos = new LinkedList<CircleMemberDetailPhotoInfo>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xmlParser = factory.newPullParser();
			xmlParser.setInput(inputStream, "utf-8");

			beginDocument(xmlParser, "person");

			String tagName = null;
			// One instance is filled across the whole document and added when the closing person
			// tag is seen, then set to null, so a response yields at most one entry.
			CircleMemberDetailPhotoInfo info = new CircleMemberDetailPhotoInfo();
			while (true) {
				int type = xmlParser.next();
				if (type == XmlPullParser.END_DOCUMENT) {
					break;
				} else if (type == XmlPullParser.START_TAG) {
					tagName = xmlParser.getName();
					DebugLogger.logExchangeBCParse(TAG, "Start tag " + tagName);
					if ("vcfcount".equals(tagName)) {
						// A missing or non-numeric vcfcount sets the total to 0; with a null
						// pageInfo the element is skipped.
						if (pageInfo != null) {
							String count = InfoInterfaceImpl.nextTextElement(xmlParser);
							long vcfcount = 0;
							try {
								vcfcount = Long.parseLong(count);
							} catch (NumberFormatException e) {

							}
							pageInfo.mTotalCount = vcfcount;
						}
					} else if ("weibo".equals(tagName)) {
						info.mWeibo = nextTextElement(xmlParser);
					} else if ("blog".equals(tagName)) {
						info.mBlog = nextTextElement(xmlParser);
					} else if ("count".equals(tagName)) {
						// Non-numeric text such as "12a" falls back to 0 instead of aborting the
						// parse.
						String count = nextTextElement(xmlParser);
						try {
							info.mPhotosCount = Integer.parseInt(count);
						} catch (NumberFormatException e) {
							info.mPhotosCount = 0;
						}
					} else if ("photoaddr".equals(tagName)) {
						String photoaddr;
						DebugLogger.logExchangeBCParse(TAG, "add a photoaddr");
						photoaddr = nextTextElement(xmlParser);
						info.mPhotos.add(photoaddr);
					}
				} else if (type == XmlPullParser.END_TAG) {
					tagName = xmlParser.getName();
					if ("person".equals(tagName)) {
						DebugLogger.logExchangeBCParse(TAG, "add CircleMemberDetailPhotoInfo");
						if (info != null) {
							infos.add(info);
							info = null;
						}
					}
				}
			}
			inputStream.close();
			DebugLogger.logExchangeBCParse(TAG, "End document");
			DebugLogger.logExchangeBCParse(TAG, "get CircleMemberDetailPhotoList size is " + infos.size());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return infos;
	}

	@Override
	public boolean saveInDatebase(ContentResolver resolver, ContentValues addtion) {
		boolean success = true;
		// All three keys are required because they form both the stored row's identity and the
		// selection that finds an existing row.
		if (addtion.containsKey("qmd") && addtion.containsKey("pmd") && addtion.containsKey("bid")) {
			
		} else {
			throw new RuntimeException("param addtion must containsKey ContactsDBHelper.CIRCLE_ID、ContactsDBHelper.CIRCLE_PID and ContactsDBHelper.CONTACT_BID");
		}
		final String[] selectionArgs = new String[] { addtion.getAsString("qmd"), addtion.getAsString("pmd"), addtion.getAsString("bid") };
		final ContentValues values = new ContentValues(11);

		values.put("qmd", selectionArgs[0]);
		values.put("pmd", selectionArgs[1]);
		values.put("bid", selectionArgs[2]);
		values.put("data1", mWeibo);
		values.put("data2", mBlog);
		values.put("photoCount", mPhotosCount);
		values.put("photoName", convertListToString(mPhotos));
		// Added after the fields above, so any key in addtion, such as data1, replaces the value
		// taken from this object; date is put afterwards so it always holds the current time.
		values.putAll(addtion);
		values.put("date", System.currentTimeMillis());
		// Inserts when no row matches qmd, pmd and bid, otherwise updates every matching row;
		// success becomes false on a null insert Uri or an update that changed no rows.
		if (!isExsitedTopic(resolver, selectionArgs)) {
			Uri resultUri = resolver.insert(BjnoteContent.CircleMemberDetail.CONTENT_URI, values);
			if (resultUri == null) {
				success = false;
			}
		} else {
			DebugLogger.logContactAsyncDownload(TAG, selectionArgs[0] + "_" + selectionArgs[1] + "_" + selectionArgs[2] + " has existed in datebase, we just update it");
			int count = resolver.update(BjnoteContent.CircleMemberDetail.CONTENT_URI, values, CircleMemberDetailPhotoInfoAdapter.CIRCLE_MD_PMD_MM_SELECTION, selectionArgs);
			if (count <= 0) {
				success = false;
			}
		}
		return success;
	}

	/**
	 * True when at least one CircleMemberDetail row matches; selectionArgs must hold qmd, pmd and
	 * bid in that order, and a null cursor counts as not found.
	 */
	public static boolean isExsitedTopic(ContentResolver resolver, String[] selectionArgs) {
		boolean isExsited = false;

		Cursor cursor = resolver.query(BjnoteContent.CircleMemberDetail.CONTENT_URI, BjnoteContent.ID_PROJECTION, CircleMemberDetailPhotoInfoAdapter.CIRCLE_MD_PMD_MM_SELECTION,
				selectionArgs, null);

		if (cursor != null && cursor.getCount() > 0) {
			isExsited = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return isExsited;
	}

	/**
	 * Joins with a trailing space, e.g. ["a.jpg", "b.jpg"] becomes "a.jpg b.jpg "; a null or empty
	 * list yields null, so the column is stored empty.
	 */
	private static String convertListToString(List<String> list) {
		if (list == null || list.size() == 0) {
			return null;
		}

		final StringBuilder builder = new StringBuilder();
		for (String str : list) {
			builder.append(str).append(" ");
		}

		return builder.toString();
	}

	/**
	 * Inverse of convertListToString: String.split drops the trailing empty piece, so "a.jpg b.jpg
	 * " gives back two items, and null or empty text gives an empty list. An address containing a
	 * space would come back as several items.
	 */
	private static LinkedList<String> convertStringToList(String text) {
		final LinkedList<String> list = new LinkedList<String>();
		if (!TextUtils.isEmpty(text)) {
			String str[] = text.split(" ");
			int len = str.length;
			for (int i = 0; i < len; i++) {
				list.add(str[i]);
			}
		}
		return list;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PersonFile").append("\nWeibo=").append(mWeibo).append("\nBlog=").append(mBlog).append("\nPicSize=").append(mPhotosCount);
		return builder.toString();
	}

}

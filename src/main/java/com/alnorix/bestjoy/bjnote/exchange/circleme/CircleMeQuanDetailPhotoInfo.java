/*
 * Converts one circle's detail between XML from a stream, this object (text fields plus two
 * position-matched lists of photo names and descriptions) and a content-provider row. parseList
 * pulls tags in document order: a quan start tag creates the object, later tags fill it, and the
 * closing info tag adds it to the result. saveInDatebase writes the fields plus the caller's extra
 * values, then inserts or updates by qmd depending on isExsited. populateCircleQuanDetailPhotoInfo
 * reads the first row back by fixed column index. Both lists pass through convertListToString and
 * convertStringToList on the way to and from their single columns.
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

/**
 * Holds one circle's detail and its photos. Photo names and descriptions are stored in a single
 * column each, every entry followed by SEPARATOR.
 */
public class CircleMeQuanDetailPhotoInfo extends InfoInterfaceImpl{

	private static final String TAG = "CircleTopicInfo";
	
	public String mQuanTag;
	public String mQuanName;
	public String mQuanSummary;
	//群主
	public String mQuanControl;
	
	public int mPhotosCount;
	
	/**
	 * Photo names, one per paddr element in document order; the adapter reads mPhotoDescList at
	 * the same position, so entry i of both lists belongs to one photo.
	 */
	public LinkedList<String> mPhotos = new LinkedList<String>();
	public LinkedList<String> mPhotoDescList = new LinkedList<String>();
	/** Ends each stored photo name and description: a control character that XML text can't carry. */
	private static final String SEPARATOR = "\u001f";

	/**
	 * Instances come only from populateCircleQuanDetailPhotoInfo and parseList.
	 */
	private CircleMeQuanDetailPhotoInfo() {
	}

	/**
	 * Only the first row is read. A null or empty cursor gives an object with null fields and
	 * empty lists. The cursor is closed here, so the caller must not use it afterwards.
	 */
	public static CircleMeQuanDetailPhotoInfo populateCircleQuanDetailPhotoInfo(Cursor c){
		CircleMeQuanDetailPhotoInfo circleMdInfo = new CircleMeQuanDetailPhotoInfo();
		if (c != null) {
			if (c.moveToFirst()) {
				circleMdInfo.mQuanTag = c.getString(3);
				circleMdInfo.mQuanName = c.getString(4);
				circleMdInfo.mQuanSummary = c.getString(5);
				circleMdInfo.mQuanControl = c.getString(6);
				
				// Column 7, the stored photo count, is not read; the count is rebuilt from the
				// list size instead.
				circleMdInfo.mPhotos = convertStringToList(c.getString(8));
				circleMdInfo.mPhotosCount = circleMdInfo.mPhotos.size();
				circleMdInfo.mPhotoDescList = convertStringToList(c.getString(9));
			}
			c.close();
		}
		return circleMdInfo;
	}
	
	/**
	 * XML and IO errors are printed rather than thrown, so the caller gets whatever list was built
	 * up to that point, possibly empty.
	 */
	public static List<CircleMeQuanDetailPhotoInfo> parseList(InputStream in, PageInfo pageInfo) {
		DebugLogger.logExchangeBCParse(TAG, "Start parse");
		List<CircleMeQuanDetailPhotoInfo> list = new LinkedList<CircleMeQuanDetailPhotoInfo>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in, "utf-8");
			CircleMeQuanDetailPhotoInfo quanInfo = null;
			beginDocument(xpp, "info");
			while (true) {
				int type = xpp.next();
				if (type == XmlPullParser.END_DOCUMENT) {
					break;
				} else if (type == XmlPullParser.START_TAG) {
					String tag = xpp.getName();
					DebugLogger.logExchangeBCParse(TAG, "Start tag "+tag);
					if ("vcfcount".equals(tag)) {
						// With no pageInfo the vcfcount text is not read here and is passed over
						// by the loop as ordinary events.
						if (pageInfo != null) {
							String value = nextTextElement(xpp);
							// Non-numeric or missing text leaves the total at 0.
							long count = 0;
							try {
								count = Long.parseLong(value);
							} catch (NumberFormatException e) {
							}
							pageInfo.mTotalCount	= count;
						}
					} else if ("quan".equals(tag)) {
						// The tag, summary, qname, qcontrol, paddr and desc branches write into
						// this object, so those elements must follow a quan start tag.
						quanInfo = new CircleMeQuanDetailPhotoInfo();
					} else if ("tag".equals(tag)) {
						quanInfo.mQuanTag = nextTextElement(xpp);
					}  else if ("summary".equals(tag)) {
						quanInfo.mQuanSummary = nextTextElement(xpp);
					} else if ("qname".equals(tag)) {
						quanInfo.mQuanName = nextTextElement(xpp);
					} else if ("qcontrol".equals(tag)) {
						quanInfo.mQuanControl = nextTextElement(xpp);
					} else if ("paddr".equals(tag)) {
						DebugLogger.logExchangeBCParse(TAG, "add a photoaddr");
						quanInfo.mPhotos.add(nextTextElement(xpp));
					} else if ("desc".equals(tag)) {
						String content = nextTextElement(xpp);
						if (TextUtils.isEmpty(content)) {
							content = "---";
						}
						quanInfo.mPhotoDescList.add(content);
					}
				} else if (type == XmlPullParser.END_TAG) {
					String tag = xpp.getName();
					// The object is added only when info closes. Resetting quanInfo keeps it from
					// being added twice.
					if ("info".equals(tag)) {
						DebugLogger.logExchangeBCParse(TAG, "add CircleMeQuanDetailPhotoInfo");
						if (quanInfo != null) {
							list.add(quanInfo);
							quanInfo = null;
						}
					}
				}
			}
			in.close();
			DebugLogger.logExchangeBCParse(TAG, "End document");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	
	}
	
	@Override
	public boolean saveInDatebase(ContentResolver cr, ContentValues addtion) {
		boolean success = true;
		// qmd is required because it is the row's lookup key for both the existence check and the
		// update.
		if (!addtion.containsKey("qmd")) {
			throw new RuntimeException("param addtion must containsKey ContactsDBHelper.CIRCLE_QMD");
		}
		String qmd = addtion.getAsString("qmd");
		ContentValues values = new ContentValues(11);
		values.put("qmd", qmd);
		values.put("tag", mQuanTag);
		values.put("name", mQuanName);
		values.put("summary", mQuanSummary);
		values.put("owner", mQuanControl);
		values.put("photoCount", mPhotosCount);
		values.put("photoName", convertListToString(mPhotos));
		values.put("desc", convertListToString(mPhotoDescList));
		values.putAll(addtion);
		values.put("date", System.currentTimeMillis());
		
		// The existence check and the write are separate provider calls. Failure means insert
		// returned no URI or update matched no rows.
		if (!isExsited(cr, qmd)) {
			Uri uri = cr.insert(BjnoteContent.CircleQuanDetail.CONTENT_URI, values);
			if (uri == null) {
				success = false;
			}
		} else {
			DebugLogger.logContactAsyncDownload(TAG, qmd+" has existed in datebase, we just update it");
			int flag = cr.update(BjnoteContent.CircleQuanDetail.CONTENT_URI, values,
					"qmd=?", new String[]{qmd});
			if (flag <= 0) {
				success = false;
			}
		}
		return success;
	
	}

	/**
	 * Returns true only when the query gives a non-null cursor holding at least one row. It
	 * projects only ids, since only the row count matters.
	 */
	public static boolean isExsited(ContentResolver cr, String qmd) {
		Cursor c = null;
		boolean exsit = true;
		c = cr.query(BjnoteContent.CircleQuanDetail.CONTENT_URI, BjnoteContent.ID_PROJECTION, 
				"qmd=?", new String[]{qmd}, null);
		if (c == null || c.getCount() <= 0) {
			exsit = false;
		}
		
		if (c != null) {
			c.close();
		}
		return exsit;
	
	}
	
	/**
	 * An empty or null list gives null. Otherwise every entry is followed by SEPARATOR, so
	 * ["a","b"] becomes "a\u001fb\u001f"; descriptions may hold spaces.
	 */
	private static String convertListToString(List<String> list) {
		String result = null;
		if (list == null || list.size() == 0) {
			return result;
		}
		
		StringBuilder sb = new StringBuilder();
		for (String photo : list) {
			sb.append(photo);
			sb.append(SEPARATOR);
		}

		return sb.toString();
	}

	/**
	 * Null or empty input gives an empty list. "a\u001fb\u001f" splits to ["a","b"] because split
	 * drops the trailing empty string.
	 */
	private static LinkedList<String> convertStringToList(String source) {
		LinkedList<String> list = new LinkedList<String>();
		if (!TextUtils.isEmpty(source)) {
			String[] photos = source.split(SEPARATOR);
			for (String photo : photos) {
				list.add(photo);
			}
		}

		return list;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("QuanGallery").append("\n");
		sb.append("mQuanTag=").append(mQuanTag)
				.append("\n");
		sb.append("mQuanName=").append(mQuanName)
				.append("\n");
		sb.append("mQuanSummary=").append(mQuanSummary)
				.append("\n");
		sb.append("mQuanOwner=").append(mQuanControl)
				.append("\n");
		sb.append("mQuanGallerySize=").append(mPhotosCount);
		return sb.toString();
	}
}

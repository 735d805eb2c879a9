/*
 * Holds one exchanged business card record parsed from a server XML reply, and stores it in the
 * exchange topic list content provider. parseList walks a "vcfs" document with a pull parser. It
 * opens a new record at each "vcf" start tag, fills its fields from the child elements and appends
 * it at the matching "vcf" end tag. saveInDatebase first asks isExsited, so a card already stored
 * under the same topic id and mm is not inserted again.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 使用POST返回的名片信息的BEAN类
 *
 */
public class ExchangeContactInfo extends InfoInterfaceImpl{
	private static final String TAG = "ExchangeContactInfo";
	/**
	 * mMm is stored in the "bid" column, and together with mTopicId it forms the key that
	 * isExsited checks for duplicates.
	 */
	private String mName, mMm, mTel, mOrg, mTitle;
	private String mDate;
	private String mTopicId;
	/**
	 * 云上的链接
	 */
	private String mCloudUrl;
	
	public ExchangeContactInfo(){}
	
	/**
	 * mDate and mTopicId stay null here, so saving such a card writes a null date column.
	 */
	public ExchangeContactInfo(String name, String mm, String tel, String org, String title ){
		mName = name;
		mMm =mm;
		mOrg = org;
		mTel = tel;
		mTitle = title;
	}
	
	public ExchangeContactInfo(String name, String mm, String tel, String org, String title, String date, String topicId ){
		this(name, mm, tel, org, title);
		mDate = date;
		mTopicId = topicId;
	}
	
	/**
	 * Returns cards in document order, reading the stream as UTF-8 and closing it after a complete
	 * parse. On XmlPullParserException or IOException the stack trace is printed and the cards
	 * finished before the failure are returned, so the result is an empty list rather than null
	 * when nothing was parsed.
	 */
	public static List<ExchangeContactInfo> parseList(InputStream inputStream){
		DebugLogger.logD(TAG, "Start parse");
		List<ExchangeContactInfo> contactInfoList =  new LinkedList<ExchangeContactInfo>();
		XmlPullParserFactory xppf;
		try {
			xppf = XmlPullParserFactory.newInstance();
			xppf.setNamespaceAware(true);
			XmlPullParser parser = xppf.newPullParser();
			parser.setInput(inputStream, "utf-8");
			ExchangeContactInfo contactInfo = null;
			String rootName= "vcfs";
			beginDocument(parser, rootName);
		      while (true) {
		          int type = parser.next();
		          if (type == XmlPullParser.END_DOCUMENT) {
		              break;
		          }
		          // A repeated child tag within one card overwrites the earlier value, and
		          // unrecognised tags fall through and are ignored.
		          if (type == XmlPullParser.START_TAG) {
		              String name = parser.getName();
		              DebugLogger.logD(TAG, "Start tag "+name);
					    if ("vcf".equals(name)){
					    	DebugLogger.logD(TAG, "new ExchangeContactInfo");
					    	contactInfo = new ExchangeContactInfo();
							continue;
						}else if("date".equals(name)){
							contactInfo.mDate = nextTextElement(parser);
						}else if("cell".equals(name)){
							contactInfo.mTel = nextTextElement(parser);
						}else if("mm".equals(name)){
							contactInfo.mMm = nextTextElement(parser);
						}else if("userName".equals(name)){
							contactInfo.mName = nextTextElement(parser);
						}else if("org".equals(name)){
							contactInfo.mOrg = nextTextElement(parser);
						}else if("tl".equals(name)){
							contactInfo.mTitle = nextTextElement(parser);
						}else if("id".equals(name)){
							contactInfo.mTopicId = nextTextElement(parser);
						}
		          } else if (type == XmlPullParser.END_TAG) {
		        	  String name = parser.getName();
		        	  // Only the closing vcf tag commits a record, and resetting to null stops a
		        	  // second end tag from adding the same object twice.
		        	  if ("vcf".equals(name)) {
		        		  DebugLogger.logD(TAG, "add ExchangeContactInfo");
	                        if (contactInfo != null) {
	                        	contactInfoList.add(contactInfo);
	 					    	contactInfo = null;
	                        }
	                    }
		          }
		      }
		      inputStream.close();
		      DebugLogger.logD(TAG, "End document");
		      DebugLogger.logD(TAG, "get ExchangeContactInfoList size "+contactInfoList.size());
		      return contactInfoList;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contactInfoList;
		
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("ExchangeContactInfo");
		builder.append("\nname=");
		builder.append(mName);
		builder.append("\nmm=");
		builder.append(mMm);
		builder.append("\ncell=");
		builder.append(mTel);
		builder.append("\ntitle=");
		builder.append(mTitle);
		builder.append("\norg=");
		builder.append(mOrg);
		builder.append("\ndate=");
		builder.append(mDate);
		return builder.toString();
	}
	
	/**
	 * Shorter one-line form that adds topicId but leaves out title, org and date, e.g.
	 * ExchangeContactInfo[name=A;mm=B;cell=C;topicId=D].
	 */
	public String toFriendString() {
		StringBuilder builder = new StringBuilder("ExchangeContactInfo");
		builder.append("[name=");
		builder.append(mName);
		
		builder.append(";mm=");
		builder.append(mMm);
		
		builder.append(";cell=");
		builder.append(mTel);
		
		builder.append(";topicId=");
		builder.append(mTopicId);
		builder.append(']');
		return builder.toString();
	}

	@Override
	public boolean saveInDatebase(ContentResolver cr, ContentValues addtion) {
		//需要先检查数据库，已存在，则不再进行保存
		if (isExsited(cr, mTopicId, mMm)) {
			DebugLogger.logContactAsyncDownload(TAG, "mm="+mMm+" and topicId="+mTopicId+" has existed in datebase");
			return false;
		}
		// The additional values are merged after the card's own columns and can replace them. Date
		// is written last, so mDate always wins over any date in addtion.
		ContentValues contentValues = new ContentValues(11);
		contentValues.put("topic_id", mTopicId);
		contentValues.put("bid", mMm);
		contentValues.put("name", mName);
		contentValues.put("tel", mTel);
		contentValues.put("org", mOrg);
		contentValues.put("title", mTitle);
		if (addtion != null) {
			contentValues.putAll(addtion);
		}
		contentValues.put("date", mDate);

		Uri uri = cr.insert(BjnoteContent.ExchangeTopicList.CONTENT_URI, contentValues);
		
		// A null Uri from insert is reported as failure.
		return uri == null ?  false : true;
	}
	/**
	 * 检查mm和topicId在名片交换的数据库中是否已经存在
	 * @param cr
	 * @param topicId
	 * @param mm
	 * @return
	 */
	public static boolean isExsited(ContentResolver cr, String topicId, String mm){
		// A null cursor counts as no match, and any cursor is closed before returning, so only the
		// count is kept.
		Cursor cursor = cr.query(BjnoteContent.ExchangeTopicList.CONTENT_URI, null, "topic_id=? and bid=?", new String[]{topicId, mm}, null);
		boolean ret = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}

}

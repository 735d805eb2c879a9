/*
 * Holds one contact's name, mm value, phone number, org/title and title, built by the
 * constructors, from XML by parse or parseList, or from the address book by getFromContact. Both
 * parsers call beginDocument to require the expected root element, then read <info> elements whose
 * first attribute names the field to fill. equals and hashCode key on the phone number, and isOld
 * compares the fields with a newer copy of the same contact.
 */
package com.alnorix.bestjoy.bjnote.privacy;

import android.database.Cursor;
import android.text.TextUtils;

import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.contacts.AddrBookUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContactInfo {
	private static final String TAG = "ContactInfo";
	private String mPhoneNumber;
	private String mName;
	private String mOrgTitle;
	private String mTitle;
	private String mCloudUrl;
	private String mMM;
	
	public ContactInfo() {
	}
	
	/**
	 * The single org/title string is kept as mOrgTitle, and mTitle stays null.
	 */
	public ContactInfo(String name, String mm, String number, String orgTitle) {
		mName = name;
		mMM = mm;
		mOrgTitle = orgTitle;
		mPhoneNumber = number;
	}

	
	/**
	 * Unlike the four-argument constructor, org and title are stored separately here, as parseList
	 * does.
	 */
	public ContactInfo(String name, String mm, String number, String org, String title) {
		mName = name;
		mMM = mm;
		mOrgTitle = org;
		mPhoneNumber = number;
		mTitle = title;
	}

	/**
	 * 解析联系人信息
	 * @param is 输入流
	 * @return ContactInfo
	 */
	public static ContactInfo parse(InputStream is){
		// A null stream returns null without creating a parser.
		if(is == null) {
			return null;
		}
        DebugLogger.logD(TAG, "Start parse");
        try {
        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		factory.setNamespaceAware(true);
    		XmlPullParser parser = factory.newPullParser(); 
	        parser.setInput(is, "utf-8"); 
	        // If the first element is not "contact", the exception is caught below and parse
	        // returns null.
	        beginDocument(parser, "contact");
	        ContactInfo userInfo = new ContactInfo();
	        while(true) {
	        	// At END_DOCUMENT the parser is not on a tag, so getName returns null and the loop
	        	// ends.
	        	nextStartElement(parser);
	        	String startTag = parser.getName();
	        	if(startTag == null) {
	        		break;
	        	}
	        	DebugLogger.logD(TAG, "Start tag " + startTag);
	            if("info".equals(startTag)) {
	            	// Only the first attribute decides the field. For example, <info name="A"/>
	            	// sets mName to "A". Attribute names other than name, title and mm are
	            	// ignored.
	            	String attrName = parser.getAttributeName(0);
	            	String attrValue = parser.getAttributeValue(0);
	            	DebugLogger.logD(TAG, "find attrName=" + attrName + " attrValue=" + attrValue);
	            	if("name".equals(attrName)) {
	            		userInfo.mName = attrValue;
	            	} else if("title".equals(attrName)) {
	            		// In this single-contact format "title" fills mOrgTitle. parseList maps
	            		// "title" to mTitle and "org" to mOrgTitle.
	            		userInfo.mOrgTitle = attrValue;
	            	} else if("mm".equals(attrName)) {
	            		userInfo.mMM = attrValue;
	            	} 
	            }
	        }

	        is.close();
            DebugLogger.logD(TAG, "End document");
            DebugLogger.logD(TAG, "get ContactInfo\n" + userInfo);
            return userInfo;
		} catch (XmlPullParserException e) {
        	e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 把xml文件<contacts></contacts>里面的<contact></contact>元素解析为ContactInfo对象
	 * @param is 输入流
	 * @return ContactInfo的List，解析出错时返回null
	 */
	public static List<ContactInfo> parseList(InputStream is){
        DebugLogger.logD(TAG, "Start parse");
        // Returns an empty list when the root holds no <contact> elements, and null when parsing
        // throws.
        List<ContactInfo> contactInfoList = new LinkedList<ContactInfo>();
        try {
        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		factory.setNamespaceAware(true);
    		XmlPullParser parser = factory.newPullParser(); 
	        parser.setInput(is, "utf-8"); 
	        beginDocument(parser, "contacts");
	        int type;
	        ContactInfo userInfo = null;
	        // Walks every event. A <contact> start tag creates a fresh object, <info> attributes
	        // fill it, and the matching end tag appends it to the list.
	        while((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
	        	if(type == XmlPullParser.START_TAG) {
	        		String startTag = parser.getName();
	        		DebugLogger.logD(TAG, "Start tag " + startTag);
		            if("info".equals(startTag)) {
		            	String attrName = parser.getAttributeName(0);
		            	String attrValue = parser.getAttributeValue(0);
		            	DebugLogger.logD(TAG, "find attrName=" + attrName + " attrValue=" + attrValue);
		            	if("name".equals(attrName)) {
		            		userInfo.mName = attrValue;
		            	} else if("title".equals(attrName)) {
		            		userInfo.mTitle = attrValue;
		            	} else if("mm".equals(attrName)) {
		            		userInfo.mMM = attrValue;
		            	} else if("org".equals(attrName)) {
		            		userInfo.mOrgTitle = attrValue;
		            	} 
		            } else if("contact".equals(startTag)){
		            	DebugLogger.logD(TAG, "find startTag ContactInfo");
		            	userInfo = new ContactInfo();
		            }
	        	} else if(type == XmlPullParser.END_TAG) {
	        		String endTag = parser.getName();
	        		if("contact".equals(endTag)) {
		            	DebugLogger.logD(TAG, "find endTag ContactInfo");
		            	// After appending, userInfo is reset to null, so a second </contact> end
		            	// tag adds nothing.
		            	if(userInfo != null) {
		            		contactInfoList.add(userInfo);
		            		userInfo = null;
		            	}
		            }
	        	}
	        }

	        is.close();
            DebugLogger.logD(TAG, "End document");
            DebugLogger.logD(TAG, "get ContactInfo\n" + userInfo);
            return contactInfoList;
		} catch (XmlPullParserException e) {
        	e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Skips events up to the first start tag and leaves the parser on it. It throws if the
	 * document ends first or if that tag's name differs from firstElementName.
	 */
	public static final void beginDocument(XmlPullParser parser, String firstElementName) throws XmlPullParserException, IOException
	{
	    int type;
	    while ((type=parser.next()) != XmlPullParser.START_TAG
	               && type != XmlPullParser.END_DOCUMENT) {
	            ;
	    }

	    if (type != XmlPullParser.START_TAG) {
	        throw new XmlPullParserException("No start tag found");
	    }

	    if (!parser.getName().equals(firstElementName)) {
	        throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() + ", expected " 
	                + firstElementName);
	    }
	}

	/**
	 * Leaves the parser on the next start tag or on END_DOCUMENT; the caller tells the two apart
	 * with getName.
	 */
	public static final void nextStartElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type;
		while ((type=parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
			;
		}
	}
	
	/**
	 * 从通讯录中查询联系人
	 * @param number 电话号码
	 * @return {@link ContactInfo}
	 */
	public static ContactInfo getFromContact(String number) {
		ContactInfo contactInfo = null;
		
		// Uses only the first matching row's display_name, with mm and org left null. The result
		// is null when the cursor is null or empty, and the cursor is closed in both cases.
		Cursor cursor = AddrBookUtils.getInstance().queryContactEntry(number);
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			contactInfo = new ContactInfo(cursor.getString(cursor.getColumnIndex("display_name")), null, number, null);
		}
		if (cursor != null) {
			cursor.close();
		}
			
		return contactInfo;
	}
	/**
	 * 检查通讯录中是否存在该号码的联系人
	 * @param number 电话号码
	 * @return boolean 存在则返回true，否则false
	 */
	public static boolean isContactExistedInDb(String number) {
		Cursor cursor = AddrBookUtils.getInstance().queryContactEntry(number);
		try {
			// The finally block closes the cursor after the count has been read for the return
			// value.
			return (cursor != null && cursor.getCount() > 0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public String getName() {
		return mName;
	}
	
	public String getOrgTitle() {
		return mOrgTitle;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getMM() {
		return mMM;
	}
	
	public String getNumber() {
		return mPhoneNumber;
	}
	
	public void setCloudUrl(String url) {
		mCloudUrl = url;
	}
	
	public String getCloudUrl() {
		return mCloudUrl;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ContactInfo[")
		.append("name=").append(mName).append(";")
		.append("mm=").append(mMM).append(";")
		.append("phone=").append(mPhoneNumber).append(";")
		.append("org=").append(mOrgTitle)
		.append("]");
		return builder.toString();
	}
	
	/**
	 * Uses the name, or the number if the name is empty, then appends the org/title after a space.
	 * For name "A" and org/title "B" the result is "A B".
	 */
	public String toFriendlyString() {
		StringBuilder builder = new StringBuilder();
		if(!TextUtils.isEmpty(mName)) {
			builder.append(mName);
		} else {
			builder.append(mPhoneNumber);
		}
		if(!TextUtils.isEmpty(mOrgTitle)) {
			builder.append(" ").append(mOrgTitle);
		}
		return builder.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof ContactInfo) {
			ContactInfo contactInfo = (ContactInfo) o;
			// Two contacts are equal when their phone numbers match. If a phone number is null,
			// the objects are equal only when they are the same instance.
			return contactInfo == this || (contactInfo.mPhoneNumber != null && contactInfo.mPhoneNumber.equals(mPhoneNumber));
		}
		return false;
	}
	
	/**
	 * 比较新老联系人的字段
	 * @param newOne 新联系人对象
	 */
	public boolean isOld(ContactInfo newOne) {
		boolean result = false;
		// True when mm matches but the name changed, or when the number, org/title or title
		// changed; TextUtils.equals treats two nulls as equal. For example, mm "1" in both with
		// names "A" and "B" gives true. A different mm with every other field the same gives
		// false.
		result = ((checkEquals(mMM , newOne.mMM)) && (!checkEquals(mName, newOne.mName)))
				|| !checkEquals(mPhoneNumber, newOne.mPhoneNumber)
				|| !checkEquals(mOrgTitle, newOne.mOrgTitle)
				|| !checkEquals(mTitle, newOne.mTitle);
		
		return result;
	}
	
	// 两个字符串内容相同时返回true
	private boolean checkEquals(String old, String fresh) {
		return TextUtils.equals(old, fresh);
	}
	
	@Override
	public int hashCode() {
		// Hashes the phone number, then the name if the number is null, and falls back to identity
		// when both are null. Equal objects share a phone number, so they always get the same
		// hash.
		return mPhoneNumber != null ? mPhoneNumber.hashCode() : mName != null ? mName.hashCode() : super.hashCode();
	}
}

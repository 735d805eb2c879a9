/*
 * Reads an XML list of contact backups from a stream into one object holding an MD value and the
 * backup addresses that follow it. parseList makes a new object at each MD element and appends the
 * text of each later addr element to that object's list. toString renders the object for the parse
 * log.
 */
package com.alnorix.bestjoy.contacts.backup.contacts;

import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.exchange.InfoInterfaceImpl;
import com.alnorix.bestjoy.bjnote.exchange.PageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RestoreContactsInfo extends InfoInterfaceImpl {
	private static final String TAG = "RestoreContactsInfo";
	public String mMd;
	public LinkedList<String> mBackupFileList = new LinkedList<String>();
    public RestoreContactsInfo() {
	}
    
	public RestoreContactsInfo(String md) {
        mMd = md;
	}

	/**
	 * Returns the object built at the last MD element. It returns null if no MD element appeared,
	 * or if parsing or reading threw. Each MD element replaces the earlier object, so addr entries
	 * read before the last MD are not in the result.
	 */
	public static RestoreContactsInfo parseList(InputStream is, PageInfo pageInfo) {
		DebugLogger.logExchangeBCParse(TAG, "Start parse");
		RestoreContactsInfo contactInfo = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "utf-8");
			beginDocument(parser, "info");
			int eventType = -1;
			while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					DebugLogger.logExchangeBCParse(TAG, "Start tag "+tag);
					if ("MD".equals(tag)) {
						DebugLogger.logExchangeBCParse(TAG, "new RestoreContactsInfo");
						contactInfo = new RestoreContactsInfo(nextTextElement(parser));
					}
					else if ("addr".equals(tag)) {
						contactInfo.mBackupFileList.add(nextTextElement(parser));
					}
				}
			}
			is.close();
			DebugLogger.logExchangeBCParse(TAG, "End parse "+contactInfo);
			return contactInfo;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RestoreContactsInfo")
		.append("\n")
		.append("mMd=").append(mMd).append("\n")
		.append("backupList=").append(mBackupFileList.toArray());
		return builder.toString();
	}
}

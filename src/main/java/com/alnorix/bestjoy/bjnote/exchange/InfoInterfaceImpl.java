/*
 * Base class for items parsed from server lists. It gives them a default saveInDatebase that
 * stores nothing and returns false, plus static parser helpers that subclasses call while reading
 * a list.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.alnorix.bestjoy.bjnote.privacy.ContactInfo;

/**
 * Base of the items parsed from the server's XML lists.
 */
public abstract class InfoInterfaceImpl implements InfoInterface {

	@Override
	public boolean saveInDatebase(ContentResolver cr, ContentValues addtion) {
		return false;
	}

	public static void beginDocument(XmlPullParser parser, String firstElementName) throws XmlPullParserException, IOException {
		// Delegates to ContactInfo, so both kinds of list begin parsing the same way.
		ContactInfo.beginDocument(parser, firstElementName);
	}

	/** The text of the element the parser is on; the parser stops on its end tag. */
	public static String nextTextElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		return parser.nextText();
	}
}

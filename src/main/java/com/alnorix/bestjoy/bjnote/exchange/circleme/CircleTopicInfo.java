/*
 * Holds one circle topic (id, name and count) and moves it between a server XML reply and the
 * CircleTopic table of the content provider. parseList walks a Quans document with a pull parser.
 * It starts a new object at each Quan start tag, fills it from the QMD, QName and QCount child
 * texts, and adds it to the list at the matching end tag; a vcfcount element sets the page's
 * total. saveInDatebase then writes each object, inserting or updating by the pair of topic id and
 * topic_query, with isExsitedTopic deciding which.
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

public class CircleTopicInfo extends InfoInterfaceImpl{
	private static final String TAG = "CircleTopicInfo";
	public String mCircleId;
	public String mCircleName;
	public String mCircleCount;
	
	public CircleTopicInfo(){

	}
	
	public CircleTopicInfo(String qId, String qName, String qCount){
		mCircleName = qName;
		mCircleId = qId;
		mCircleCount = qCount;
	}
	
	 /**
	  * Returns the parsed topics in document order, an empty list when there are none, or null
	  * when the parser or the stream throws.
	  */
	 public static List<CircleTopicInfo> parseList(InputStream inputStream, PageInfo pageInfo) {
	        DebugLogger.logExchangeBCParse(TAG, "Start parse");
	        List<CircleTopicInfo> list = new LinkedList<CircleTopicInfo>();
	        try {
	        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    		factory.setNamespaceAware(true);
	    		
	    		XmlPullParser xpp = factory.newPullParser();
	    		xpp.setInput( inputStream , "utf-8");
	    		CircleTopicInfo circleTopicInfo = null;
	    		beginDocument(xpp, "Quans");
	    		int eventType = -100;
	    		while(true){
	    			eventType = xpp.next();
	    			if(eventType == XmlPullParser.END_DOCUMENT){
	    				inputStream.close();
	    				DebugLogger.logExchangeBCParse(TAG, "End document");
	    				DebugLogger.logExchangeBCParse(TAG, "get CircleTopicInfoList size is " +list.size());
	    				return list;
	    			}
	    			if(eventType == XmlPullParser.START_TAG) {
	    				String tagName = xpp.getName();// 获取标签名，不包含namespace
	    				DebugLogger.logExchangeBCParse(TAG, "Start tag " + tagName);
	    				// A new Quan replaces the object being built, and the child tags below
	    				// write into whichever object is current.
	    				if("Quan".equals(tagName)){
	    					DebugLogger.logExchangeBCParse(TAG, "new CircleTopicInfo");
	    					circleTopicInfo = new CircleTopicInfo();
	    				} else if("vcfcount".equals(tagName)){
	    					// Non-numeric count text leaves 0, so pageInfo.mTotalCount becomes 0
	    					// rather than keeping its old value; with no pageInfo the element's
	    					// text is not read.
	    					if(pageInfo != null){
		    					String text = nextTextElement(xpp);
		    					long count = 0;
		    					try{
		    						count = Long.parseLong(text);
		    					}catch(NumberFormatException e){
		    						
		    					}
		    					pageInfo.mTotalCount = count;
	    					}
	    				}
	    				else if("QMD".equals(tagName)){
	    					circleTopicInfo.mCircleId = nextTextElement(xpp); 
	    				} else if("QName".equals(tagName)){
	    					circleTopicInfo.mCircleName =nextTextElement(xpp);
	    				} else if("QCount".equals(tagName)){
	    					circleTopicInfo.mCircleCount = nextTextElement(xpp);
	    				}
	    			} else if(eventType == XmlPullParser.END_TAG){
	    				String elementName = xpp.getName();
	    				if("Quan".equals(elementName)){
	    					DebugLogger.logExchangeBCParse(TAG, "add CircleTopicInfo");
	    					// Resetting to null after adding keeps a second Quan end tag from
	    					// adding the same object twice.
	    					if(circleTopicInfo != null){
		    					list.add(circleTopicInfo);
		    					circleTopicInfo = null;
	    					}
	    				}
	    			}
	    		}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	       return null;
	    }

		

		 /**
	     * Write this object to the database
	     * @param resolver
	     * @param addtion
	     */
	    @Override
	    public boolean saveInDatebase(ContentResolver resolver, ContentValues addtion) {
	    	
	    	// Callers must supply topic_query, since it is part of the key used to find an
	    	// existing row.
	    	if(!addtion.containsKey("topic_query")){
	    		throw new RuntimeException("param addtion must containsKey ContactsDBHelper.CIRCLE_TOPIC_QUERY");
	    	}
	    	String query = addtion.getAsString("topic_query");
	        boolean saved = true;
	        ContentValues cv = new ContentValues(11);
	        cv.put("qmd", mCircleId);
	        cv.put("name", mCircleName);
	        cv.put("qcount", mCircleCount);
	        // Entries in addtion are copied after the topic fields, so they win on a clash. date
	        // is put last and always holds the save time.
	        cv.putAll(addtion);
	        
	        cv.put("date", System.currentTimeMillis());

	        // The same topic id saved under two different queries gives two rows, because
	        // existence is checked on both columns.
	        if (!isExsitedTopic(resolver, mCircleId, query)) {
	            Uri uri = resolver.insert(BjnoteContent.CircleTopic.CONTENT_URI, cv);
	            // Returns false when the insert yields no uri or the update matches no rows.
	            if (uri == null) {saved = false;}
	        } else { 
	        	DebugLogger.logContactAsyncDownload(TAG, mCircleName + " has existed in datebase, we just update it on ContactsDBHelper.CIRCLE_TOPIC_QUERY is " +query);
	            int updated = resolver.update(BjnoteContent.CircleTopic.CONTENT_URI, cv, "qmd=? and topic_query=?", new String[]{mCircleId, query});
	            if (updated <= 0) {saved = false; }
	         }
	        return saved;
	    }
	    
	   
	    
	    public static boolean isExsitedTopic(ContentResolver resolver, String topicId, String query) {
	    	boolean valid = false;
	    	// Only ids are fetched. The result is true when at least one row matches both the
	    	// topic id and the query, and the cursor is closed either way.
	    	Cursor cursor = resolver.query(BjnoteContent.CircleTopic.CONTENT_URI, BjnoteContent.ID_PROJECTION, "qmd=? and topic_query=?", new String[]{topicId, query}, null);
	    	if (cursor != null && cursor.getCount() > 0) {
	    		valid = true;
	    	}
	    	if(cursor != null){
	    		cursor.close();
	    	}
	        return valid;
	    }

		@Override
		public String toString(){
			StringBuilder builder = new StringBuilder();
			builder.append("Circle").append("\n").append("mCircleId=").append(mCircleId).append("\n")
			.append("mCircleName=").append(mCircleName).append("\n")
			.append("mCircleCount=").append(mCircleCount);
			return builder.toString();
		}
}

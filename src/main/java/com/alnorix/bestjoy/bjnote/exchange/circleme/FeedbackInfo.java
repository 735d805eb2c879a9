/*
 * Holds one feedback message (sender id and name, text and message time) and moves it between a
 * server XML reply and the Feedback table of the content provider. parseList walks a messages
 * document with a pull parser. It creates an object at each message start tag, fills it from the
 * from, fromName, content and mestime child texts, and adds it at the matching end tag.
 * saveInDatebase inserts each object together with columns the caller supplies, and
 * clearAllFeedbackForPerson removes the rows for one circle and person pair.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import android.content.ContentResolver;
import android.content.ContentValues;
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

public class FeedbackInfo extends InfoInterfaceImpl{
	private static final String TAG = "FeedbackInfo";
	/**
	 * Selection on circle id and person id, with the arguments given in that order.
	 */
	public static final String QMD_PMD_SELECTION = "qmd=? and pmd=?";
	public String mFromPmd;
	public String mFromName;
	public String mContent;
	public String mMestime;
	
	 /**
	  * Returns the messages in document order, an empty list for none, or null when the parser or
	  * the stream throws.
	  */
	 public static List<FeedbackInfo> parseList(InputStream inputStream, PageInfo pageInfo) {
	        DebugLogger.logExchangeBCParse(TAG, "Start parse");
	        List<FeedbackInfo> list = new LinkedList<FeedbackInfo>();
	        try {
	        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    		factory.setNamespaceAware(true);
	    		
	    		XmlPullParser xpp = factory.newPullParser();
	    		xpp.setInput( inputStream , "utf-8");
	    		FeedbackInfo feedbackInfo = null;
	    		beginDocument(xpp, "messages");
	    		int eventType = -100;
	    		while(true){
	    			eventType = xpp.next();
	    			if(eventType == XmlPullParser.END_DOCUMENT){
	    				inputStream.close();
	    				DebugLogger.logExchangeBCParse(TAG, "End document");
	    				DebugLogger.logExchangeBCParse(TAG, "get FeedbackInfoInfoList size is " +list.size());
	    				return list;
	    			}
	    			if(eventType == XmlPullParser.START_TAG) {
	    				String tagName = xpp.getName();// 获取标签名，不包含namespace
	    				DebugLogger.logExchangeBCParse(TAG, "Start tag " + tagName);
	    				// Each message start tag begins a new object, and the child tags fill
	    				// whichever object is current.
	    				if("message".equals(tagName)){
	    					DebugLogger.logExchangeBCParse(TAG, "new FeedbackInfo");
	    					feedbackInfo = new FeedbackInfo();
	    				} else if("from".equals(tagName)){
	    					feedbackInfo.mFromPmd = nextTextElement(xpp); 
	    				} else if("fromName".equals(tagName)){
	    					feedbackInfo.mFromName =nextTextElement(xpp);
	    				} else if("content".equals(tagName)){
	    					feedbackInfo.mContent = nextTextElement(xpp);
	    				} else if("mestime".equals(tagName)){
	    					feedbackInfo.mMestime = nextTextElement(xpp);
	    				}
	    			} else if(eventType == XmlPullParser.END_TAG){
	    				String elementName = xpp.getName();
	    				if("message".equals(elementName)){
	    					DebugLogger.logExchangeBCParse(TAG, "add FeedbackInfo");
	    					// Resetting after adding stops a repeated message end tag from adding
	    					// the same object twice.
	    					if(feedbackInfo != null){
		    					list.add(feedbackInfo);
		    					feedbackInfo = null;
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
	    	if(!addtion.containsKey("pmd") && 
	    			!addtion.containsKey("qmd")){
	    		throw new RuntimeException("param addtion must containsKey ContactsDBHelper.CIRCLE_PMD and ContactsDBHelper.CIRCLE_MD");
	    	}
	    	
	        boolean saved = true;
	        ContentValues cv = new ContentValues(11);
	        // The server's mestime goes into createTime, while date below records when this row
	        // was saved locally.
	        cv.put("fromPmd", mFromPmd);
	        cv.put("fromName", mFromName);
	        cv.put("createTime", mMestime);
	        cv.put("content", mContent);
	        // addtion supplies the circle and person columns. It is copied after the message
	        // fields, so its entries override them on a clash.
	        cv.putAll(addtion);
	        cv.put("date", System.currentTimeMillis());
	        
            // No existing row is looked up before this insert, and the method returns false when
            // the insert yields no uri.
            Uri uri = resolver.insert(BjnoteContent.Feedback.CONTENT_URI, cv);
            if (uri == null) {saved = false;}
	        return saved;
	    }
	    
	    public static boolean clearAllFeedbackForPerson(String qmd, String pmd, ContentResolver resolver){
	    	// Returns true when at least one row was deleted and false when none matched.
	    	int count = resolver.delete(BjnoteContent.Feedback.CONTENT_URI, QMD_PMD_SELECTION, new String[]{qmd, pmd});
	    	DebugLogger.logD(TAG, "clearAllFeedbackForPerson qmd = "+qmd + " pmd=" +pmd + " deleted feedbacks " +count);
	    	return count > 0;
	    }
	    

		@Override
		public String toString(){
			StringBuilder builder = new StringBuilder();
			builder.append("Feedback").append("\n")
			.append("mFromPmd=").append(mFromPmd).append("\n")
			.append("mFromName=").append(mFromName).append("\n")
			.append("mContent=").append(mContent).append("\n")
			.append("mCreateTime=").append(mMestime);
			return builder.toString();
		}
}

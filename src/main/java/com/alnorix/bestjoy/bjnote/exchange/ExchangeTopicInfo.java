/*
 * Holds one exchange topic (activity) record parsed from a server XML reply, and stores it in the
 * exchange topic content provider keyed by topic id plus a caller-supplied query key. parseList
 * reads a "vcfs" document and builds one record per "vcf" element. It can also copy the "vcfcount"
 * total into a PageInfo for paging. saveInDatebase inserts a new row, or updates the existing one
 * when isExsitedTopic finds the same id under the same query key, so repeated fetches refresh the
 * cached topic. Its projection and selection come from ExchangeTopicInfoAdapter, which displays
 * the same rows.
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
 * 使用POST返回TOPIC的BEAN类
 * 
 */
public class ExchangeTopicInfo extends InfoInterfaceImpl {
	private static final String TAG = "ExchangeTopicInfo";

	/**
	 * 活动话题的主题
	 */
	public String mTopicSubject;
	/**
	 * 活动话题的ID
	 */
	public String mTopicId;
	/**
	 * 活动话题的密码
	 */
	public String mTopicPassword;
	/**
	 * 活动话题的创建者的手机
	 */
	public String mTopicOwnerTel;
	/**
	 * 活动话题的创建者的MM
	 */
	public String mTopicOwnerMM;
	/**
	 * 活动话题的起始时间
	 */
	public String mTopicStartDate;
	/**
	 * 活动话题的停止时间
	 */
	public String mTopicEndDate;
	/**
	 * 活动话题的时间
	 */
	public String mTopicSubjectTime;

	/**
	 * 活动话题的地点
	 */
	public String mTopicWhere;

	public ExchangeTopicInfo() {
	}

	public ExchangeTopicInfo(String topicId, String subject, String mm, String tel) {
		mTopicId = topicId;
		mTopicSubject = subject;
		mTopicOwnerMM = mm;
		mTopicOwnerTel = tel;
	}

	public ExchangeTopicInfo(String topicId, String subject, String mm, String tel, String time, String where,
			String startDate, String endDate) {
		this(topicId, subject, mm, tel);
		mTopicStartDate = startDate;
		mTopicEndDate = endDate;
		mTopicSubjectTime = time;
		mTopicWhere = where;

	}

	/**
	 * pageInfo may be null, in which case the count element is not read. Returns topics in
	 * document order, or the ones completed before an XmlPullParserException or IOException, whose
	 * stack trace is printed.
	 */
	public static List<ExchangeTopicInfo> parseList(InputStream inputStream, PageInfo pageInfo) {
		DebugLogger.logExchangeBCParse(TAG, "Start parse");
		List<ExchangeTopicInfo> contactInfoList = new LinkedList<ExchangeTopicInfo>();
		XmlPullParserFactory xppf;
		try {
			xppf = XmlPullParserFactory.newInstance();
			xppf.setNamespaceAware(true);
			XmlPullParser parser = xppf.newPullParser();
			parser.setInput(inputStream, "utf-8");
			ExchangeTopicInfo contactInfo = null;
			String rootName = "vcfs";
			beginDocument(parser, rootName);
			while (true) {
				int type = parser.next();
				if (type == XmlPullParser.END_DOCUMENT) {
					break;
				}
				// The name is read before the type check. Non-tag events fall through both
				// branches below, so the name they report is never used.
				String name = parser.getName();
				if (type == XmlPullParser.START_TAG) {
					DebugLogger.logExchangeBCParse(TAG, "Start tag " + name);
					if ("vcf".equals(name)) {
						DebugLogger.logExchangeBCParse(TAG, "new ExchangeTopicInfo");
						contactInfo = new ExchangeTopicInfo();
					} else if ("vcfcount".equals(name)) {
						// 获得分页信息
						if (pageInfo != null) {
							String vcfcount = nextTextElement(parser);
							// A missing or non-numeric count such as "12a" leaves totalCount at 0,
							// and that 0 is still written to pageInfo.
							long totalCount = 0;
							try {
								totalCount = Long.parseLong(vcfcount);
							} catch (NumberFormatException e) {
							}
							pageInfo.mTotalCount = totalCount;
						}
						// vcfcount may appear outside any vcf element, so it is handled without
						// touching the current record.
						continue;
					} else if ("id".equals(name)) {
						contactInfo.mTopicId = nextTextElement(parser);
					} else if ("start".equals(name)) {
						contactInfo.mTopicStartDate = nextTextElement(parser);
					} else if ("activityname".equals(name)) {
						contactInfo.mTopicSubject = nextTextElement(parser);
					} else if ("activityTime".equals(name)) {
						contactInfo.mTopicSubjectTime = nextTextElement(parser);
					} else if ("address".equals(name)) {
						contactInfo.mTopicWhere = nextTextElement(parser);
					} else if ("end".equals(name)) {
						contactInfo.mTopicEndDate = nextTextElement(parser);
					} else if ("cell".equals(name)) {
						contactInfo.mTopicOwnerTel = nextTextElement(parser);
					} else if ("pwd".equals(name)) {
						contactInfo.mTopicPassword = nextTextElement(parser);
					} else if ("mm".equals(name)) {
						contactInfo.mTopicOwnerMM = nextTextElement(parser);
					}
				} else if (type == XmlPullParser.END_TAG) {
					if ("vcf".equals(name)) {
						DebugLogger.logExchangeBCParse(TAG, "add ExchangeTopicInfo");
						if (contactInfo != null) {
							contactInfoList.add(contactInfo);
							contactInfo = null;
						}
					}
				}
			}
			inputStream.close();
			DebugLogger.logExchangeBCParse(TAG, "End document");
			DebugLogger.logExchangeBCParse(TAG, "get ExchangeTopicInfoList size is " + contactInfoList.size());
			return contactInfoList;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contactInfoList;

	}

	@Override
	public boolean saveInDatebase(ContentResolver cr, ContentValues addtion) {
		// addtion must carry the "topic_query" key, which scopes the row so the same topic id can
		// be cached separately per query. Without it a RuntimeException is thrown before anything
		// is written.
		if (!addtion.containsKey("topic_query")) {
			throw new RuntimeException("param addtion must containsKey "
					+ "ContactsDBHelper.EXCHANGE_TOPIC_QUERY");
		}
		boolean ret = true;
		String queryKey = addtion.getAsString("topic_query");
		ContentValues contentValues = new ContentValues(11);
		contentValues.put("topic_id", mTopicId);
		contentValues.put("topic_start_date", mTopicStartDate);
		contentValues.put("topic_end_date", mTopicEndDate);
		contentValues.put("topic_cell", mTopicOwnerTel);
		contentValues.put("topic_owner", mTopicOwnerMM);
		contentValues.put("topic_password", mTopicPassword);
		contentValues.put("topic_subject", mTopicSubject);
		contentValues.put("topic_time", mTopicSubjectTime);
		contentValues.put("topic_place", mTopicWhere);
		// The additional values are merged after the topic columns, so addtion can replace them.
		// Date is then set to the current time in milliseconds and always overrides any date in
		// addtion.
		contentValues.putAll(addtion);
		contentValues.put("date", System.currentTimeMillis());
		// Existence is checked by topic id and query key together, so the same id under a
		// different query key is inserted as a new row.
		if (!isExsitedTopic(cr, mTopicId, queryKey)) {
			Uri uri = cr.insert(BjnoteContent.ExchangeTopic.CONTENT_URI, contentValues);
			ret = uri == null ? false : true;
		} else {
			DebugLogger.logContactAsyncDownload(TAG, mTopicId
					+ " has existed in datebase, "
					+ "we just update it on " + "ContactsDBHelper.EXCHANGE_TOPIC_QUERY is " + queryKey);
			// 已存在，更新。这样使用普通的缓存，我们就可以顺利抓到最新的TOPIC信息
			int count = cr.update(BjnoteContent.ExchangeTopic.CONTENT_URI, contentValues,
					ExchangeTopicInfoAdapter.TOPIC_QUERY_SELECTION,
					new String[] { mTopicId, queryKey });
			// Zero rows updated counts as failure, just as a null Uri does on insert.
			ret = count <=0 ?  false : true;
		}
		return ret;
	}

	/**
	 * Matches on TOPIC_QUERY_SELECTION using the adapter's projection. A null cursor counts as
	 * absent, and any cursor is closed before the boolean is returned.
	 */
	public static boolean isExsitedTopic(ContentResolver cr, String topicId, String query) {
		Cursor cursor = cr.query(BjnoteContent.ExchangeTopic.CONTENT_URI, ExchangeTopicInfoAdapter.mProjection,
				ExchangeTopicInfoAdapter.TOPIC_QUERY_SELECTION, new String[] { topicId, query }, null);
		boolean ret = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Topic");
		builder.append("\ntopicId=");
		builder.append(mTopicId);
		builder.append("\npwd=");
		builder.append(mTopicPassword);
		builder.append("\nsubject=");
		builder.append(mTopicSubject);
		builder.append("\nstartTime=");
		builder.append(mTopicStartDate);
		builder.append("\nendTime=");
		builder.append(mTopicEndDate);
		builder.append("\nmm=");
		builder.append(mTopicOwnerMM);
		builder.append("\ncell=");
		builder.append(mTopicOwnerTel);
		return builder.toString();
	}
}

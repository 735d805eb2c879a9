/*
 * Binds exchange topic rows from a cursor to list items showing subject, password, time and place.
 * It also publishes the column projection, its index constants and the selection strings that
 * ExchangeTopicInfo uses to query and update the same table. newView inflates the item layout and
 * attaches a view holder, which bindView later fills, showing "---" for empty values. Content
 * change notifications are throttled to at most one refresh per 300 ms.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.utils.DateUtils;

public class ExchangeTopicInfoAdapter extends CursorAdapter {
	/**
	 * Column order must match the INDEX_ constants below. For example, bindView reads the subject
	 * at index 9, which is "topic_subject" only while that position is kept.
	 */
	public static String[] mProjection = new String[] { "_id", "topic_id",
			"topic_place", "topic_time", "topic_start_date",
			"topic_end_date", "topic_owner", "topic_cell",
			"topic_password", "topic_subject", "type"
	};

	public static final int INDEX_ID = 0;
	public static final int INDEX_EXCHANGE_TOPIC_ID = 1;
	public static final int INDEX_EXCHANGE_TOPIC_PLACE = 2;
	public static final int INDEX_EXCHANGE_TOPIC_TIME = 3;
	public static final int INDEX_EXCHANGE_TOPIC_START_DATE = 4;
	public static final int INDEX_EXCHANGE_TOPIC_END_DATE = 5;
	public static final int INDEX_EXCHANGE_TOPIC_OWNER_MM = 6;
	public static final int INDEX_EXCHANGE_TOPIC_OWNER_CELL = 7;
	public static final int INDEX_EXCHANGE_TOPIC_PASSWORD = 8;
	public static final int INDEX_EXCHANGE_TOPIC_SUBJECT = 9;
	public static final int INDEX_EXCHANGE_TOPIC_TYPE = 10;


	/**
	 * Arguments are bound in placeholder order, so TOPIC_QUERY_SELECTION expects {topicId,
	 * queryKey}.
	 */
	public static final String TOPIC_ID_SELECTION = "topic_id=?";

	public static final String MM_SELECTION = "bid=?";
	public static final String TOPIC_MM_SELECTION = "topic_id=? and bid=?";
	public static final String QUERY_SELECTION = "topic_query=?";

	public static final String TOPIC_QUERY_SELECTION = "topic_id=? and topic_query=?";

	/**
	 * Starts at 0, so the first change notification always passes the 300 ms check.
	 */
	private long lastContentChangedTime;

	private String mDateStartFormat = null;
	private String mDateEndFormat = null;

	public ExchangeTopicInfoAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	    mDateStartFormat = context.getString(R.string.date_start_format);
	    mDateEndFormat = context.getString(R.string.date_end_format);
	}
	public ExchangeTopicInfoAdapter(Context context, Cursor c) {
	    this(context,c,false);
	}
	
	@Override
	protected void onContentChanged() {
		long curTime = System.currentTimeMillis();
		// Example: with the last accepted refresh at 10000 ms, a change at 10200 ms (diff 200) is
		// dropped, and this method does not refresh for it later. A change at 10400 ms (diff 400)
		// refreshes and becomes the new reference time.
		long diff = curTime - lastContentChangedTime;
		// 内容频繁变化时不频繁刷新，每隔300毫秒以上才更新一次
		if (diff > 300) {
			super.onContentChanged();
			lastContentChangedTime = curTime;
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Relies on newView having stored the holder as the view's tag.
		TopicInfoAdapterViewHolder viewHodler = (TopicInfoAdapterViewHolder) view.getTag();
		viewHodler.mSubject.getPaint().setFakeBoldText(true);
		viewHodler.mSubject.setText(repalceNull(cursor.getString(INDEX_EXCHANGE_TOPIC_SUBJECT), "---"));
		viewHodler.mPassword.getPaint().setFakeBoldText(true);
		viewHodler.mPassword.setText(repalceNull(cursor.getString(INDEX_EXCHANGE_TOPIC_PASSWORD), "---"));
		viewHodler.mTime.getPaint().setFakeBoldText(true);
		// The raw topic_time value goes through DateUtils.getActivityDate, and the formatted
		// result, not the raw value, is what gets checked for empty.
		String topicTime = DateUtils.getActivityDate(cursor.getString(INDEX_EXCHANGE_TOPIC_TIME));
		viewHodler.mTime.setText(repalceNull(topicTime, "---"));
		viewHodler.mWhere.getPaint().setFakeBoldText(true);
		viewHodler.mWhere.setText(repalceNull(cursor.getString(INDEX_EXCHANGE_TOPIC_PLACE), "---"));

		// Owner mm and topic id are not displayed but are kept on the holder alongside the view.
		viewHodler.hMM = cursor.getString(INDEX_EXCHANGE_TOPIC_OWNER_MM);
		viewHodler.mTopicId = cursor.getString(INDEX_EXCHANGE_TOPIC_ID);

	}

	/**
	 * Both null and "" become the replacement string.
	 */
	private String repalceNull(String string, String replaceString) {
		if (TextUtils.isEmpty(string))
			return replaceString;
		return string;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View data = LayoutInflater.from(context).inflate(R.layout.exchange_topic_item, parent, false);
		TopicInfoAdapterViewHolder viewHolder = new TopicInfoAdapterViewHolder();
		data.setTag(viewHolder);
		viewHolder.mSubject = (TextView) data.findViewById(R.id.subject);
		viewHolder.mTime = (TextView) data.findViewById(R.id.time);
		viewHolder.mWhere = (TextView) data.findViewById(R.id.place);
		viewHolder.mPassword = (TextView) data.findViewById(R.id.password);
		return data;
	}

	public static class TopicInfoAdapterViewHolder {
		public String mTopicId;
		public TextView mSubject, mTime, mWhere;
		public String hMM;
		public TextView mStartDate, mEndDate;
		public TextView mOwnerMM, mOwnerTel, mPassword;
	}
}

/*
 * Shows circle topics from a database cursor as list rows with a bold name, a bold member count
 * and an avatar that PhotoManagerService fetches under this class's token. newView inflates a row
 * and stores a holder in its tag. bindView fills the row and keeps the topic name and id on the
 * holder, and onClick reads them back to open the member list for that topic. The two-argument
 * constructor takes the photo token that release hands back, and onContentChanged lets through at
 * most one refresh per 300 ms.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerService;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;

public class CircleTopicInfoAdapter extends CursorAdapter{
	/**
	 * Column order matches the INDEX_ constants, so cursors given to this adapter must use this
	 * projection.
	 */
	public static String[] mProjection = new String[]{
		"_id",
		"qmd",
		"name",
		"qcount",
		"date"
	};
	public static final String TOPIC_QUERY_SELECTION = "qmd=? and topic_query=?";
	public static final String TOPIC_ID_SELECTION = "qmd=?";
	public static final String TOPIC_MM_SELECTION = "qmd=? and bid=?";
	public static final String QUERY_SELECTION = "topic_query=?";
	public static final String MM_SELECTION = "bid=?";
	public static final int INDEX_ID = 0;
	public static final int INDEX_CIRCLE_MD = 1;
	public static final int INDEX_CIRCLE_TOPIC_NAME = 2;
	public static final int INDEX_CIRCLE_TOPIC_COUNT = 3;
	public static final int INDEX_DATE = 4;

    private long lastContentChangedTime;
    private static final String TOKEN = CircleTopicInfoAdapter.class.getName();
	public CircleTopicInfoAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

    public CircleTopicInfoAdapter(Context context, Cursor c) {
        this(context, c, false);
        PhotoManagerService.getInstance().requestToken(TOKEN);
    }

    @Override
    protected void onContentChanged() {
        final long curTime = System.currentTimeMillis();
        // Same 300 ms throttle as the member adapter: a change 100 ms after the last refresh is
        // ignored, and one 400 ms after it is applied.
        if (curTime - lastContentChangedTime > 300) {
            super.onContentChanged();
            lastContentChangedTime = curTime;
        }
    }
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final TopicInfoAdapterViewHolder viewHolder = (TopicInfoAdapterViewHolder) view.getTag();
		viewHolder.qName.getPaint().setFakeBoldText(true);
		// Kept on the holder so onClick can pass the name on; an empty or null name is shown as
		// ---.
		viewHolder.mCircleName = cursor.getString(CircleTopicInfoAdapter.INDEX_CIRCLE_TOPIC_NAME);
		viewHolder.qName.setText(repalceNull(viewHolder.mCircleName,
				"---"));
		viewHolder.qCount.getPaint().setFakeBoldText(true);
		viewHolder.qCount.setText(repalceNull(cursor.getString(CircleTopicInfoAdapter.INDEX_CIRCLE_TOPIC_COUNT), "---"));
        viewHolder.mQmd = cursor.getString(CircleTopicInfoAdapter.INDEX_CIRCLE_MD);
        // The topic id doubles as the photo key, loaded with the CIRCLETOPIC task type.
        PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, viewHolder.qAvator, viewHolder.mQmd, null, PhotoManagerUtils.TaskType.CIRCLETOPIC);
	}

	private String repalceNull(String string, String defaultValue) {
		return !TextUtils.isEmpty(string) ? string : defaultValue;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.circle_topic_item, parent, false);
		final TopicInfoAdapterViewHolder viewHolder = new TopicInfoAdapterViewHolder();
		viewHolder.qName = (TextView) view.findViewById(R.id.qname);
		viewHolder.qCount = (TextView) view.findViewById(R.id.qCount);
		viewHolder.qAvator = (ImageView) view.findViewById(R.id.avator);
		view.setTag(viewHolder);
		return view;
	}

	/**
	 * Expects a bound row from newView, whose tag is the holder.
	 */
	public void onClick(Context context, View v) {
		final TopicInfoAdapterViewHolder viewHolder = (TopicInfoAdapterViewHolder) v.getTag();
		context.startActivity(CircleMeMemberMainActivity.getIntent(context, viewHolder.mCircleName, viewHolder.mQmd));
	}

    public void release() {
        // Release token
        PhotoManagerService.getInstance().releaseToken(TOKEN);
    }
	public static class TopicInfoAdapterViewHolder {
		public TextView qName;
		public TextView qCount;
		public ImageView qAvator;
		public String mCircleName;
		public String mQmd;
	}
}

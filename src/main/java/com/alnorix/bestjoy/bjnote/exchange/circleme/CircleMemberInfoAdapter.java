/*
 * Shows circle members from a database cursor as list rows, each with a bold name and an avatar
 * that PhotoManagerService loads under this class's token. newView inflates a row and attaches a
 * holder to it. bindView fills the row from the cursor and caches the member's ids in the holder,
 * and onClick reads those ids back from the tapped row's tag to open the member details screen.
 * The two-argument constructor requests the photo token and release gives it back, so the two are
 * meant to be paired. Content-change refreshes are throttled to one per 300 ms.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerService;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;

public class CircleMemberInfoAdapter extends CursorAdapter{
	/**
	 * Column order must match the INDEX_ constants below; a cursor queried with any other
	 * projection makes bindView read the wrong columns.
	 */
	public static String[] mProjection = new String[]{
		"_id",
		"qmd",
		"pmd",
		"bid",
		"name",
		"date"
	};

	public static final String CIRCLE_MM_SELECTION = "qmd=? and bid=?";
    public static final String CIRCLE_ID_SELECTION = "qmd=?";
	public static final String MM_SELECTION = "bid=?";
	public static final int INDEX_ID = 0;
	public static final int INDEX_CIRCLE_MD = 1;
	public static final int INDEX_CIRCLE_MEMBER_PMD = 2;
	public static final int INDEX_CIRCLE_MEMBER_BID = 3;
	public static final int INDEX_CIRCLE_MEMBER_NAME = 4;
	public static final int INDEX_DATE = 5;

    /**
     * Time of the last refresh that onContentChanged let through; it starts at 0, so the first
     * change always passes.
     */
    private long lastContentChangedTime;
    private static final String TOKEN = CircleMemberInfoAdapter.class.getName();
	public CircleMemberInfoAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

    public CircleMemberInfoAdapter(Context context, Cursor c) {
        this(context, c, false);
        PhotoManagerService.getInstance().requestToken(TOKEN);
    }

    @Override
    protected void onContentChanged() {
        final long curTime = System.currentTimeMillis();
        // Drops changes closer than 300 ms to the last accepted one. With a refresh at 1000 ms, a
        // change at 1200 ms is ignored because 200 is not over 300, and a change at 1301 ms
        // refreshes.
        if (curTime - lastContentChangedTime > 300) {
            super.onContentChanged();
            lastContentChangedTime = curTime;
        }
    }
    /**
     * The view must be a row made by newView and already bound, since the ids come from the holder
     * in its tag.
     */
    public void onClick(Context context, View v) {
        final TopicInfoAdapterViewHolder viewHolder = (TopicInfoAdapterViewHolder) v.getTag();
        context.startActivity(CircleMeMemberDetailsActivity.createIntent(context, viewHolder.mName, viewHolder.mTopicId, viewHolder.mPid, viewHolder.mMm));
    }
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final TopicInfoAdapterViewHolder viewHolder = (TopicInfoAdapterViewHolder) view.getTag();
		viewHolder.qName.getPaint().setFakeBoldText(true);
		viewHolder.qName.setText(repalceNull(cursor.getString(CircleMemberInfoAdapter.INDEX_CIRCLE_MEMBER_NAME),
				"---"));
        // The ids are cached on the holder because onClick only has the view and not the cursor
        // row it was bound from.
        viewHolder.mPid = cursor.getString(CircleMemberInfoAdapter.INDEX_CIRCLE_MEMBER_PMD);
        viewHolder.mTopicId = cursor.getString(CircleMemberInfoAdapter.INDEX_CIRCLE_MD);
        viewHolder.mMm = cursor.getString(CircleMemberInfoAdapter.INDEX_CIRCLE_MEMBER_BID);
        viewHolder.mName = cursor.getString(CircleMemberInfoAdapter.INDEX_CIRCLE_MEMBER_NAME);
        // The member's bid value is the photo key, and the avatar is loaded as a preview.
        PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, viewHolder.qAvator, viewHolder.mMm, null, PhotoManagerUtils.TaskType.PREVIEW);
	}

	private String repalceNull(String string, String defaultValue) {
		return !TextUtils.isEmpty(string) ? string : defaultValue;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.circle_topic_member_item, parent, false);
        Log.d("TestView", "newView " + view.toString());
		final TopicInfoAdapterViewHolder viewHolder = new TopicInfoAdapterViewHolder();
		viewHolder.qName = (TextView) view.findViewById(R.id.qname);
		viewHolder.qAvator = (ImageView) view.findViewById(R.id.avator);
		view.setTag(viewHolder);
		return view;
	}

    public void release() {
        // Release token
        PhotoManagerService.getInstance().releaseToken(TOKEN);
    }
    
	public static class TopicInfoAdapterViewHolder {
		public TextView qName;
		public ImageView qAvator;
		public String mTopicId;
		public String mPid;
		public String mMm;
		public String mName;
	}
}

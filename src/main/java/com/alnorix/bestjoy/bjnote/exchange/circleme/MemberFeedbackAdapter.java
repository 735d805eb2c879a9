/*
 * Binds feedback rows from a provider cursor into list items showing sender name, content,
 * timestamp and avatar. newView inflates an item and stores its views in an InfoAdapterViewHolder
 * tag, which bindView reads back to fill the texts and to ask PhotoManagerService for the sender's
 * avatar under this class's token. Content-change notifications are throttled so at most one is
 * handled per 300 ms.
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

public class MemberFeedbackAdapter extends CursorAdapter {
    private static final String TOKEN = MemberFeedbackAdapter.class.getName();

    /**
     * bindView reads columns by these fixed positions, so any cursor given to this adapter must
     * expose its columns in this order.
     */
    public static String[] mProjection = new String[] {
            "_id", // 0
            "qmd", // 1
            "pmd", // 2
            "fromPmd", //3
            "fromName", //4
            "content", //5
            "createTime" //6
    };

    public static final int INDEX_ID = 0;

    public static final int INDEX_CIRCLE_MD = 1;

    public static final int INDEX_CIRCLE_MEMBER_PMD = 2;

    public static final int INDEX_FEEDBACK_FROM_MD = 3;

    public static final int INDEX_FEEDBACK_FROM_NAME = 4;

    public static final int INDEX_FEEDBACK_CONTENT = 5;

    public static final int INDEX_FEEDBACK_CREATE_TIME = 6;

    public MemberFeedbackAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }
    
    private long lastContentChangedTime;
    @Override
    protected void onContentChanged() {
        final long currentTime = System.currentTimeMillis();
        // Notifications closer than 300 ms to the last handled one are dropped and not replayed,
        // e.g. changes at 0, 100 and 350 ms: the one at 100 is ignored and the one at 350 is
        // handled.
        if (currentTime - lastContentChangedTime > 300) {
            super.onContentChanged();
            lastContentChangedTime = currentTime;
        }
    }
    
    public void onClick(Context context, View v) {
        
    };

    /**
     * Only this constructor requests the photo token; release() gives it back.
     */
    public MemberFeedbackAdapter(Context context, Cursor c) {
        this(context, c, false);
        PhotoManagerService.getInstance().requestToken(TOKEN);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was attached in newView, so every recycled view already carries one.
        InfoAdapterViewHolder viewHolder = (InfoAdapterViewHolder) view.getTag();
        viewHolder.qFromName.getPaint().setFakeBoldText(true);
        
        viewHolder.mName = cursor.getString(INDEX_FEEDBACK_FROM_NAME);
        // Empty or null names, content and times show as "---".
        viewHolder.qFromName.setText(repalceNull(viewHolder.mName, "---"));
        viewHolder.qContent.setText(repalceNull(cursor.getString(INDEX_FEEDBACK_CONTENT), "---"));
        viewHolder.qTimestamp.setText(repalceNull(cursor.getString(INDEX_FEEDBACK_CREATE_TIME), "---"));
        
        viewHolder.mPmd = cursor.getString(INDEX_FEEDBACK_FROM_MD);
        viewHolder.mQmd = cursor.getString(INDEX_CIRCLE_MD);

        // The avatar is looked up by the sender's pmd, not by the member whose screen this is.
        PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, viewHolder.qAvator, viewHolder.mPmd, null, PhotoManagerUtils.TaskType.PMDPREVIEW);
    }
    
    private String repalceNull(String value, String replaceString) {
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return replaceString;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.member_feedback_item, parent, false);
        Log.d("TestView", "newView " + view.toString());
        InfoAdapterViewHolder viewHodler = new InfoAdapterViewHolder();
        viewHodler.qFromName = (TextView) view.findViewById(R.id.fromName);
        viewHodler.qContent = (TextView) view.findViewById(R.id.content);
        viewHodler.qTimestamp = (TextView) view.findViewById(R.id.timestamp);
        viewHodler.qAvator = (ImageView) view.findViewById(R.id.avator);
        view.setTag(viewHodler);
        return view;
    }

    public void release() {
        PhotoManagerService.getInstance().releaseToken(TOKEN);
    }

    public static class InfoAdapterViewHolder {
        public TextView qFromName;
        public TextView qContent;
        public TextView qTimestamp;
        public ImageView qAvator;
        public String mQmd;
        public String mPmd;
        public String mMm;
        public String mName;
    }
}

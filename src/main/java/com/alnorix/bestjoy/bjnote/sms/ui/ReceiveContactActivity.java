/*
 * Lists the business cards received for one phone number, reads them from a local content provider
 * table, and keeps that table in step with a remote service. onCreate reads the "tel" extra and
 * builds the list. It then starts two tasks side by side: a local query that fills the list from
 * cached rows, and a download sync that fetches the latest cards and inserts or updates rows.
 * Deleting a card is a two-phase step: the row is first flagged deleted=1, which hides it from the
 * list, and it is removed locally only after the server answers OK. Every pass through the delete
 * or sync code retries the flagged rows. A photo-manager token is requested in onCreate, used by
 * every avatar load in bindView, and released in onDestroy.
 */
package com.alnorix.bestjoy.bjnote.sms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.exchange.ExchangeBusinessCardViewActivity;
import com.alnorix.bestjoy.bjnote.privacy.ContactInfo;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerService;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadTask;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * Acts as its own listener for the refresh and back buttons and for list item clicks. Background
 * work runs in the inner AsyncTask classes, and their UI-thread callbacks drive the progress
 * indicators and re-queries.
 */
public class ReceiveContactActivity extends Activity implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    
    private static final String TAG = "ReceiveContactActivity";
    
    /**
     * Key under which avatar loads are grouped in PhotoManagerService. It must stay registered
     * between requestToken in onCreate and releaseToken in onDestroy.
     */
    private static final String TOKEN = ReceiveContactActivity.class.getName();
    
    /**
     * Receiving phone number from the intent, never empty once onCreate gets past its checks.
     * Every list query, update and insert matches or stores it in the "filter" column.
     */
    private String mTel;
    private static final String DELETED_SELECTION = "deleted=?";
    /**
     * Column order must match the INDEX_ constants below, because the adapter and the helper
     * queries read columns by position, for example INDEX_BID = 4 reads "bid".
     */
    private String[] mProjection = {"_id", 
            "name", 
            "tel", 
            "org", 
            "bid",
            "date",
            "title",
            "filter",
            };
    

    /**
     * "bid" holds a card's mm and "filter" the number that received it. For example,
     * MM_FILTER_SELECTION expands to "bid=? and filter=?" and is always paired with arguments {mm,
     * tel} in that order.
     */
    private static final String MM_SELECTION = "bid=?";
    private static final String MM_SELECTION_NO_DELETE = "deleted=0 and " + MM_SELECTION;
    private static final String MM_FILTER_SELECTION = MM_SELECTION + " and filter=?";
    private static final String MM_DELETE_SELECTION = MM_SELECTION + " and deleted=?";
    private static final String FILTER_SELECTION = "filter=?";
    
    // indexes array for cursor
    private static final int INDEX_ID = 0;
    private static final int INDEX_NAME = 1;
    private static final int INDEX_TEL = 2;
    private static final int INDEX_ORG = 3;
    private static final int INDEX_BID = 4;
    private static final int INDEX_DATE = 5;
    private static final int INDEX_TITLE = 6;
    private static final int INDEX_FILTER = 7;
    private ContactInfoAdapter mAdapter;
    private ListView mList;
    private Button mRefreshBtn;
    private ProgressBar mRefreshing;
    private View mRefreshingLock;
    private Context mContext;
    private Cursor mDataCursor;
    private ContentResolver mContentResolver;
    
    /**
     * Each running task is kept so that a new request of the same kind can cancel the previous one
     * first.
     */
    private VcfAsyncDownloadTask mVcfAsyncDownloadTask;
    
    private QueryReceivedContact mQueryAsyncTask;
    private DownloadContact mDownloadAsyncTask;
    private DeleteCardTask mDeleteCardTask;
    
    /**
     * Reused {deleted=1} values passed to every update in markCardDeletedLocked.
     */
    private ContentValues mDeletedContentValues;
    
    /**
     * Builds the intent that onCreate expects. A null or empty tel makes the activity finish at
     * once.
     */
    public static Intent createIntent(Context context, String tel, String mm) {
        Intent intent = new Intent(context, ReceiveContactActivity.class);
        intent.putExtra("tel", tel);
        return intent;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        mTel = intent.getStringExtra("tel");
        if (TextUtils.isEmpty(mTel)) {
            Log.e(TAG, "empty tel in intent object.");
            finish();
            return;
        }
        mDeletedContentValues = new ContentValues();
        mDeletedContentValues.put("deleted", 1);
        
        // Requested before the adapter exists, so every later loadPhotoAsync call in bindView runs
        // under a registered token.
        PhotoManagerService.getInstance().requestToken(TOKEN);
        
        mContext = this;
        mContentResolver = getContentResolver();
        
        setContentView(R.layout.receive_contact_activity);
        // Runs once a single card has been downloaded and saved. The saved card's received rows
        // are then deleted, which removes it from this list through the re-query in
        // deleteCardLocked. The handler must be assigned before any dialog can call
        // downloadCardAsync.
        mVcfAsyncDownloadHandler = new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler() {

            @Override
            public boolean onSaveFinished(Uri contentUri, String mm) {
                DebugLogger.logD(TAG, "onPostExecute deleteCardLocked " + mm);
                deleteCardLocked(mm);
                return true;
            }
            
        };
        final TextView barTitle = (TextView) findViewById(R.id.bar_title);
        barTitle.setText(R.string.app_receive_contact_label);

        mRefreshing = (ProgressBar) findViewById(R.id.refreshing);
        mRefreshBtn = (Button) findViewById(R.id.button_refresh);
        mRefreshBtn.setOnClickListener(this);
        mRefreshBtn.setText(R.string.button_refresh);
        // The net effect is a hidden progress bar and a visible refresh button.
        // queryReceivedContactAsync flips both back a few lines later.
        mRefreshing.setVisibility(View.VISIBLE);
        showRefreshing(false);
        
        final Button backBtn = (Button) findViewById(R.id.button_back);
        backBtn.setOnClickListener(this);
        backBtn.setText(R.string.button_back);
        
        mRefreshingLock = findViewById(R.id.refreshingLock);
        mList = (ListView) findViewById(android.R.id.list);
        mList.setEmptyView(findViewById(android.R.id.empty));
        // The adapter starts with a null cursor and shows the empty view. The real cursor arrives
        // in QueryReceivedContact.onPostExecute through changeCursor.
        mAdapter = new ContactInfoAdapter(mContext, mDataCursor);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        // The cached rows are shown at once, while the network sync in downloadContactAsync runs
        // at the same time and re-queries when it changes anything.
        queryReceivedContactAsync(false);
        downloadContactAsync();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        PhotoManagerService.getInstance().releaseToken(TOKEN);
    }

    /**
     * The progress bar and the refresh button take turns in the same place, so exactly one of them
     * is visible.
     */
    private void showRefreshing(boolean show) {
        if (show) {
            mRefreshing.setVisibility(View.VISIBLE);
            mRefreshBtn.setVisibility(View.GONE);
        } else {
            mRefreshing.setVisibility(View.GONE);
            mRefreshBtn.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The overlay is shown for the whole of a download sync or a delete, and hidden by those
     * tasks' completion callbacks.
     */
    private void showRefreshingLocked(boolean show) {
        mRefreshingLock.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancelling an unfinished query means its onPostExecute never runs, so only the newest cursor
     * reaches the adapter. The flag chooses whether a refreshing toast is shown.
     */
    private void queryReceivedContactAsync(boolean message) {
        showRefreshing(true);
        if (mQueryAsyncTask != null && mQueryAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mQueryAsyncTask.cancel(true);
        }
        if (message) {
            BJfileApp.getInstance().showMessage(R.string.msg_refreshing_for_receive, Toast.LENGTH_SHORT);
        }
        mQueryAsyncTask = new QueryReceivedContact();
        mQueryAsyncTask.execute();
    }

    /**
     * Used both on start and for the refresh button. A still-running sync is cancelled before the
     * new one starts.
     */
    private void downloadContactAsync() {
        showRefreshing(true);
        showRefreshingLocked(true);
        if (mDownloadAsyncTask != null && mDownloadAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDownloadAsyncTask.cancel(true);
        }
        mDownloadAsyncTask = new DownloadContact();
        mDownloadAsyncTask.execute();
    }
    
    /**
     * Only one single-card download is kept active. When the saved result comes back,
     * mVcfAsyncDownloadHandler handles it.
     */
    private void downloadCardAsync(String mm) {
        VcfAsyncDownloadUtils.cancel(mVcfAsyncDownloadTask, true);
        mVcfAsyncDownloadTask = VcfAsyncDownloadUtils.getInstance().executeTask(mm, false, mVcfAsyncDownloadHandler);
    }
    
    private VcfAsyncDownloadUtils.VcfAsyncDownloadHandler mVcfAsyncDownloadHandler;
    
    /**
     * Deletes the local records with the given MM and refreshes the list if any were removed.
     * @param mm
     */
    private void deleteCardLocked(String mm) {
        int count = mContentResolver.delete(BjnoteContent.ReceivedContact.CONTENT_URI, MM_SELECTION, new String[]{
            String.valueOf(mm)
        });
        if (count > 0) {
            queryReceivedContactAsync(false);
        }
    }

    /**
     * 将本地数据库中该名片(当前tel接收的)的deleted标志为1
     * @param mm
     */
    private boolean markCardDeletedLocked(String mm) {
        boolean result = false;
        int count = mContentResolver.update(BjnoteContent.ReceivedContact.CONTENT_URI, mDeletedContentValues,
                MM_FILTER_SELECTION,
                new String[]{String.valueOf(mm), mTel});
        if (count > 0) {
            result = true;
        }
        DebugLogger.logD(TAG, "markCardDeletedLocked mm=" + mm + " " + result);
        return result;
    }
    
    /**
     * Called with the row's own filter value, so it removes exactly the flagged copy that the
     * server just confirmed as deleted.
     */
    private boolean deleteLocalCardLocked(String tel, String mm) {
        boolean result = false;
        int count = mContentResolver.delete(BjnoteContent.ReceivedContact.CONTENT_URI, MM_FILTER_SELECTION,
                new String[]{String.valueOf(mm), tel});
        if (count > 0) {
            result = true;
        }
        DebugLogger.logD(TAG, "deleteLocalCardLocked mm=" + mm + " tel=" + tel + " " + result);
        return result;
    }
    
    /**
     * 从远程服务器删除该tel对应的名片
     * @param tel
     * @param mm
     * @return 服务器返回OK时为true
     */
    private boolean deleteRemoteCardLocked(String tel, String mm) {
        String uri = buildRemoteDeleteUri(tel, mm);
        boolean result = false;
        try {
            InputStream is = NetworkUtils.openContectionLocked(uri);
            if (is != null) {
                String orininalContents = NetworkUtils.getContentFromInput(is);
                if ("OK".equals(orininalContents)) {
                    result = true;
                    DebugLogger.logD(TAG, "deleteRemoteCardLocked mm=" + mm + " tel=" + tel + " ok");
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!result) {
            DebugLogger.logD(TAG, "deleteRemoteCardLocked mm=" + mm + " failed");
        }
        
        return result;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_refresh:
            downloadContactAsync();
            break;
        case R.id.button_back:
            onBackPressed();
            break;
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mAdapter.changeCursor(null);
        mAdapter = null;
    }
    /**
     * Stored as each row view's tag in newView and refilled in bindView. The click dialogs read
     * hMM, hTel and the shown texts from it, so they act on the row last bound to that view.
     */
    private static class ViewHolder {
        private ImageView hAvator;
        private long hId;
        private String hMM;
        private TextView hName;
        private TextView hOrg;
        private TextView hTitle;
        private String hTel;
    }
    
    /**
     * Automatic re-query is off (false), so the list updates only when a task hands in a new
     * cursor through changeCursor.
     */
    private class ContactInfoAdapter extends CursorAdapter {
        public ContactInfoAdapter(Context context, Cursor c) {
            super(context, c, false);
        }
        
        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            final ViewHolder viewHodler = (ViewHolder) view.getTag();
            viewHodler.hName.getPaint().setFakeBoldText(true);
            viewHodler.hName.setText(repalceNull(cursor.getString(INDEX_NAME), "---"));
            viewHodler.hOrg.getPaint().setFakeBoldText(true);
            viewHodler.hOrg.setText(repalceNull(cursor.getString(INDEX_ORG), "---"));
            viewHodler.hTitle.getPaint().setFakeBoldText(true);
            viewHodler.hTitle.setText(repalceNull(cursor.getString(INDEX_TITLE), "---"));
            viewHodler.hMM = cursor.getString(INDEX_BID);
            viewHodler.hId = cursor.getLong(INDEX_ID);
            viewHodler.hTel = cursor.getString(INDEX_TEL);
            PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, viewHodler.hAvator, viewHodler.hMM, null, PhotoManagerUtils.TaskType.PREVIEW);
        }
        
        /**
         * Null or empty input returns the replacement, for example "" becomes "---". Any other
         * value is returned unchanged.
         */
        private String repalceNull(String value, String replace) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            return replace;
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = LayoutInflater.from(context).inflate(R.layout.receive_contact_item, parent, false);
            ViewHolder viewHodler = new ViewHolder();
            viewHodler.hName = (TextView) view.findViewById(R.id.name);
            viewHodler.hOrg = (TextView) view.findViewById(R.id.org);
            viewHodler.hTitle = (TextView) view.findViewById(R.id.title);
            viewHodler.hAvator = (ImageView) view.findViewById(R.id.avator);
            view.setTag(viewHodler);
            return view;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View item, int position, long id) {
        final ViewHolder viewHolder = (ViewHolder) item.getTag();
        boolean result = false;
        if (viewHolder != null) {
            if (Contents.MingDang.isMingDangNo(viewHolder.hMM)) {
                new AlertDialog.Builder(mContext)
                .setItems(R.array.receive_long_items, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DebugLogger.logD(TAG, "onItemLongClick which " + which);
                        if (which == 0) {
                            startActivity(ExchangeBusinessCardViewActivity.createIntent(
                                    mContext,
                                    viewHolder.hMM,
                                    viewHolder.hName.getText().toString(),
                                    viewHolder.hTel,
                                    viewHolder.hOrg.getText().toString(),
                                    null, true));
                        } else if (which == 1) {
                            downloadCardAsync(viewHolder.hMM);
                        } else if (which == 2) {
                            deleteCardAsync(viewHolder.hMM);
                        }
                    }
                })
                .setPositiveButton(android.R.string.cancel, null)
                .show();
                result = true;
            }
        }
        return result;
    }
    
    /**
     * 构建从远程服务器删除一个名片
     * @param cell 用户的手机号
     * @param mm 名片的ID号
     */
    private String buildRemoteDeleteUri(String cell, String mm) {
        String realCell = Contents.MingDang.buildValidPhoneNumber(cell);
        
        StringBuilder builder = new StringBuilder();
        builder.append("http://www.cards-service.example/cell/delCellMM.aspx")
        .append("?")
        .append("cell")
        .append("=")
        .append(realCell)
        .append("&")
        .append("MM")
        .append("=")
        .append(mm);
        return builder.toString();
    }
    
    /**
     * Looks at every row with deleted=1, whatever its filter number. For each, the remote delete
     * uses that row's own filter as the cell, and the local row is dropped only on OK. For
     * example, with two flagged rows where the server accepts one, one row stays flagged for the
     * next pass. The cursor is closed after the loop.
     */
    private void checkNeedToDeleteCardLocked() {
        Cursor cursor = mContentResolver.query(BjnoteContent.ReceivedContact.CONTENT_URI, mProjection, DELETED_SELECTION, new String[]{
            "1",
        }, null);
        if (cursor != null) {
            int count = cursor.getCount();
            DebugLogger.logD(TAG, "find " + count + " cards that marked deleted as 1");
            if (count > 0) {
                DebugLogger.logD(TAG, "start to delete them from remote service, and if one returns ok, we delete local copy at the same time.");
                while(cursor.moveToNext()) {
                    String mm = cursor.getString(INDEX_BID);
                    String filter = cursor.getString(INDEX_FILTER);
                    boolean remoteDeleted = deleteRemoteCardLocked(filter, mm);
                    if (remoteDeleted) {
                        deleteLocalCardLocked(filter, mm);
                    }
                }
            }
            cursor.close();
        }
    }
    
    
    
    /**
     * Loads only this number's rows that are not flagged deleted. The query runs off the UI
     * thread, and the cursor is handed over on the UI thread.
     */
    private class QueryReceivedContact extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            return mContentResolver.query(BjnoteContent.ReceivedContact.CONTENT_URI, mProjection, FILTER_SELECTION + " and deleted=?", new String[]{
                mTel, "0"}, null);
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            showRefreshing(false);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            // the adapter is released once the user has left the screen
            if (mAdapter != null) {
                mAdapter.changeCursor(result);
            } else if (result != null) {
                result.close();
            }
            showRefreshing(false);
        }
    }
    
    /**
     * Takes the mm as params[0]. It flags the row and, only if a row was flagged, pushes all
     * pending deletions to the server. The re-query afterwards hides the card even when the server
     * call failed.
     */
    private class DeleteCardTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            boolean canDelete = markCardDeletedLocked(params[0]);
            if (canDelete) {
                checkNeedToDeleteCardLocked();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            queryReceivedContactAsync(false);
            showRefreshingLocked(false);
        }
        
    }
    
    /**
     * insertOrUpdateCount carries the outcome to the UI callbacks: -1 means a network or protocol
     * error, 0 means nothing new, and a positive value is the number of cards written.
     */
    private class DownloadContact extends AsyncTask<Void, Void, Void> {
        private int insertOrUpdateCount = 0;
        @Override
        protected Void doInBackground(Void... params) {
            // 任务一 ： 删除本地标记为deleted=1的名片对应的远程名片，远程删除OK后再删除本地名片
            try {
                DebugLogger.logD(TAG, "Step1 check cards that marked deleted as 1");
                // Pending deletions are pushed first within the same background pass, so every
                // refresh also retries deletions that failed earlier.
                checkNeedToDeleteCardLocked();
                // 任务二 : 从远程服务得到最新的名片数据
                DebugLogger.logD(TAG, "begin openConnection for refresh....");
                final InputStream is = NetworkUtils.openContectionLocked(Contents.MingDang.builReceiveUrl(mTel));
                DebugLogger.logD(TAG, "begin parseList....");
                List<ContactInfo> list = ContactInfo.parseList(is);
                // A null or empty parsed list leaves the count at 0, which shows the no-more
                // message.
                if (list != null && list.size() != 0) {
                    DebugLogger.logD(TAG, "begin insertOrUpdate local database....");
                    // One ContentValues is reused and cleared for each card, so no field from the
                    // previous card leaks into the next write.
                    ContentValues values = new ContentValues(6);
                    for (ContactInfo contactInfo : list) {
                        boolean shouldInsertOrUpdate = false;
                        long uriId = 0;
                        values.clear();
                        // Only non-deleted rows for this number count as existing. A new card also
                        // gets bid and filter, so it matches the list and update selections later.
                        ContactInfo local = getFromContact(contactInfo.getMM());
                        if (local != null) {
                            shouldInsertOrUpdate = true;
                        } else if (local == null ){
                            // 新名片
                            shouldInsertOrUpdate = true;
                            values.put("bid", contactInfo.getMM());
                            values.put("filter", mTel);
                        }
                        if (shouldInsertOrUpdate) {
                            values.put("name", contactInfo.getName());
                            values.put("tel", contactInfo.getNumber());
                            values.put("org", contactInfo.getOrgTitle());
                            values.put("title", contactInfo.getTitle());
                            values.put("tel", contactInfo.getNumber());
                            // Both inserts and updates stamp the row with the current time.
                            values.put("date", System.currentTimeMillis());
                            
                            if (local == null) {
                                DebugLogger.logD(TAG, "insert contactInfo.mm " + contactInfo.getMM());
                                // A non-null URI gives the new row id as a positive uriId. A null
                                // URI leaves uriId at 0, so the card is not counted.
                                Uri uri = mContentResolver.insert(BjnoteContent.ReceivedContact.CONTENT_URI, values);
                                if (uri != null) {
                                    uriId = ContentUris.parseId(uri);
                                    DebugLogger.logD(TAG, "insert successfully");
                                } else {
                                    DebugLogger.logD(TAG, "insert failedly");
                                }
                            } else {
                                DebugLogger.logD(TAG, "existed contactInfo.mm " + local.getMM() + " need to update");
                                // update returns the number of rows changed, so any match counts
                                // as one success. For example, three cards with one failed insert
                                // give a count of 2.
                                uriId = mContentResolver.update(BjnoteContent.ReceivedContact.CONTENT_URI, values, MM_FILTER_SELECTION, new String[]{
                                    contactInfo.getMM(), mTel
                                });
                            }
                            if (uriId > 0) {
                                insertOrUpdateCount++;
                            }
                        }
                    }
                }else {
                    insertOrUpdateCount = 0;
                }
                
            } catch (ClientProtocolException e) {
                insertOrUpdateCount = -1;
                e.printStackTrace();
            } catch (IOException e) {
                insertOrUpdateCount = -1;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            BJfileApp.getInstance().showMessage(R.string.msg_cancel_for_receive, Toast.LENGTH_SHORT);
            showRefreshing(false);
            showRefreshingLocked(false);
            if (insertOrUpdateCount > 0) {
                queryReceivedContactAsync(false);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showRefreshing(false);
            showRefreshingLocked(false);
            if (insertOrUpdateCount > 0) {
                queryReceivedContactAsync(false);
            } else if (insertOrUpdateCount == -1) {
                BJfileApp.getInstance().showMessage(R.string.msg_network_error_for_receive);
            } else if (insertOrUpdateCount == 0) {
                BJfileApp.getInstance().showMessage(R.string.msg_nomore_for_receive);
            }
        }
        /**
         * Matches bid, deleted=0 and this number. The first row found is turned into a
         * ContactInfo, and null is returned when there is none, which the caller treats as a new
         * card. The cursor is always closed.
         */
        public ContactInfo getFromContact(String mm) {
            ContactInfo contactInfo = null;
            Cursor cursor = mContentResolver.query(BjnoteContent.ReceivedContact.CONTENT_URI, mProjection, MM_SELECTION_NO_DELETE + " and filter=?", new String[]{mm, mTel}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                contactInfo = new ContactInfo(cursor.getString(INDEX_NAME), 
                        cursor.getString(INDEX_BID), 
                        null,
                        cursor.getString(INDEX_ORG), 
                        cursor.getString(INDEX_TITLE));
            }
            
            if (cursor != null) {
                cursor.close();
            }
            return contactInfo;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parantView, View item, int index, long id) {
        final ViewHolder viewHolder = (ViewHolder) item.getTag();
        
        if (viewHolder != null) {
            if (Contents.MingDang.isMingDangNo(viewHolder.hMM)) {
                new AlertDialog.Builder(mContext)
                .setItems(R.array.receive_long_items, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            startActivity(ExchangeBusinessCardViewActivity.createIntent(
                                    mContext,
                                    viewHolder.hMM,
                                    viewHolder.hName.getText().toString(),
                                    viewHolder.hTel,
                                    viewHolder.hOrg.getText().toString(),
                                    null, true));
                        } else if (which == 1) {
                            downloadCardAsync(viewHolder.hMM);
                        } else if (which == 2) {
                            deleteCardAsync(viewHolder.hMM);
                        }
                    }
                })
                .setPositiveButton(android.R.string.cancel, null)
                .show();
            }
        }
    }
    
    /**
     * An empty mm is rejected with an exception. Any previous delete task is cancelled, and the
     * overlay stays up until DeleteCardTask.onPostExecute hides it.
     */
    private void deleteCardAsync(String mm) {
        if (TextUtils.isEmpty(mm)) {
            throw new IllegalArgumentException("deleteCardAsync require non-empty mm");
        }
        showRefreshingLocked(true);
        if (mDeleteCardTask != null) {
            mDeleteCardTask.cancel(true);
        }
        mDeleteCardTask = new DeleteCardTask();
        mDeleteCardTask.execute(mm);
    }

}

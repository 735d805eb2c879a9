/*
 * Shows the feedback messages stored for one member (the "md" extra) and the current account, and
 * lets the user post new feedback to that member. QueryLocalTask reads the rows for that pair from
 * the provider into MemberFeedbackAdapter. A pull-to-refresh, a resume more than ten minutes after
 * the last refresh, or a successful post runs QueryServerFeedbackTask, which replaces the stored
 * rows with the server's list and then reloads the local rows. Posting goes through a lazily built
 * input dialog and PostFeedbackTask, with a blocking progress dialog until the server answers.
 * Starting any task cancels its previous instance, and onDestroy cancels all of them.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;
import com.alnorix.bestjoy.bjnote.utils.Query;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class MemberFeedbackActivity extends CommonButtonTitleActivity {

    private static final String TAG = "MemberFeedbackActivity";

    protected boolean mDestroyed = false;

    private static final int DIALOG_POST_FEEDBACK = 10000;

    /**
     * Member md from the "md" extra; it is matched against the qmd column locally, passed as qmd
     * to the server query, and used as the recipient of posted feedback.
     */
    private String mPMD;

    private String mName;

    private String mMM;

    private String mQMD;

    private PullToRefreshListView mPullRefreshListView;
    
    private ListView mListView;
    /**
     * 向服务器查询反馈信息任务
     */
    private QueryServerFeedbackTask mQueryServerFeedbackTask;

    private QueryLocalTask mQueryLocalTask;

    private Query mQuery;

    private ContentResolver mContentResolver;
    
    private static final String TOKEN = MemberFeedbackActivity.class.getName();

    private MemberFeedbackAdapter mMemberFeedbackAdapter;

    private PostFeedbackTask mPostFeedbackTask;
    
    protected long mLastRefreshTime;
    /**
     * Ten minutes in milliseconds (1000 * 60 * 10 = 600000); onResume queries the server again
     * only when more time than this has passed since mLastRefreshTime.
     */
    protected static final int MAX_REFRESH_TIME = 1000 * 60 * 10;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs only when the activity is not already finishing, so none of the views,
        // adapter or tasks below exist otherwise.
        if (!isFinishing()) {
            DebugLogger.logD(TAG, "onCreate()");
            setContentView(R.layout.member_feddback_activity);
            setTitle(mName);
            mContentResolver = getContentResolver();
            // The view with the back id is labelled as the feedback button and the one with the
            // refresh id as the back button; onClick maps the ids to match these labels.
            mBackBtn.setText(R.string.button_feedback);
            mRefreshBtn.setText(R.string.button_back);
            
            mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
            mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                    String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);

                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                    // The server task's onPostExecute calls onRefreshComplete, which ends the pull
                    // indicator started here.
                    doQueryServiceFeedbackAsync();
                }
            });
            
            mPullRefreshListView.setScrollingWhileRefreshingEnabled(true);
            mListView = mPullRefreshListView.getRefreshableView();
            
            // Starts with no cursor until QueryLocalTask delivers one; this three-argument
            // constructor does not request a photo token.
            mMemberFeedbackAdapter = new MemberFeedbackAdapter(this, null, true);
            mListView.setAdapter(mMemberFeedbackAdapter);
            mContext = this;
            
            // Stamping the time now means the first onResume after creation does not hit the
            // server, so only local rows show until a pull, a post, or a resume more than ten
            // minutes later.
            mLastRefreshTime = System.currentTimeMillis();
            loadLocalFeedbackAsync();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        final long resumTime = System.currentTimeMillis();
        if (resumTime - mLastRefreshTime > MAX_REFRESH_TIME) {
            // Shows the refresh indicator for an automatic query; the server task's onPostExecute
            // hides it again.
            mPullRefreshListView.setRefreshing();
            doQueryServiceFeedbackAsync();
        }
    }
    
    @Override
    public void onBackPressed() {      
        // The caller receives the number of feedback rows currently loaded as the "feedbackCount"
        // extra with RESULT_OK.
        final int count = mMemberFeedbackAdapter.getCount();
        Intent intent = new Intent();
        intent.putExtra("feedbackCount", count);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_refresh:
                onBackPressed();
                break;
            case R.id.button_back:
                showFeedbackInputDialog();
                break;
            default:
                super.onClick(v);
                break;

        }
    }

    private EditText mFeedbackInputDialogEditText;
    private CheckBox mFeedbackInputDialogCheckBox;

    private AlertDialog mFeedbackInputDialog;

    private void showFeedbackInputDialog() {
        // The dialog and its views are built once and then reused; later openings only reset the
        // text and checkbox.
        if (mFeedbackInputDialog == null) {
            View v = LayoutInflater.from(this).inflate(R.layout.feedback_post_dialog, null);
            mFeedbackInputDialogEditText = (EditText)v.findViewById(R.id.content);
            mFeedbackInputDialogCheckBox = (CheckBox)v.findViewById(R.id.checkbox);
            mFeedbackInputDialog = new AlertDialog.Builder(this).setView(v).setPositiveButton(android.R.string.ok,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String fromMd = BjnoteAccountsManager.getInstance().getCurrentAccountMd();
                            // With no current account, or with blank text after trimming, nothing
                            // is posted and the case is only logged, while the positive button
                            // still closes the dialog.
                            if (TextUtils.isEmpty(fromMd)) {
                                DebugLogger.logE(TAG,
                                        "when post feedback, currentAccountMd is null or empty, we ignore.");
                                return;
                            }
                            String content = mFeedbackInputDialogEditText.getText().toString().trim();
                            if (TextUtils.isEmpty(content)) {
                                DebugLogger.logE(TAG,
                                        "when post feedback, content is null or empty, we ignore.");
                                return;
                            }

                            // A checked box means private, so the flag sent to the server becomes
                            // 0 instead of 1.
                            boolean isPublic = !mFeedbackInputDialogCheckBox.isChecked();
                            postFeedbackAsync(isPublic, fromMd, mPMD, content);

                        }
                    }).setNegativeButton(android.R.string.cancel, null).create();
        } else {
            mFeedbackInputDialogEditText.setText("");
            mFeedbackInputDialogCheckBox.setChecked(false);
        }
        mFeedbackInputDialog.show();
    }

    /**
     * 检查通过意图传递的参数是否合法
     * @param intent 前一个Activity传递的意图
     * @return 通过返回true，否则返回false
     */
    @Override
    protected boolean checkIntent(Intent intent) {
        // Accepts the intent only when all four extras "md", "name", "bid" and "qmd" are
        // non-empty, logging the first missing one; note that createIntent stores its pmd argument
        // under "md".
        if (intent != null) {
            mPMD = intent.getStringExtra("md");
            if (TextUtils.isEmpty(mPMD)) {
                DebugLogger.logE(TAG, "onCreate() no find qId from intent");
            } else {
                mName = intent.getStringExtra("name");
                if (TextUtils.isEmpty(mName)) {
                    DebugLogger.logE(TAG, "onCreate() no find qName from intent");
                } else {
                    mMM = intent.getStringExtra("bid");
                    if (TextUtils.isEmpty(mMM)) {
                        DebugLogger.logE(TAG, "onCreate() no find mm from intent");
                    } else {
                        mQMD = intent.getStringExtra("qmd");
                        if (TextUtils.isEmpty(mQMD)) {
                            DebugLogger.logE(TAG, "onCreate() no find mQMD from intent");
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled AsyncTasks do not run onPostExecute, so no task callback reaches the adapter
        // after it is cleared below.
        if (mQueryLocalTask != null) {
            mQueryLocalTask.cancel(true);
        }
        if (mQueryServerFeedbackTask != null) {
            mQueryServerFeedbackTask.cancel(true);
        }
        if (mPostFeedbackTask != null) {
            mPostFeedbackTask.cancel(true);
        }
        if (mMemberFeedbackAdapter != null) {
            // changeCursor(null) closes the adapter's current cursor before the reference is
            // dropped.
            mMemberFeedbackAdapter.changeCursor(null);
            mMemberFeedbackAdapter = null;
        }
    }

    /**
     * 装载反馈task
     */
    private void loadLocalFeedbackAsync() {
        // Only one local load runs at a time; a newer request cancels the older one so a stale
        // cursor is not shown over a fresh one.
        if (mQueryLocalTask != null) {
            mQueryLocalTask.cancel(true);
        }
        mQueryLocalTask = new QueryLocalTask();
        mQueryLocalTask.execute();
    }
    
    private void doQueryServiceFeedbackAsync() {
        if (mQueryServerFeedbackTask != null) {
            mQueryServerFeedbackTask.cancel(true);
        }
        mQueryServerFeedbackTask = new QueryServerFeedbackTask(mPMD, BjnoteAccountsManager.getInstance().getCurrentAccountMd());
        mQueryServerFeedbackTask.execute();
    }
    /**
     * 从本地获取反馈信息并显示task
     */
    private class QueryLocalTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            DebugLogger.logD(TAG, "first load local data....");
            // Selects rows whose qmd is this member's md and whose pmd is the current account's
            // md, the same pair the server task stores.
            return mContentResolver.query(BjnoteContent.Feedback.CONTENT_URI, null, "qmd=? and pmd=?",
                    new String[] {
                            mPMD, BjnoteAccountsManager.getInstance().getCurrentAccountMd()
                    }, null);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            // Guards against swapping in a cursor after cancellation.
            if (!isCancelled()) {
                mMemberFeedbackAdapter.changeCursor(result);
            }
        }

    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
        case DIALOG_POST_FEEDBACK:
            // Not cancelable, so the user waits until PostFeedbackTask.onPostExecute dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * 从服务器获取反馈信息task
     */
    private class QueryServerFeedbackTask extends AsyncTask<Void, Void, Integer> {
        
        private String _qmd;
        private String _pmd;
        
        /**
         * doQueryServiceFeedbackAsync passes mPMD as qmd and the current account md as pmd,
         * matching the columns QueryLocalTask filters on.
         */
        public QueryServerFeedbackTask(String qmd, String pmd) {
            _qmd = qmd;
            _pmd = pmd;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            DebugLogger.logD(TAG, "QueryServerFeedbackTask openConnection....");
            InputStream inputStream = null;
            int addedCount = 0;
            try {
                // A null stream ends the task with 0 and leaves the stored rows untouched.
                inputStream = NetworkUtils.openContectionLocked(BjnoteContent.Feedback.buildFeedback(_qmd, _pmd));
                if (inputStream == null) {
                    DebugLogger.logD(TAG, "finish task due to openContectionLocked return null InputStream");
                    return 0;
                }
                DebugLogger.logD(TAG, "begin parseList....");

                List<FeedbackInfo> feedbackList = FeedbackInfo.parseList(inputStream, null);
                // Old rows for the pair are deleted only when a list was parsed; a null result
                // keeps what is stored.
                if (feedbackList != null) {
                    // 移除旧反馈，再添加所有新反馈
                    FeedbackInfo.clearAllFeedbackForPerson(_qmd, _pmd, mContentResolver);
                    // Every saved row gets these pmd and qmd values attached so the local query
                    // finds it; only saves that report success are counted.
                    ContentValues addValues = new ContentValues(2);
                    addValues.put("pmd", _pmd);
                    addValues.put("qmd", _qmd);
                    for (FeedbackInfo fi : feedbackList) {
                        if (fi.saveInDatebase(mContentResolver, addValues)) {
                            addedCount++;
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Network and protocol errors are printed and the count reached so far is returned.
            return addedCount;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs whatever the count, so the indicator always stops, the refresh time is stamped
            // even after a failed query, and local rows are reloaded.
            mPullRefreshListView.onRefreshComplete();
            mLastRefreshTime = System.currentTimeMillis();
            loadLocalFeedbackAsync();
        }

    }

    /**
     * Hides the keyboard and shows the progress dialog before the task starts; a post still in
     * flight is cancelled.
     */
    public void postFeedbackAsync(boolean isPublic, String from, String to, String content) {
        BJfileApp.getInstance().hideInputMethod();
        showDialog(DIALOG_POST_FEEDBACK);
        if (mPostFeedbackTask != null) {
            mPostFeedbackTask.cancel(true);
        }
        mPostFeedbackTask = new PostFeedbackTask(isPublic, from, to, content);
        mPostFeedbackTask.execute();
    }

    private class PostFeedbackTask extends AsyncTask<Void, Void, Boolean> {

        private String _from;
        private String _to;
        private String _content;
        /**
         * Sent as the last field: 1 for public feedback, 0 for private.
         */
        private int _publicFeedback = 1;

        public PostFeedbackTask(boolean isPublic, String from, String to, String content) {
            if (isPublic) {
                _publicFeedback = 1;
            } else {
                _publicFeedback = 0;
            }
            _from = from;
            _to = to;
            _content = content;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String serviceUrl = BjnoteContent.Feedback.buildPostFeedbackBaseUrl();
            try {
                // The four fields are joined with "|" and URL-encoded as one value, e.g. from "a",
                // to "b", content "hi", public gives "a|b|hi|1", encoded as "a%7Cb%7Chi%7C1".
                InputStream is = NetworkUtils.openContectionLocked(serviceUrl +
                        URLEncoder.encode(_from + "|" + _to + "|" + _content + "|" + _publicFeedback));
                if (is != null) {
                    String result = NetworkUtils.getContentFromInput(is);
                    DebugLogger.logD(TAG, "post feedback and return result " + result);
                    // Success requires the response body to equal this literal exactly; any other
                    // body, no stream or an exception returns false.
                    if ("sussess".equals(result)) {
                        return true;
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success the server is queried again so the new post is fetched and shown; on
            // failure only a message appears.
            dismissDialog(DIALOG_POST_FEEDBACK);
            if (result) {
                BJfileApp.getInstance().showMessage(R.string.msg_feedback_success);
                doQueryServiceFeedbackAsync();
            } else {
                BJfileApp.getInstance().showMessage(R.string.msg_feedback_failed);
            }
        }
    }

    /**
     * Builds the intent checkIntent expects; the pmd argument is stored as "md" and becomes the
     * member whose feedback is shown.
     */
    public static Intent createIntent(Context context, String qName, String qmd, String pmd, String bid) {
        Intent intent = new Intent(context, MemberFeedbackActivity.class);
        intent.putExtra("name", qName);
        intent.putExtra("md", pmd);
        intent.putExtra("bid", bid);
        intent.putExtra("qmd", qmd);
        return intent;
    }


   
}

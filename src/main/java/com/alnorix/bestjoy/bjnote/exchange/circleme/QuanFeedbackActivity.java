/*
 * Shows and posts feedback entries for one qmd/pmd pair, keeping a local content-provider copy of
 * the server list. checkIntent reads the pair and a title name from the launching intent. The
 * first onResume, or one more than ten minutes after the last refresh, starts
 * QueryServerFeedbackTask; it replaces the stored rows for the pair with the downloaded ones, then
 * QueryLocalTask queries them back and swaps the cursor into the adapter. Posting goes from the
 * input dialog through postFeedbackAsync to PostFeedbackTask, and a successful post starts another
 * server refresh.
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
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class QuanFeedbackActivity extends CommonButtonTitleActivity{
	
	/**
	 * Ten minutes in milliseconds (10*60*1000 = 600000), the minimum gap between automatic
	 * refreshes in onResume.
	 */
	protected static final int MAX_REFRESH_TIME = 10*60*1000;
	private static final String TAG = "MemberFeedbackActivity";
	private MemberFeedbackAdapter mMemberFeedbackAdapter;
	
	private QueryServerFeedbackTask mQueryServerFeedbackTask;
	private QueryLocalTask mQueryLocalTask;
	
	private ContentResolver mContentResolver;
	
	private String mName;
	/**
	 * mPMD comes from the "md" extra and mQMD from "qmd"; both are bound into the local query and
	 * the server URLs.
	 */
	private String mPMD, mQMD;
	
	/**
	 * 按id降序排列
	 */
	private static final String SORT_BY_ID = "_id desc";
	
	/**
	 * Set in onCreate and again whenever a server refresh finishes, successful or not.
	 */
	protected long mLastRefreshTime;
	/**
	 * Forces a refresh on the first onResume even though onCreate has just stamped
	 * mLastRefreshTime.
	 */
	private boolean mIsFirst = true;
	protected boolean mDestroyed = false;
	private ListView mListView;
	private PullToRefreshListView mPullRefreshListView;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaves before any view or listener is set up when the activity is already finishing.
		if (isFinishing())
			return;
		DebugLogger.logD(TAG, "onCreate()");
		setContentView(R.layout.member_feddback_activity);
		setTitle(mName);
		mContentResolver = getContentResolver();
		mBackBtn.setText(R.string.button_feedback);
		mRefreshBtn.setText(R.string.button_back);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				doQueryServiceFeedbackAsync();
			}
		});
		
		mPullRefreshListView.setScrollingWhileRefreshingEnabled(true);
		mListView = mPullRefreshListView.getRefreshableView();
		mMemberFeedbackAdapter = new MemberFeedbackAdapter(this, null, true);
		mListView.setAdapter(mMemberFeedbackAdapter);
		
		mContext = this;
		
		mLastRefreshTime = System.currentTimeMillis();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        long resumTime = System.currentTimeMillis();
        // 第1次显示或者距离上次刷新超过10分钟才刷新一次数据
        if (mIsFirst || (resumTime - mLastRefreshTime > MAX_REFRESH_TIME)) {
        	// Shows the pull-to-refresh header by code; QueryServerFeedbackTask.onPostExecute
        	// hides it with onRefreshComplete.
        	mPullRefreshListView.setRefreshing();
    		doQueryServiceFeedbackAsync();
            mIsFirst = false;
        }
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

    private void showFeedbackInputDialog() {
    	// The dialog is built once and reused; each later show clears the text and unchecks the
    	// box so no earlier input remains.
    	if (mFeedbackInputDialog == null) {
    		
    		View view = LayoutInflater.from(this).inflate(R.layout.feedback_post_dialog, null);
			mFeedbackInputDialogEditText = (EditText) view.findViewById(R.id.content);
			mFeedbackInputDialogCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
			
        	mFeedbackInputDialog = new AlertDialog.Builder(this)
    		.setView(view)
        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
		    		if (TextUtils.isEmpty(mPMD)) {
		    			DebugLogger.logE(TAG, "when post feedback, currentAccountMd is null or empty, we ignore.");
		    			return;
		    		}
		    		
		    		String content = mFeedbackInputDialogEditText.getText().toString().trim();
		    		if (TextUtils.isEmpty(content)) {
		    			DebugLogger.logE(TAG, "when post feedback, content is null or empty, we ignore.");
		    			return;
		    		}
		    		
		    		// 勾选表示不公开
		    		boolean publicFeedback = !mFeedbackInputDialogCheckBox.isChecked();
					// The account value mPMD is sent as the sender and mQMD as the receiver.
					postFeedbackAsync(publicFeedback, mPMD, mQMD, content);
				}
        		
        	})
        	.setNegativeButton(android.R.string.cancel, null)
        	.create();
    	} else {
    		
    		mFeedbackInputDialogEditText.setText("");
    		mFeedbackInputDialogCheckBox.setChecked(false);
    	}
    	
    	mFeedbackInputDialog.show();    	
    }
    
    private AlertDialog mFeedbackInputDialog;
    private EditText mFeedbackInputDialogEditText;
    private CheckBox mFeedbackInputDialogCheckBox;
	@Override
	protected boolean checkIntent(Intent intent) {
		if (intent != null) {
			mPMD = intent.getStringExtra("md");
			if (TextUtils.isEmpty(mPMD)) {
				DebugLogger.logE(TAG, "onCreate() no find qId from intent");
				return false;
			}
			mName = intent.getStringExtra("name");
			if (TextUtils.isEmpty(mName)) {
				DebugLogger.logE(TAG, "onCreate() no find qName from intent");
				return false;
			}
			
			mQMD = intent.getStringExtra("qmd");
			if (TextUtils.isEmpty(mQMD)) {
				DebugLogger.logE(TAG, "onCreate() no find mQMD from intent");
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		int feecount = mMemberFeedbackAdapter.getCount();
		Intent data = new Intent();
		data.putExtra("feedbackCount", feecount);
		// The caller receives the number of rows now in the adapter as
		// "feedbackCount".
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling all running tasks means their onPostExecute is not delivered after the
		// activity is gone; AsyncTask calls onCancelled instead.
		if (mQueryServerFeedbackTask != null) {
			mQueryServerFeedbackTask.cancel(true);
		}
		if (mQueryLocalTask != null) {
			mQueryLocalTask.cancel(true);
		}
		if (mPostFeedbackTask != null) {
			mPostFeedbackTask.cancel(true);
		}
		if (mMemberFeedbackAdapter != null) {
			// Detaches the cursor from the adapter before dropping the adapter reference.
			mMemberFeedbackAdapter.changeCursor(null);
			mMemberFeedbackAdapter = null;
		}
	}

	private void loadLocalFeedbackAsync() {
		// Cancelling the earlier query keeps an older, slower result from replacing a newer one.
		if (mQueryLocalTask != null)
			mQueryLocalTask.cancel(true);
		
		mQueryLocalTask = new QueryLocalTask();
		mQueryLocalTask.execute();	
	}
	
	private class QueryLocalTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {

			DebugLogger.logD(TAG, "QueryLocalTask load local data....");
			// Selection arguments are bound in order, so mQMD fills qmd=? and mPMD fills pmd=?.
			return mContentResolver.query(BjnoteContent.Feedback.CONTENT_URI, 
					null, 
					FEEDBACK_INFO_QUERY_SELECTION, 
					new String[]{mQMD, mPMD}, 
					null);
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			// Also guards against a cursor arriving after a newer query has replaced this task.
			if (!isCancelled()) {
				mMemberFeedbackAdapter.changeCursor(result);
			}
		}
		
	}

	private static final String FEEDBACK_INFO_QUERY_SELECTION = "qmd=? and pmd=?";
	
	private void doQueryServiceFeedbackAsync() {
		if (mQueryServerFeedbackTask != null)
			mQueryServerFeedbackTask.cancel(true);
		// The ids are copied into the task so the whole background run uses one consistent pair.
		mQueryServerFeedbackTask = new QueryServerFeedbackTask(mQMD, mPMD);
		mQueryServerFeedbackTask.execute();
	}

	private class QueryServerFeedbackTask extends AsyncTask<Void, Void, Integer> {
		private String _qmd;
		private String _pmd;
		public QueryServerFeedbackTask(String qmd, String pmd) {
			this._qmd = qmd;
			this._pmd = pmd;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			
			DebugLogger.logD(TAG, "QueryServerFeedbackTask openConnection....");
			// Counts only the entries whose saveInDatebase call reported success.
			int savedCount = 0;
			try {
				InputStream	is = NetworkUtils.openContectionLocked(BjnoteContent.Feedback.buildFeedback(_qmd, _pmd));
				if (is != null) {
					DebugLogger.logD(TAG, "begin parseList....");
					List<FeedbackInfo> infos = FeedbackInfo.parseList(is, null);
					// Stored rows are cleared only when a list was parsed, so a failed connection
					// or a null parse keeps the old local copy, while an empty list clears it.
					if (infos != null) {
						FeedbackInfo.clearAllFeedbackForPerson(_qmd, _pmd, mContentResolver);
						// The same two-entry id values are handed to every save so each row is
						// tagged with this pair.
						ContentValues idsValues = new ContentValues(2);
						idsValues.put("pmd", _pmd);
						idsValues.put("qmd", _qmd);
						for(FeedbackInfo info : infos) {
							 if (info.saveInDatebase(mContentResolver, idsValues)) {
								 savedCount++;
							 }
						}
					}
				} else {
					DebugLogger.logD(TAG, "finish task due to openContectionLocked return null InputStream");
				}
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return savedCount;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mPullRefreshListView.onRefreshComplete();
			mLastRefreshTime = System.currentTimeMillis();
			// The local copy is reloaded even after a failed fetch, so the list shows whatever is
			// stored.
			loadLocalFeedbackAsync();
		}
	}
	
	
	/**
	 * Id used with showDialog, onCreateDialog and dismissDialog for the posting progress dialog.
	 */
	private static final int DIALOG_POST_FEEDBACK = 10000;
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_POST_FEEDBACK:
			ProgressDialog proDialog = new ProgressDialog(this);
			// Not cancelable, so it stays up until PostFeedbackTask.onPostExecute dismisses it.
			proDialog.setCancelable(false);
			proDialog.setIndeterminate(true);
			return proDialog;
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * 发送一条反馈
	 * @param isPublic
	 * @param from
	 * @param to
	 * @param content
	 */
	public void postFeedbackAsync(boolean isPublic, String from, String to, String content) {
		// Closes the keyboard and shows the progress dialog before the request starts; an earlier
		// post still running is cancelled.
		BJfileApp.getInstance().hideInputMethod();
		showDialog(DIALOG_POST_FEEDBACK);
		if (mPostFeedbackTask != null)
			mPostFeedbackTask.cancel(true);
		mPostFeedbackTask = new PostFeedbackTask(isPublic, from, to, content);
		mPostFeedbackTask.execute();
	}
	
	private PostFeedbackTask mPostFeedbackTask;
	private class PostFeedbackTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The public flag travels as 1 for public and 0 for not public.
		 */
		private int _publicFeedback = 1;
		private String _from;
		private String _to;
		private String _content;
		public PostFeedbackTask(boolean isPublic, String from, String to, String content) {
			if (isPublic) {
				_publicFeedback = 1;
			} else {
				_publicFeedback = 0;
			}
			this._from = from;
			this._to = to;
			this._content = content;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String postUrl = BjnoteContent.Feedback.buildPostFeedbackBaseUrl();
			try {
				// Fields are joined with pipes and URL-encoded as one string appended to the base
				// URL; from "a", to "b", content "hi" and public gives "a|b|hi|1" before encoding.
				InputStream is = NetworkUtils.openContectionLocked(postUrl + URLEncoder.encode(_from + "|" + _to + "|" + _content + "|" + _publicFeedback));
				if (is != null) {
					String result = NetworkUtils.getContentFromInput(is);
					DebugLogger.logD(TAG, "post feedback and return result " + result);
					// Only a body exactly equal to this literal counts as success; any other body,
					// a null stream or an exception returns false.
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
			// Dismissed first so the progress dialog never stays up behind the result message.
			dismissDialog(DIALOG_POST_FEEDBACK);
			if (result) {
				BJfileApp.getInstance().showMessage(R.string.msg_feedback_success);
				// After a successful post the list is fetched again from the server so the new
				// entry appears.
				doQueryServiceFeedbackAsync();
			} else {				
				BJfileApp.getInstance().showMessage(R.string.msg_feedback_failed);
			}
		}
		
	}
	
	/**
	 * Writes the extras under the keys checkIntent reads: qName as "name", pmd as "md" and qmd as
	 * "qmd".
	 */
	public static Intent createIntent(Context context, String qName, String qmd, String pmd) {
		Intent intent = new Intent(context, QuanFeedbackActivity.class);
		intent.putExtra("name", qName);
		intent.putExtra("md", pmd);
		intent.putExtra("qmd", qmd);
		return intent;
	}
	
}

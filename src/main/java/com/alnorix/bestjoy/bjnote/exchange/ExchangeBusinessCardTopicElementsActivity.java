/*
 * Shows the business cards of one exchange topic, whose id checkIntent takes from the "topic_id"
 * extra. onCreate starts two tasks at once. QueryLocalContact reads the topic's rows from the
 * local provider into the list's cursor adapter. QueryCloudContact fetches the topic's list over
 * the network and saves each entry locally; when at least one save succeeds, it reruns the local
 * query so the list picks up the new rows. Tapping a row whose bid passes isMingDangNo offers two
 * choices: download the card through VcfAsyncDownloadUtils, or open it in
 * ExchangeBusinessCardViewActivity. Two progress dialogs, each built on first use, track the cloud
 * fetch and the card download, and onDestroy cancels the tasks and closes the cursor.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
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

public class ExchangeBusinessCardTopicElementsActivity extends CommonButtonTitleActivity implements AdapterView.OnItemClickListener{

	private static final String TAG = "ExchangeBusinessCardTopicElementsActivity";

	/**
	 * Selection for QueryLocalContact; its single argument is mTopicId, so only rows of this topic
	 * are read.
	 */
	private static final String TOPIC_SELECTION = "topic_id=?";

	/**
	 * Column positions into mProjection below; they must stay in the same order as that array, or
	 * bindView and viewCardLocked read the wrong columns.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_NAME = 1;
	private static final int INDEX_TEL = 2;
	private static final int INDEX_ORG = 3;
	private static final int INDEX_BID = 4;
	private static final int INDEX_DATE = 5;
	private static final int INDEX_TITLE = 6;
	private static final int INDEX_NOTE = 7;
	
	
	/**
	 * Token from the class name: requested in onCreate, released in onDestroy, and passed with
	 * every loadPhotoAsync call from bindView.
	 */
	private static final String TOKEN = ExchangeBusinessCardTopicElementsActivity.class.getName();
	private ContactInfoAdapter mAdapter;

	private ListView mListView;
	private TextView mEmptyView;
	private String mTopicId;
	private ContentResolver mContentResolver;

	private ProgressDialog mDownloadProgressDialog;
	private ProgressDialog mRefreshProgressDialog;
	private Context mContext;
	
	private String[] mProjection = new String[]{
			"_id",
			"name",
			"tel",
			"org",
			"bid",
			"date",
			"title",
			"note"};
	/**
	 * Shared download callback: a null result closes the download dialog at once, while a parsed
	 * card leaves it open until onSaveFinished closes it.
	 */
	private VcfAsyncDownloadUtils.VcfAsyncDownloadHandler mHandler;
	private QueryLocalContact mQueryLocalAsyncTask;
	private QueryCloudContact mQueryCloudAsyncTask;
	private VcfAsyncDownloadTask mVcfDownloadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here leaves mAdapter null, which is how onDestroy knows setup never ran.
		if (isFinishing()) {
			return;
		}
		PhotoManagerService.getInstance().requestToken(TOKEN);
		setContentView(R.layout.receive_contact_activity);
		setTitle(R.string.app_exchange_bc_topic_detail);
		mContentResolver = getContentResolver();
		mListView = (ListView)findViewById(android.R.id.list);
		mEmptyView = (TextView)findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyView);
		mContext = this;
		// The adapter starts without a cursor; the first QueryLocalContact result supplies it.
		mAdapter = new ContactInfoAdapter(mContext, null);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		
		mHandler = new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler() {
			@Override
			public boolean onDownloadFinished(AddressBookParsedResult result, String outMsg) {
				if (result == null) {
					showDownloadDialog(false);
				}
				return super.onDownloadFinished(result, outMsg);
			}

			@Override
			public boolean onSaveFinished(Uri contactUri, String mm) {
				showDownloadDialog(false);
				return true;
			}
		};
		// Local rows appear first; the cloud fetch runs alongside and triggers a second local
		// query only if it stores new entries.
		loadLocalContactAsync(false);
		loadCloudContactAsync();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PhotoManagerService.getInstance().releaseToken(TOKEN);
		// Leaving stops the fetch, the local query and the card download, closes their dialogs
		// and the list's cursor; mAdapter is null when onCreate stopped early.
		if (mAdapter != null) {
			cancelLoadCloudTask();
			showRefreshing(false);
			if (mQueryLocalAsyncTask != null) {
				mQueryLocalAsyncTask.cancel(true);
			}
			VcfAsyncDownloadUtils.cancel(mVcfDownloadTask, true);
			if (mDownloadProgressDialog != null) {
				showDownloadDialog(false);
			}
			mAdapter.changeCursor(null);
		}
	}

	@Override
	protected boolean checkIntent(Intent intent) {
		// Fails on a missing intent or a null or empty "topic_id", since both queries depend on
		// mTopicId.
		if (intent != null) {
			mTopicId = intent.getStringExtra("topic_id");
			if (mTopicId == null || mTopicId.length() == 0) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 载入或重新载入本地数据库载入名片
	 */
	private void loadLocalContactAsync(boolean doRefreshing) {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
		// query hands its cursor to the adapter.
		if (mQueryLocalAsyncTask != null && mQueryLocalAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			mQueryLocalAsyncTask.cancel(true);
		}
		// Only the cloud task's successful finish passes true, so the "refreshing" toast appears
		// only when new cards arrived.
		if (doRefreshing) {
			BJfileApp.getInstance().showMessage(R.string.msg_refreshing_for_receive,  Toast.LENGTH_SHORT);
		}
		mQueryLocalAsyncTask = new QueryLocalContact();
		mQueryLocalAsyncTask.execute();
	}
	
	/**
	 * 载入云端名片
	 */
	private void loadCloudContactAsync() {
		// The dialog is shown before the old task is cancelled; cancelling the dialog also cancels
		// this new task.
		showRefreshing(true);
		cancelLoadCloudTask();
		mQueryCloudAsyncTask = new QueryCloudContact();
		mQueryCloudAsyncTask.execute();
	}

	private void cancelLoadCloudTask() {
		// Only an unfinished task is cancelled and its reference cleared; a finished task's
		// reference is kept.
		if (mQueryCloudAsyncTask != null && mQueryCloudAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			mQueryCloudAsyncTask.cancel(true);
			mQueryCloudAsyncTask = null;
		}
	}
	/**
	 * 刷新进度条
	 */
	private void showRefreshing(boolean show) {
		// Built once and reused; both the back key and the Cancel button stop the cloud task and
		// dismiss the dialog.
		if (mRefreshProgressDialog == null) {
			mRefreshProgressDialog = new ProgressDialog(this);
			mRefreshProgressDialog.setIndeterminate(true);
			mRefreshProgressDialog.setMessage(getString(R.string.msg_retrieve_card));
			mRefreshProgressDialog.setCancelable(true);
			mRefreshProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelLoadCloudTask();
					showRefreshing(false);
				}
			});
			mRefreshProgressDialog.setButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cancelLoadCloudTask();
					showRefreshing(false);
				}
			});
		}
		if (show) {
			mRefreshProgressDialog.show();
		} else {
			mRefreshProgressDialog.dismiss();
		}
	}
	
	private void showDownloadDialog(boolean show) {
		// Same lazy pattern as the refresh dialog; cancelling stops the current card download.
		if (mDownloadProgressDialog == null) {
			mDownloadProgressDialog = new ProgressDialog(this);
			mDownloadProgressDialog.setIndeterminate(true);
			mDownloadProgressDialog.setMessage(getString(R.string.msg_downloading_text));
			mDownloadProgressDialog.setCancelable(true);
			mDownloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					VcfAsyncDownloadUtils.cancel(mVcfDownloadTask, true);
					showDownloadDialog(false);
				}
			});
			mDownloadProgressDialog.setButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					VcfAsyncDownloadUtils.cancel(mVcfDownloadTask, true);
					showDownloadDialog(false);
				}
			});
		}
		if (show) {
			mDownloadProgressDialog.show();
		} else {
			mDownloadProgressDialog.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Taps on rows with no holder, or whose bid fails isMingDangNo, are ignored.
		final ViewHolder viewHolder = (ViewHolder)view.getTag();
		if (viewHolder != null && Contents.MingDang.isMingDangNo(viewHolder.hMM)) {
			new AlertDialog.Builder(mContext)
			.setItems(R.array.exchange_topic_long_items, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 of exchange_topic_long_items downloads the card; item 1 opens it for
					// viewing; any other index does nothing.
					if (which == 0) {
						downloadCardAsync(viewHolder.hMM);
					} else if (which == 1) {
						viewCardLocked(position);
					}
				}
			})
			.setPositiveButton(android.R.string.cancel, null)
			.show();
		}
	}

	private void downloadCardAsync(String mm) {
		// Any earlier download is cancelled first, so mVcfDownloadTask and the dialog track only
		// the latest card.
		VcfAsyncDownloadUtils.cancel(mVcfDownloadTask, true);
		showDownloadDialog(true);
		mVcfDownloadTask = VcfAsyncDownloadUtils.getInstance().executeTask(mm, false, mHandler);
	}

	private void viewCardLocked(int position) {
		DebugLogger.logD(TAG, "viewCardLocked position " + position);
		// CursorAdapter.getItem returns the shared cursor moved to this position; the final true
		// asks the view screen to show its save button.
		Cursor cursor = (Cursor)mAdapter.getItem(position);
		startActivity(ExchangeBusinessCardViewActivity.createIntent(
				this, 
				cursor.getString(INDEX_BID),
				cursor.getString(INDEX_NAME), 
				cursor.getString(INDEX_TEL),
				cursor.getString(INDEX_ORG),
				cursor.getString(INDEX_NOTE),
				true));
	}

	private class ContactInfoAdapter extends CursorAdapter{

		public ContactInfoAdapter(Context context, Cursor c) {
			// Passing false turns off auto-requery; the list refreshes only through new
			// QueryLocalContact cursors.
			super(context, c, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// newView always sets a ViewHolder tag, so every view reaching bindView has one.
			ViewHolder viewHodler = (ViewHolder) view.getTag();
			viewHodler.hName.getPaint().setFakeBoldText(true);
			viewHodler.hName.setText(repalceNull(cursor.getString(INDEX_NAME), "---"));
			
			viewHodler.hOrg.getPaint().setFakeBoldText(true);
			viewHodler.hOrg.setText(repalceNull(cursor.getString(INDEX_ORG),  "---"));
			
			viewHodler.hTitle.getPaint().setFakeBoldText(true);
			viewHodler.hTitle.setText(repalceNull(cursor.getString(INDEX_TITLE), "---"));
			
			// The bid is kept on the holder for onItemClick, and it is also the key for the photo
			// preview load.
			viewHodler.hMM = cursor.getString(INDEX_BID);
			viewHodler.hId = cursor.getLong(INDEX_ID);
			
			PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, viewHodler.hAvator, viewHodler.hMM, null, PhotoManagerUtils.TaskType.PREVIEW);
		}

		/**
		 * Returns altStr for null or empty text; for example, a row with no name shows "---".
		 */
		private String repalceNull(String str, String altStr) {
			if (!TextUtils.isEmpty(str)) {
				return str;
			}
			return altStr;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.receive_contact_item, parent, false);
			ViewHolder viewHodler = new ViewHolder();
			viewHodler.hName = (TextView) view.findViewById(R.id.name);
			viewHodler.hOrg = (TextView) view.findViewById(R.id.org);
			viewHodler.hTitle = (TextView) view.findViewById(R.id.title);
			viewHodler.hAvator = (ImageView) view.findViewById(R.id.avator);
			view.setTag(viewHodler);
			return view;
		}

	}

	private static class ViewHolder {
		private TextView hName;
		private TextView hOrg;
		private TextView hTitle;
		private ImageView hAvator;
		private String hMM;
		private long hId;
	}

	private class QueryCloudContact extends AsyncTask<Void, Void, Void>{
		/**
		 * Number of entries saved, or -1 after a network exception, or -2 when parseList returns
		 * null; for example, three entries with one failed save give 2.
		 */
		private int insertOrUpdateCount = 0;

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				DebugLogger.logD(TAG, "begin openConnection....");
				InputStream is = NetworkUtils.openContectionLocked(Contents.MingDang.buildExchangeBCList(mTopicId));
				DebugLogger.logD(TAG, "begin parseList....");
				List<ExchangeContactInfo> list = ExchangeContactInfo.parseList(is);
				// A null list gives -2; an empty list leaves 0. Both lead to the same "no new
				// cards" message.
				if (list == null) {
					DebugLogger.logD(TAG, "no more data for topicId " + mTopicId);
					insertOrUpdateCount = -2;
				} else {
					DebugLogger.logD(TAG, "begin insert local database for topicId " + mTopicId);
					for(ExchangeContactInfo info : list) {
						// Only successful saves are counted; failed entries are logged and
						// skipped.
						if (info.saveInDatebase(mContentResolver, null)) {
							DebugLogger.logD(TAG, "insert successfully " + info.toFriendString());
							insertOrUpdateCount++;
						} else {
							DebugLogger.logD(TAG, "insert failedly " + info.toFriendString());
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				insertOrUpdateCount = -1;//网络错误
			} catch (IOException e) {
				e.printStackTrace();
				insertOrUpdateCount = -1;//网络错误
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			BJfileApp.getInstance().showMessage(R.string.msg_cancel_for_receive, Toast.LENGTH_SHORT);
			showRefreshing(false);
			// Entries saved before the cancel still trigger a reload, but without the refreshing
			// toast.
			if (insertOrUpdateCount > 0) {
				loadLocalContactAsync(false);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			showRefreshing(false);
			// Positive counts reload the list with a toast; each non-positive code gets its own
			// message.
			if (insertOrUpdateCount > 0) {
				loadLocalContactAsync(true);
			} else if(insertOrUpdateCount == -1) {
				BJfileApp.getInstance().showMessage(R.string.msg_network_error_for_receive);
			} else if (insertOrUpdateCount == 0) {
				BJfileApp.getInstance().showMessage(R.string.msg_nonew_for_receive);
			} else if (insertOrUpdateCount == -2) {
				BJfileApp.getInstance().showMessage(R.string.msg_nonew_for_receive);
			}
		}
	}

	/**
	 * 从本地数据库提取交换名片
	 */
	private class QueryLocalContact extends AsyncTask<Void, Void, Cursor>{

		@Override
		protected Cursor doInBackground(Void... arg0) {
			// Runs off the main thread; changeCursor later closes the previous cursor when this
			// one replaces it.
			return mContentResolver.query(BjnoteContent.ExchangeTopicList.CONTENT_URI, mProjection, TOPIC_SELECTION, new String[]{mTopicId}, null);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			// A null cursor leaves the current list unchanged.
			if (result != null) {
				mAdapter.changeCursor(result);
			}
		}
	}
	
	
	/**
	 * Builds the intent whose "topic_id" extra checkIntent requires.
	 */
	public static Intent createIntent(Context context, String topicId) {
		Intent intent = new Intent(context, ExchangeBusinessCardTopicElementsActivity.class);
		intent.putExtra("topic_id", topicId);
		return intent;
	}
}

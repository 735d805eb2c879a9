/*
 * Lists the contact backups a server holds for one MD value and restores the one the user picks.
 * QueryServiceTask fetches and parses the list off the main thread on resume or on
 * pull-to-refresh, then gives the addresses to the adapter. Tapping an entry stores its file name
 * and asks for confirmation. Confirming shows a progress dialog and starts RestoreTask, which
 * reuses or downloads the file, may delete the raw contacts, and then launches the import intent
 * for that file.
 */
package com.alnorix.bestjoy.contacts.backup.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.utils.AsyncTaskUtils;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;

public class RestoreContactsListActivity extends CommonButtonTitleActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "RestoreContactsListActivity";
	private static final int DIALOG_DOWNLOAD_CONTACTS = 10000;
	private static final int DIALOG_DOWNLOAD_CONTACTS_CONFIRM = 10001;	
	/**
	 * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
	 */
	private static final int MAX_REFRESH_TIME = 1000 * 60 * 10;

	private static boolean DEBUG = false;

	private ContentResolver mContentResolver;

	private boolean mIsUpdate = false;
	/**
	 * 标记后台是否还有更多，没用分页
	 */
	private boolean isNeedRequestAgain = true;
	/**
	 * Set once the views exist; onResume queries whenever this is set.
	 */
	private boolean mFirstinit = false;
	/**
	 * Set in onDestroy; QueryServiceTask.onPostExecute checks it so a late result does not touch
	 * the views.
	 */
	private boolean mDestroyed = false;

	private PullToRefreshListView mPullRefreshListView;
	protected ListView mListView;
	protected TextView mEmptyView;
	private ProgressBar mFooterViewProgressBar;
	private TextView mFooterViewStatusText;

	protected RestoreContactsInfoAdapter mAdapterWrapper;
	/**
	 * Filled from the "md" extra in checkIntent and used to build the list URL.
	 */
	private String mMd;
	/**
	 * Stamped in the finally block of every query, so failed attempts count too.
	 */
	private long mLastRefreshTime;
	/**
	 * Written by onItemClick on the main thread and read by RestoreTask in the background.
	 */
	private String mBackupFileName = null;
	private RestoreTask mRestoreTask;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLogger.logD(TAG, "onCreate()");
		if (!isFinishing()) {
			setContentView(R.layout.exchange_bc_pull_to_refresh_activity);//复用
			setTitle(R.string.module_label_restore_addressbook);
			mContentResolver = getContentResolver();

			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			mEmptyView = (TextView) findViewById(android.R.id.empty);

			// Set a listener to be invoked when the list should be refreshed.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Pull-to-refresh sets this flag again, and QueryServiceTask clears it when it
					// gets nothing back.
					isNeedRequestAgain = true;
					new QueryServiceTask().execute();
				}
			});

			mPullRefreshListView.setScrollingWhileRefreshingEnabled(false);
			mListView = mPullRefreshListView.getRefreshableView();
			mListView.setDividerHeight(2);

			mAdapterWrapper = new RestoreContactsInfoAdapter(null, this);

			mListView.setOnItemClickListener(this);
			mListView.setAdapter(mAdapterWrapper);
			mListView.setEmptyView(mEmptyView);
			mContext = this;
			mFirstinit = true;
		}

	}
	@Override
	public void onResume() {
		super.onResume();
		long resumTime = System.currentTimeMillis();
		// Worked example: with mFirstinit false and the last query 600000 ms ago, nothing runs; at
		// 600001 ms a query starts.
		if (mFirstinit || (resumTime - mLastRefreshTime) > MAX_REFRESH_TIME) {
			mPullRefreshListView.setRefreshing();
			(new QueryServiceTask()).execute();
		}
	}

	/**
	 * 是Activity生命周期最后调用的方法，标记Activity已销毁
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		// A download still running is cancelled, so it neither touches this screen afterwards
		// nor replaces the phone's contacts.
		AsyncTaskUtils.cancelTask(mRestoreTask);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list view counts header rows in position, so they are subtracted to get the adapter
		// index; with one header, position 3 becomes index 2.
		position -= mListView.getHeaderViewsCount();
		mAdapterWrapper.onClick(position, view);
		// The name is kept in a field because the confirm button and RestoreTask both read it
		// later.
		mBackupFileName = mAdapterWrapper.getItemFileName(position);
		showDialog(DIALOG_DOWNLOAD_CONTACTS_CONFIRM);
	}

	private void downloadContactsBackupAsync() {
		// The progress dialog is shown first, and RestoreTask.onPostExecute dismisses it. Any
		// earlier task is cancelled, so its result is not delivered.
		showDialog(DIALOG_DOWNLOAD_CONTACTS);
		AsyncTaskUtils.cancelTask(mRestoreTask);
		mRestoreTask = new RestoreTask();
		mRestoreTask.execute();
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_DOWNLOAD_CONTACTS:
			String message = getString(R.string.msg_download_contacts_backup_wait);
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(message);
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			// Backing out of the progress dialog cancels the download. The task then goes to
			// onCancelled instead of onPostExecute, so no message or import follows.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					AsyncTaskUtils.cancelTask(mRestoreTask);
				}
				
			});
			dialog =pd;
			break;
		case DIALOG_DOWNLOAD_CONTACTS_CONFIRM:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_download_contacts_backup_confirm_message)
			.setTitle(R.string.msg_download_contacts_backup_confirm_title)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadContactsBackupAsync();
				}

			}).setNegativeButton(android.R.string.cancel, null).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Produces null when no stream opens, when the parse fails or yields no addresses, or when an
	 * exception is thrown; errorStr is set only in the exception case.
	 */
	private class QueryServiceTask extends AsyncTask<Void, Void, RestoreContactsInfo> {
		private String errorStr;
		@Override
		protected RestoreContactsInfo doInBackground(Void... params) {
			mIsUpdate = true;
			InputStream is = null;
			RestoreContactsInfo serviceInfo = null;
			try {
				DebugLogger.logD(TAG, "openConnection....");
				is = NetworkUtils.openContectionLocked(ContactBackupManager.getInstance().getContactsBackupServiceUrl(mMd));

				if (is == null) {
					DebugLogger.logD(TAG, "finish task due to openContectionLocked return null InputStream");
					// With no stream, the "no more" message is shown instead of the network error.
					isNeedRequestAgain = false;
					return null;
				}

				DebugLogger.logD(TAG, "begin parseList....");
				serviceInfo = RestoreContactsInfo.parseList(is, null);
				// A parse failure and an empty list are treated alike: the list is cleared and "no
				// more" is reported.
				if (serviceInfo == null || serviceInfo.mBackupFileList.size() == 0) {
					DebugLogger.logD(TAG, "no more date");
					isNeedRequestAgain = false;
					return null;
				}
				return serviceInfo;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				errorStr = e.getMessage();

			} catch (IOException e) {
				e.printStackTrace();
				errorStr = e.getMessage();
			} finally {
				mLastRefreshTime = System.currentTimeMillis();
				}
			return null;
		}

		@Override
		protected void onPostExecute(RestoreContactsInfo result) {
			super.onPostExecute(result);
			if (mDestroyed) {
				return;
			}
			// Only the exception paths set errorStr and only the null paths clear the flag. An
			// exception after a refresh therefore shows just the network error, and an empty list
			// shows just "no more".
			if (errorStr != null) {
				BJfileApp.getInstance().showMessage(R.string.msg_network_error_for_receive);
			}
			if (!isNeedRequestAgain) {
				BJfileApp.getInstance().showMessage(R.string.msg_nomore_for_receive);
			}
			// A null result clears the adapter so the empty view shows.
			if (result == null) {
				mAdapterWrapper.setData(null);
			} else {
				mAdapterWrapper.setData(result.mBackupFileList);
			}
			mPullRefreshListView.onRefreshComplete();
			mIsUpdate = false;

		}
	}
	/**
	 * Yields the absolute path of the backup file to import, or null for a rejected name, no
	 * stream, a cancelled download or an I/O failure.
	 */
	private class RestoreTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			InputStream is = null;
			BufferedOutputStream bos = null;
			try {
				// The name comes from the server list, so names with separators or dot entries are
				// rejected before they are joined into a local path.
				if (!isPlainFileName(mBackupFileName)) {
					DebugLogger.logE(TAG, "invalid backup file name " + mBackupFileName);
					return null;
				}
				File contactsBackupFile = ContactBackupManager.getInstance().getRestoreContactsFile(mBackupFileName);
				// A local copy is imported as is. This path returns before the contact deletion
				// below, so the current contacts are kept.
				if (contactsBackupFile.exists()) {
					DebugLogger.logD(TAG, "local device has exsited "+contactsBackupFile.getAbsolutePath()+", we need't download backup file, and use local file.");
					return contactsBackupFile.getAbsolutePath();
				}
				is = NetworkUtils.openContectionLocked(ContactBackupManager.getInstance().getContactsBackupServiceDownloadUrl(mBackupFileName));
				if (is == null) {
					return null;
				}
				int bytes = -1;
				byte[] buffer = new byte[4096];
				// The first read happens before the output file is opened, and the loop writes
				// each chunk before reading the next until read returns -1.
				bytes = is.read(buffer);

					bos = new BufferedOutputStream(
							new FileOutputStream(contactsBackupFile));
					while (bytes != -1) {
						bos.write(buffer, 0, bytes);
						bytes = is.read(buffer);
					}
				bos.flush();
				is.close();
				bos.close();
				// A download cancelled on the way (its dialog cancelled, or the screen left) keeps
				// no file and leaves the phone's contacts as they are.
				if (isCancelled()) {
					contactsBackupFile.delete();
				}
				// After a cancelled download the file is gone, so deletion is skipped and null is
				// returned.
				if (contactsBackupFile.exists()) {
					DebugLogger.logD(TAG, contactsBackupFile.getAbsolutePath()+" has downloaded, we use it to restore contacts");
					//删除当前已经存在的联系人
					DebugLogger.logD(TAG, "begin to delete current conatcts in contacts.db");
					Uri uri = ContactsContract.RawContacts.CONTENT_URI;
					// Calling as a sync adapter makes the provider remove raw contact rows
					// outright rather than only flag them as deleted.
					uri = uri.buildUpon().appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER,
							"true").build();
					// The _ID > 0 selection matches every raw contact row.
					int count = getContentResolver().delete(uri, ContactsContract.RawContacts._ID +">0", null);
					DebugLogger.logD(TAG, "delete "+count+" contacts");
					
					return contactsBackupFile.getAbsolutePath();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// A download broken off midway keeps no truncated file to be taken for the backup.
				ContactBackupManager.getInstance().getRestoreContactsFile(mBackupFileName).delete();
			} finally {
				// Closes the streams again here so that early returns and exceptions do not leave
				// them open.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				}
			return null;
		}

		/**
		 * Examples: "a.vcf" passes; "x/a.vcf", "x\\a.vcf", "..", "." and an empty or null name
		 * fail. Any name that File would split into a different last part also fails.
		 */
		private boolean isPlainFileName(String name) {
			if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
				return false;
			}
			return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.equals(new File(name).getName());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog(DIALOG_DOWNLOAD_CONTACTS);
			// On success, the file's path goes to the import intent, which does the actual
			// restore.
			if (result != null) {
				BJfileApp.getInstance().showMessage(R.string.msg_download_contacts_backup_ok);
				startActivity(ContactBackupManager.getInstance().launchImportFromSdcardIntent(result));
			} else {
				BJfileApp.getInstance().showMessage(R.string.msg_download_contacts_backup_failed);
			}
		}
	}

	@Override
	protected boolean checkIntent(Intent intent) {
		// True only for a non-empty "md" extra; a null intent yields false.
		boolean ok = false;
		if (intent != null) {
			mMd = intent.getStringExtra("md");
			if (TextUtils.isEmpty(mMd)) {
				ok = false;
				DebugLogger.logE(TAG, "onCreate() no find mMd from intent");
			} else {
				ok = true;
			}
		}
		return ok;
	}

	public static Intent createIntent(Context context, String md) {
		Intent intent = new Intent(context, RestoreContactsListActivity.class);
		// DEBUG is false, so the caller's md is passed through; if DEBUG were set, a fixed test
		// value would replace it.
		if (DEBUG) {
			intent.putExtra("md", "20100755419"); //测试用
		} else {
			intent.putExtra("md", md);
		}
		return intent;
	}

}

/*
 * Logs in with the phone number and password passed in the launching intent, saves the account's
 * avatar, downloads every card id the account lists, and finishes with a result code. onCreate
 * reads the extras and starts AsyncLoginTask. That task's onPostExecute starts DownloadCardTask
 * with the parsed id list. DownloadCardTask writes each vCard to a file, stores it in the card
 * table, then saves the account row with its card count, collected mobile numbers and photo flag.
 * Both tasks share mAccountInfo and mHasPhoto, which are written on the background thread and read
 * afterwards.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.VCardResultParser;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtilsV2;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public class UpdateAccountDialogActivity extends Activity{
	private static final String TAG = "UpdateAccountDialogActivity";
	private String mAccountMd;
	/**
	 * Set by the login task on its background thread, and null when the login response does not
	 * parse. Its mMd builds the avatar URL and card file paths, and its mMmList is the download
	 * list.
	 */
	private AccountInfo mAccountInfo;
	private TextView mStatusView;
	protected ContentResolver mContentResolver;
	private AsyncLoginTask mLoginTask;
	private DownloadCardTask mDownloadCardTask;
	private String mTel, mPassword;
	/**
	 * mIsUpdateAccount is set once login starts and is never cleared here. mHasPhoto becomes the
	 * account row's hasPhoto column.
	 */
	private boolean mIsUpdateAccount = false, mHasPhoto = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// Without an intent the activity finishes before any layout is set or task is started.
		if (intent == null) {
			DebugLogger.logE(TAG, "intent is null.");
			finish();
		}else {
			mAccountMd = intent.getStringExtra("md");
			mTel = intent.getStringExtra("tel");
			mPassword = intent.getStringExtra("password");
			setContentView(R.layout.update_account_dialog_activity);
			mStatusView = (TextView) findViewById(R.id.status_view);
			mContentResolver = getContentResolver();
			// The status view must be found first, because doLoginAsync writes its text
			// immediately.
			doLoginAsync();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancelTask only cancels a task whose status is RUNNING, so pending or finished tasks are
		// left alone.
		cancelTask(mLoginTask);
		cancelTask(mDownloadCardTask);
	}
	
	@Override
	public void onBackPressed() {
		// Every path through onCreate that has an intent calls doLoginAsync, so back is ignored
		// for the rest of such a session.
		if (!mIsUpdateAccount)
			super.onBackPressed();
	}

	private void loginFailed() {
		setResult(RESULT_CANCELED);
	}
	/**
	 * Marks a successful login whose account lists no card ids, so the caller can tell it apart
	 * from a plain RESULT_OK.
	 */
	private void noVcf() {
		final Intent intent = new Intent();
		intent.putExtra("note", "novcf");
		setResult(RESULT_OK, intent);
	}
	private void loginSuccess() {
		setResult(RESULT_OK);
	}
	private class AsyncLoginTask extends AsyncTask<Void, Void, Void>{
		private String tErrorMsg;
		@Override
		protected Void doInBackground(Void... params) {
			// A non-null message after doInBackground is what makes onPostExecute report failure.
			tErrorMsg = null;
			InputStream is = null;
			try {
				is = NetworkUtils.openContectionLocked(Contents.MingDang.buildLogin(mTel, mPassword));
				// A null stream is turned into an IOException so that it ends in the generic
				// network error message.
				if (is == null) {
					DebugLogger.logE(TAG, "AsyncLoginTask doInBackground openContectionLocked return null InputStream");
					throw new IOException("can't get any data form web server.");
				}
				mAccountInfo = AccountInfo.parseList(is);
				// The body was already consumed by the parser, so the same login URL is requested
				// again to read the raw text. The exact text "login failed" is a wrong password;
				// any other body is reported as a network error.
				if (mAccountInfo == null) {
					//解析失败，我们只能重新再次获取内容，判断是否是登录失败
					is.close();
					is = NetworkUtils.openContectionLocked(Contents.MingDang.buildLogin(mTel, mPassword));
					String msg = NetworkUtils.getContentFromInput(is);
					if ("login failed".equals(msg)) {
						DebugLogger.logE(TAG, "login failed");
						tErrorMsg = getString(R.string.msg_login_error);
					} else {
						tErrorMsg = getString(R.string.msg_network_error);
					}
				}else {
					//格式正确，下载头像
					is.close();
					is = NetworkUtils.openContectionLocked(BjnoteContent.Accounts.buildAccountAvator(mAccountInfo.mMd));
					if (is == null) {
						DebugLogger.logE(TAG, "no find account avator");
						mHasPhoto = false;
					}else {
						try{
					        Bitmap bitmap = BitmapFactory.decodeStream(is);
					        is.close();
					        if (bitmap == null) {
					        	mHasPhoto = false;
					        }else {
						        // The decoded image is re-encoded as PNG at quality 100, replacing
						        // any earlier cache file. mHasPhoto turns true only after the
						        // write completes.
						        File cacheFile = PhotoManagerUtilsV2.getFileToSave(PhotoManagerUtils.TaskType.ACCOUNTAVATOR, mAccountInfo.mMd);
						        if (cacheFile.exists()) {
									cacheFile.delete();
								}
								try {
									OutputStream avatar = new FileOutputStream(cacheFile);
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, avatar);
									avatar.close();
									bitmap.recycle();
									mHasPhoto = true;
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
					        }
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							mHasPhoto = false;
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				tErrorMsg = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				tErrorMsg = getString(R.string.msg_network_error);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The error path finishes with RESULT_CANCELED but does not return, so an IOException
			// raised after mAccountInfo was parsed still reaches the download below.
			if (tErrorMsg != null) {
				BJfileApp.getInstance().showMessage(tErrorMsg);
				loginFailed();
				finish();
			}
			if (mAccountInfo != null) {
				downloadCardAsync(mAccountInfo.mMmList);
			}
		}
	}
	private void doLoginAsync() {
		cancelTask(mLoginTask);
		mStatusView.setText(R.string.msg_logining);
		mLoginTask = new AsyncLoginTask();
		mLoginTask.execute();
		mIsUpdateAccount = true;
	}
	/**
	 * Called only with mAccountInfo.mMmList; each id in it becomes one card file and one card row.
	 */
	private void downloadCardAsync(List<String> list) {
		cancelTask(mDownloadCardTask);
		mStatusView.setText(R.string.msg_create_card_for_account);
		mDownloadCardTask = new DownloadCardTask(list);
		mDownloadCardTask.execute();
	}
	public class DownloadCardTask extends AsyncTask<Void, Void, Void> {
		private List<String> mmList;
		private int mSaveCount = 0;
		private String mOutError;
		private HashSet<String> mAccountAllPhones;
		
		/**
		 * Matches one card by its id within this account, using the bid and account_pmd values
		 * that createCardInDb writes.
		 */
		private static final String MM_MD_SELECTION = "bid=? and account_pmd=?";
		private static final String MM_SELECTION = "bid=?";
		private static final int DOWNLOAD_CACHE_SIZE = 1024 * 4;
		public DownloadCardTask(List<String> idList) {
			mmList = idList;
			mAccountAllPhones = new HashSet<String>();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			DebugLogger.logContactAsyncDownload(TAG, "begin doInBackground()");
			InputStream is = null;
			OutputStream out = null;
			HttpResponse response;
			ContentValues values = new ContentValues(6);
			try {
				// Observer callbacks are paused for the bulk writes. The finally block re-syncs
				// and re-registers on every exit, including early returns and exceptions.
				BjnoteAccountsManager.getInstance().unregisterContentObserver();
				for(String mm : mmList) {
					DebugLogger.logContactAsyncDownload(TAG, "start to download " + mm);
					File cardFile = BJfileApp.getInstance().getAccountCardFile(mAccountInfo.mMd, mm);
					DebugLogger.logD(TAG, "getAccountCardFilePath " + cardFile.getAbsolutePath());
					String mUrl = Contents.MingDang.buildDownloadUri(mm);
					// an id that is no card number (too short, say) has no download
					if (mUrl == null) {
						mOutError = BJfileApp.getInstance().getString(R.string.msg_bc_no_this_mm);
						// An unusable id or bad status stops the whole loop. Cards saved before it
						// stay, but the account row below is not written.
						return null;
					}
					response = NetworkUtils.openContectionLockedV2(mUrl);
					int sts = response.getStatusLine().getStatusCode();
					DebugLogger.logD(TAG, "return HttpStatus is " + sts);
					if (!NetworkUtils.httpStatusOk(sts)) {
						mOutError = BJfileApp.getInstance().getString(R.string.msg_bc_no_this_mm);
						return null;
					}
					// Cancellation is checked once before the body is read and again before each
					// chunk is written.
					if (isCancelled()) {
						return null;
					}
			        long total = response.getEntity().getContentLength();
			        is = response.getEntity().getContent();
					byte[] buffer = new byte[DOWNLOAD_CACHE_SIZE];
					// The first read happens before the file is opened, so a body whose first read
					// returns -1 still creates an empty card file.
					int size = is.read(buffer);
					out = new BufferedOutputStream(new FileOutputStream(cardFile));
					int currentSize = size;
					DebugLogger.logContactAsyncDownload(TAG, "need to download " + total);
					DebugLogger.logContactAsyncDownload(TAG, "downloaded size " + currentSize);
					while(true){
						if (size < 0) {
							break;
						}
						if (isCancelled()) {
							return null;
						}
						out.write(buffer, 0, size);
						size = is.read(buffer);
						currentSize += size;
						DebugLogger.logContactAsyncDownload(TAG, "downloaded size " + currentSize);
						// With full 4096-byte reads the running total after the second read is
						// 8192, a multiple of 1024, so the buffer is flushed. A short last read
						// usually skips this, which is why flush follows the loop.
						if (currentSize % 1024 == 0) {
							out.flush();
						}
					}
					out.flush();
					if (out != null) {
						out.close();
						out = null;
					}
					if (is != null) {
						is.close();
						is = null;
					}
					// createCardInDb also returns true for a missing file, so such ids are counted
					// in card_count.
					if (createCardInDb(cardFile, mm)) {
						mSaveCount++;
					}
				}
				values.put("tel", mTel);
				values.put("password", mPassword);
				//统计有多少个名片存储了
				DebugLogger.logE(TAG, "begin to add or update account with cards " + mSaveCount);
				values.put("card_count", mSaveCount);
				// The set holds the mobile numbers from every parsed card; the HashSet keeps a
				// number shared by two cards only once.
				values.put("phones", BjnoteAccountsManager.convertSetToString(mAccountAllPhones, null));
				DebugLogger.logE(TAG, "ACCOUNT_HAS_PHOTO " + mHasPhoto);
				//是否有头像
				values.put("hasPhoto", mHasPhoto ? 1 : 0);
				// The account row is written from mAccountInfo with these values, after all cards
				// have been stored.
				mAccountInfo.saveInDatebase(mContentResolver, values);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mOutError = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				mOutError = getString(R.string.msg_download_card_failed);
			} finally {
				try {
					if (out != null) {
						out.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				BjnoteAccountsManager.getInstance().syncLocked();
				BjnoteAccountsManager.getInstance().registerContentObserver();
			}
			return null;
		}
		
		/**
		 * Returns true when the file is missing, false when it cannot be read or does not parse,
		 * and otherwise whether the card row was inserted or updated. A file that fails to parse
		 * is deleted.
		 */
		private boolean createCardInDb(File cardFile, String mm) {
			if (!cardFile.exists()) {
				DebugLogger.logE(TAG, "createCardInDb cardFile isn't exsited, we just ignore it " + cardFile.getAbsolutePath());
				return true;
			}
			String result = VcfAsyncDownloadTask.readDownloadedFile(cardFile.getAbsolutePath());
			if (result != null) {
				// 到达此处说明成功读取到了Vcard信息
				boolean success = false;
				DebugLogger.logContactAsyncDownload(TAG, "begin VCardResultParser.parseResult()");
				com.google.zxing.Result mVcardResult = new  com.google.zxing.Result(result, null, null, null);
				VCardResultParser vCardResultParser = new VCardResultParser();
				AddressBookParsedResult mAddressBookParsedResult = vCardResultParser.parse(mVcardResult);
				if (mAddressBookParsedResult != null) {
					DebugLogger.logContactAsyncDownload(TAG, "get mAddressBookParsedResult != null");
					// 解析不为空则保存到名片表
					ContentValues contentValues = new ContentValues(10);
					// The card id inside the vCard wins. The downloaded id is used only when the
					// vCard has none.
					String MM = mAddressBookParsedResult.getMM();
					if (TextUtils.isEmpty(MM)) {
						DebugLogger.logE(TAG,
								"mAddressBookParsedResult.getMM() is null");
						MM = mm;
					}
					
					contentValues.put("bid", MM);
					contentValues.put("email",
							mAddressBookParsedResult.getFirstEmail());
					contentValues.put("address",
							mAddressBookParsedResult.getFirstAddress());
					contentValues.put("name",
							mAddressBookParsedResult.getNames()[0]);
					String[] tels  = mAddressBookParsedResult.getPhoneNumbers();
					//收集帐户所有名片的手机号码
					String[] moile_tels = mAddressBookParsedResult.getMobilePhoneNumbers();
					// Only mobile numbers feed the account's phones column; other numbers are used
					// just for this card's tel.
					if (moile_tels != null) {
						List<String> tList = Arrays.asList(moile_tels);
						mAccountAllPhones.addAll(tList);
					}
					
					// The first phone number is preferred. Without one, an id exactly MM_LENGTH
					// characters long has its first 11 characters stored as tel.
					if (tels != null && tels.length > 0) {
						contentValues.put("tel", tels[0]);
					}else if (MM.length() == Contents.MingDang.MM_LENGTH) {
						//假设是一个正确的名片码码，那么我们可以假设它前11位为电话号码
						String tel = MM.substring(0, 11);
						DebugLogger.logE("updateAccount", "createCardInDb() try to get tel from mm " + tel);
						contentValues.put("tel", tel);
					}
					// Everything from index 11 on is stored as the card password; a shorter id has none.
					String mmpwd = MM.length() > 11 ? MM.substring(11) : null;
					
					contentValues.put("password", mmpwd);
					// The account password and md tie the card to this account; account_pmd is
					// what the existence check below matches.
					contentValues.put("account_pwd", mPassword);
					contentValues.put("note", mAddressBookParsedResult.getNote());
					contentValues.put("account_pmd", mAccountInfo.mMd);
					contentValues.put("title", mAddressBookParsedResult.getTitle());
					contentValues.put("org", mAddressBookParsedResult.getOrg());
					contentValues.put("date", BjnoteAccountsManager.MODIFIED_DATE_TIME.format(new Date()));
					
					// An existing row for this id and account is updated in place; otherwise a new
					// row is inserted.
					Cursor cursor = mContentResolver.query(BjnoteContent.MyCard.CONTENT_URI, null, MM_MD_SELECTION, new String[]{MM,  mAccountInfo.mMd}, null);
					if (cursor != null && cursor.getCount() > 0) {
						// 已经存在该名片则使用更新操作
						DebugLogger.logContactAsyncDownload(TAG, "card has existed, so just update");
						success = mContentResolver.update(BjnoteContent.MyCard.CONTENT_URI, contentValues, MM_MD_SELECTION, new String[]{MM,  mAccountInfo.mMd }) > 0;
					}else {
						// type is set only on insert, so an update keeps the row's existing type.
						contentValues.put("type", MM);
						success = mContentResolver.insert(BjnoteContent.MyCard.CONTENT_URI, contentValues) != null;
					}
					if (cursor != null) {
						cursor.close();
					}
				}else {
					DebugLogger.logContactAsyncDownload(TAG, "VCardResultParser.parseResult() failed " + cardFile.getAbsolutePath());
					VcfAsyncDownloadTask.deleteDownloadedFile(cardFile.getAbsolutePath());
				}
				return success;
			}
			return false;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The result follows a fixed order: an error gives RESULT_CANCELED; no error with an
			// empty id list gives noVcf; otherwise RESULT_OK. The activity finishes in every case.
			mIsUpdateAccount = true;
			if (mOutError != null) {
				BJfileApp.getInstance().showMessage(mOutError);
				loginFailed();
			}
			if (mOutError == null && mAccountInfo != null) {
				if (mAccountInfo.mMmList.size() == 0) {
					noVcf();
				}else {
					loginSuccess();
				}
				
			}
			finish();
		}
	}
	private void cancelTask(AsyncTask task) {
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
	}
	
	/**
	 * The extra keys set here are the ones onCreate reads back.
	 */
	public static Intent createIntent(Context context, String tel, String password, String md) {
		Intent intent = new Intent(context, UpdateAccountDialogActivity.class);
		intent.putExtra("tel", tel);
		intent.putExtra("password", password);
		intent.putExtra("md", md);
		return intent;
	}
}

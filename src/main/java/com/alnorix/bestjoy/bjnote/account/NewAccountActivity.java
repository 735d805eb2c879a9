/*
 * Registers a new account from a five-field form and then fetches and saves that account's card. A
 * click runs check(), which validates and normalizes the fields into mApplyViewValues.
 * AsyncApplyTask then sends them to a web service, parses the reply and creates the local account.
 * It leaves the new card in AccountCard.mTempAccountCard. On success, downloadCardAsync() fetches
 * the card by its mMM value, and mHandler saves the card under the account and opens
 * CardManagerActivity.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

public class NewAccountActivity extends CommonButtonTitleActivity implements DialogInterface.OnCancelListener{
	private Context mContext;
	private static final String TAG = "NewAccountActivity";
	private static final String TOKEN = NewAccountActivity.class.getName();
	
	private View mApplyLayout;
	/**
	 * Indexed by the INDEX_* constants, in the same order as mApplyEmptyMsg, mApplyNeedChecks and
	 * mApplyViewValues.
	 */
	private EditText[] mApplyViews;
	private ImageView mAvator;
	/**
	 * Message shown when the field at the same index fails validation; the password and phone
	 * entries also cover too-short or badly formed values, not just empty ones.
	 */
	private int[] mApplyEmptyMsg = new int[]{
			R.string.card_name_empty_msg,
			R.string.card_apply_tel_empty_msg,
			R.string.card_login_password_empty_msg,
			R.string.card_org_empty_msg,
			R.string.card_apply_title_empty_msg,
	};
	
	/**
	 * Only name, tel and password are validated; org and title may be left empty and are sent as
	 * empty strings.
	 */
	private boolean mApplyNeedChecks[] = new boolean[]{true, true, true, false, false};
	
	protected static final int INDEX_NAME = 0;
	protected static final int INDEX_TEL = 1;
	protected static final int INDEX_PASSWORD = 2;
	protected static final int INDEX_ORG = 3;
	protected static final int INDEX_TITLE = 4;
	
	/**
	 * Filled by check() with trimmed and normalized text; AsyncApplyTask reads it from a
	 * background thread, so it must not change while a request is running.
	 */
	protected String[] mApplyViewValues;

	private ProgressDialog mApplyDailog;
	
	private static final int DIALOG_NEW_ACCOUNT = 10000;
	private static final int DIALOG_REGISTER_CONFIRM = 10001;
	private static final int DIALOG_DOWNLOAD_CARD = 10002;

	/**
	 * Sent as name|org|title|tel|password, an order that differs from the INDEX_* order;
	 * AsyncApplyTask passes the values in this order.
	 */
	private String mApplyFormat = "%s|%s|%s|%s|%s";
	private AsyncApplyTask mApplyTask;
	
	/**
	 * Set from the reply by AsyncApplyTask and read by the register-confirm dialog for the account
	 * id and password.
	 */
	private BjnoteAccountsManager.Account mAccount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_account_activity);
		setTitle(R.string.app_card_quick_apply);
		mContext = this;
		initApplyLayout();
		
		// Called when the card download started by downloadCardAsync() ends; a non-null result
		// means the card can now be stored.
		mHandler = new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler() {
			@Override
			public void onDownloadStart() {
				
			}
			
			@Override
			public boolean onDownloadFinished(AddressBookParsedResult result, String errorMsg) {
				super.onDownloadFinished(result, errorMsg);
				if (result != null) {
					BJfileApp.getInstance().hideInputMethod();
					// Saving runs off the UI thread; the progress dialog is dismissed below right
					// away, before this task finishes.
					new AsyncTask<Void, Void, Uri>() {
						
						@Override
						protected Uri doInBackground(Void... params) {
							// The content observer is off during the local write and sync and back
							// on afterwards, the same bracketing AsyncApplyTask uses.
							BjnoteAccountsManager.getInstance().unregisterContentObserver();
							Uri account = BjnoteAccountsManager.getInstance().addCardForAccountLocked(AccountCard.mTempAccountCard);
							// The temporary card is cleared whether or not it was added, so a
							// later download needs a fresh registration.
							AccountCard.mTempAccountCard = null;
							if (account != null) {
								BjnoteAccountsManager.getInstance().syncLocked();
							}
							BjnoteAccountsManager.getInstance().registerContentObserver();
							return account;
						}
						
						@Override
						protected void onPostExecute(Uri result) {
							super.onPostExecute(result);
							if (result != null) {
								startActivity(CardManagerActivity.createIntent(mContext));
								finish();
							} else {
								BJfileApp.getInstance().showShortMessage(R.string.msg_save_card_failed);
							}
						}
						
					}.execute();
				} else {
					BJfileApp.getInstance().showShortMessage(R.string.msg_download_card_failed);
				}
				dismissDialog(DIALOG_DOWNLOAD_CARD);
				return true;
			}
		};
	}
	/**
	 * Created in onCreate(), so downloadCardAsync() must not run before onCreate().
	 */
	private VcfAsyncDownloadUtils.VcfAsyncDownloadHandler mHandler;

	private void initApplyLayout() {
		mApplyLayout = findViewById(R.id.new_account_layout);

		// Five slots, one per INDEX_* constant; the view ids are assigned to match those indexes.
		mApplyViewValues = new String[5];
		mApplyViews = new EditText[5];
		mApplyViews[INDEX_NAME] = (EditText) findViewById(R.id.name);
		mApplyViews[INDEX_TEL] = (EditText) findViewById(R.id.tel);
		mApplyViews[INDEX_PASSWORD] = (EditText) findViewById(R.id.password);
		mApplyViews[INDEX_ORG] = (EditText) findViewById(R.id.org);
		mApplyViews[INDEX_TITLE] = (EditText) findViewById(R.id.title);
		findViewById(R.id.button_new_account).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_new_account:
			if (check()) {
				doApplyAsync();
			}
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	/**
	 * Returns false and shows a message at the first invalid field. Fields are checked in index
	 * order, so tel (1) is handled before password (2), and the tel check decides which password
	 * rule applies.
	 */
	private boolean check() {
		// Both arrays hold five entries, so jMax is 5.
		final int jMax = Math.min(mApplyViews.length,  mApplyNeedChecks.length);
		boolean merchantMode = true;
		for (int j = 0; j < jMax; j++) {
			mApplyViewValues[j] =  mApplyViews[j].getText().toString().trim();
			if (mApplyViewValues[j] == null) {
				mApplyViewValues[j] = "";
			}
			if (mApplyNeedChecks[j]) {
				// The password rule depends on merchantMode, which starts true and is cleared only
				// by the tel check.
				if (j == INDEX_PASSWORD) {
					String pwd = mApplyViewValues[j];
					// A personal number such as 13812345678 needs a password of at least six
					// characters, and it must differ from the reserved merchant password.
					if (!merchantMode) {
						if (TextUtils.isEmpty(pwd) || (pwd.length() < 6)) {
							BJfileApp.getInstance().showMessage(getString(mApplyEmptyMsg[j]));
							return false;
						} else if (Contents.MingDang.MERCHANT_PASSWORD.equals(pwd)) {
							BJfileApp.getInstance().showMessage(R.string.msg_card_password_reserved);
							return false;
						}
					} else {
						// A number that passes the tel check without being exactly 11 digits, such
						// as 138123456789, keeps merchant mode. An empty password then becomes the
						// merchant default, while one of 1 to 5 characters is rejected.
						if (merchantMode) {
							// merchant accounts without a password get the default one
							if (TextUtils.isEmpty(pwd)) {
								mApplyViewValues[j] = Contents.MingDang.MERCHANT_PASSWORD;
								
							} else if (pwd.length() < 6) {
								BJfileApp.getInstance().showMessage(getString(mApplyEmptyMsg[j]));
								return false;
							}
						}
					}
					
				} else if (!checkField(mApplyViewValues[j])) {
					
					BJfileApp.getInstance().showMessage(mApplyEmptyMsg[j]);
					return false;
					
				} else {
					// The phone must start with 1 and have at least 11 characters; anything
					// shorter, or starting with another digit, is rejected.
					if (j == INDEX_TEL) {
						String tel = mApplyViewValues[j];
						if (tel.length() < 11 || !tel.startsWith("1")) {
							BJfileApp.getInstance().showMessage(getString(mApplyEmptyMsg[j]));
							return false;
						}
						if (tel.startsWith("1") && tel.length() == 11) {
							merchantMode = false;
						}
						// Only the normalized number is stored and sent, not the raw text.
						mApplyViewValues[j] = Contents.MingDang.buildValidPhoneNumber(tel);
					}
				}
			}
		}
		return true;
	}
	
	protected boolean checkField(String value) {
		return !TextUtils.isEmpty(value);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_REGISTER_CONFIRM:
			return new AlertDialog.Builder(mContext)
			.setPositiveButton(R.string.button_no_card, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(CardCreateActivity.createNewCardIntent(mContext, mAccount.mAccountMd));
					removeDialog(DIALOG_REGISTER_CONFIRM);
					finish();
				}
			}).setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_REGISTER_CONFIRM);
				}
			}).setMessage(getString(R.string.msg_success_register, mAccount.mAccountPwd))
			.create();
		case DIALOG_NEW_ACCOUNT:
			mApplyDailog = new ProgressDialog(this);
			mApplyDailog.setMessage(getString(R.string.msg_apply_progress_msg));
			mApplyDailog.setIndeterminate(true);
			mApplyDailog.setCancelable(true);
			mApplyDailog.setOnCancelListener(this);
			return mApplyDailog;
		case DIALOG_DOWNLOAD_CARD:
			ProgressDialog progressDailog = new ProgressDialog(this);
			progressDailog.setMessage(getString(R.string.msg_download_card_progress_msg));
			progressDailog.setIndeterminate(true);
			progressDailog.setCancelable(true);
			progressDailog.setOnCancelListener(this);
			return progressDailog;
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Cancels a request still running before starting a new one, so mApplyTask always refers to
	 * the latest request.
	 */
	private void doApplyAsync() {
		if (mApplyTask != null && mApplyTask.getStatus() == AsyncTask.Status.RUNNING) {
			mApplyTask.cancel(true);
			mApplyTask = null;
		}
		showDialog(DIALOG_NEW_ACCOUNT);
		mApplyTask = new AsyncApplyTask();
		mApplyTask.execute();
	}
	
	private void downloadCardAsync() {
		showDialog(DIALOG_DOWNLOAD_CARD);
		// The download key is the card's mMM, that is, tel + password, and the result goes to
		// mHandler.
		VcfAsyncDownloadUtils.getInstance().executeTask(AccountCard.mTempAccountCard.mMM, false, mHandler, PhotoManagerUtils.TaskType.MYPREVIEW);
	}
	
	/**
	 * Returns true only when the local account is created; in every other case tErrorMsg is set so
	 * onPostExecute can report it.
	 */
	private class AsyncApplyTask extends AsyncTask<Void, Void, Boolean> {
		private String tErrorMsg;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			tErrorMsg = null;
			String url = "http://www.service.example/ljzc.asmx/quickCreate?para=";
			String postContent = String.format(mApplyFormat, mApplyViewValues[INDEX_NAME], 
					mApplyViewValues[INDEX_ORG], mApplyViewValues[INDEX_TITLE],
					mApplyViewValues[INDEX_TEL], mApplyViewValues[INDEX_PASSWORD]
			);
			try {
				// The whole pipe-joined string goes in the URL-encoded para query value; the
				// request is a GET, not a POST body.
				url = url + URLEncoder.encode(postContent);
				InputStream input = NetworkUtils.openContectionLocked(url);
				if (input == null) {
					DebugLogger.logE(TAG, "AsyncApplyTask doInBackground openContectionLocked return null InputStream");
					throw new IOException("can't get any data form web server");
				}
				int size = 0;
				byte[] buffer = new byte[4096];
				// Reads until read() returns -1; the body is decoded as UTF-8 only after it has
				// been fully buffered.
				size = input.read(buffer);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				while (size >= 0) {
					out.write(buffer, 0, size);
					size = input.read(buffer);
				}
				String bodyContent = new String(out.toByteArray(), "UTF-8");
				DebugLogger.logD(TAG, "AsyncApplyTask doInBackground get reply");
				// reply carries "<account md>|<password>" inside a <string> element
				Matcher matcher = mReplyPattern.matcher(bodyContent);
				// The reply must hold digits inside a string element. For example, <string
				// x>12345|678</string> gives group 2 = 12345 and group 3 = 678. Because the pipe
				// is optional and the first \d+ is greedy, 12345678 splits into 1234567 and 8.
				if (matcher.find()) {
					bodyContent = matcher.group(1);
					DebugLogger.logD(TAG, "AsyncApplyTask doInBackground find reply");
					// When the whole matched value equals 000000, no account is created and the
					// duplicate-registration message is returned.
					if (! "000000".equals(bodyContent)) {
						
						mAccount = new BjnoteAccountsManager.Account();
						mAccount.mAccountMd = matcher.group(2);
						mAccount.mAccountPwd = matcher.group(3);
						mAccount.mAccountTel = mApplyViewValues[INDEX_TEL];
						
						// The observer must be registered again on both branches below, or later
						// account changes go unseen.
						BjnoteAccountsManager.getInstance().unregisterContentObserver();
						ContentValues accountValues = new ContentValues(6);
						accountValues.put("password", mAccount.mAccountPwd);
						accountValues.put("tel",  mAccount.mAccountTel);
						accountValues.put("hasPhoto", 0);
						Uri addAccount = BjnoteAccountsManager.getInstance().addAccountLocked(mAccount.mAccountMd, accountValues);
						if (addAccount != null) {
							accountValues.clear();
							AccountCard myCard = new AccountCard();
							myCard.mPMD = mAccount.mAccountMd;
							myCard.mPMDPWD = mAccount.mAccountPwd;
							myCard.mName = mApplyViewValues[INDEX_NAME];
							myCard.mTel = mAccount.mAccountTel;
							myCard.mPwd = mApplyViewValues[INDEX_PASSWORD];
							// mMM joins the normalized tel and the password, for example
							// 13812345678 and abcdef give 13812345678abcdef; mType takes the same
							// value.
							myCard.mMM = myCard.mTel + myCard.mPwd;
							myCard.mOrg = mApplyViewValues[INDEX_ORG];
							myCard.mTitle = mApplyViewValues[INDEX_TITLE];
							myCard.mType = myCard.mMM;
							// Shared static hand-off to downloadCardAsync() and mHandler, which
							// read it after this task returns true.
							AccountCard.mTempAccountCard = myCard;
							
							BjnoteAccountsManager.getInstance().syncLocked();
							BjnoteAccountsManager.getInstance().registerContentObserver();
						} else {
							BjnoteAccountsManager.getInstance().registerContentObserver();
							tErrorMsg = BJfileApp.getInstance().getString(R.string.error_create_local_account_failed);
							return false;
						}
						return true;
					}
					tErrorMsg = BJfileApp.getInstance().getString(R.string.msg_duplicated_register);
					return false;
				} else {
					// No match leaves mAccount unset and falls through to return false, with the
					// raw reply as the message.
					tErrorMsg = "AsyncApplyTask doInBackground can't find password from " + bodyContent;
					DebugLogger.logD(TAG, "AsyncApplyTask doInBackground can't find password from " + bodyContent);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				tErrorMsg =  e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				tErrorMsg =  e.getMessage();
			}
			return false;
		}
		
		/**
		 * Runs instead of onPostExecute after cancel(true), so the progress dialog is closed here.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			dismissDialog(DIALOG_NEW_ACCOUNT);
			BJfileApp.getInstance().showMessage(R.string.msg_cancel_register);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dismissDialog(DIALOG_NEW_ACCOUNT);
			// tErrorMsg takes priority; the card download starts only when no error was recorded
			// and the result is true.
			if (tErrorMsg != null) {
				BJfileApp.getInstance().showMessage(tErrorMsg);
			} else if (result) {
				downloadCardAsync();
			}
		}
	}
	
	/**
	 * The greedy .+ in the opening tag needs at least one character after "string", so a bare
	 * <string> tag does not match.
	 */
	private Pattern mReplyPattern = Pattern.compile("<string.+>((\\d+)\\|?(\\d+))</string>");
	
	/**
	 * Used by both progress dialogs, but only cancelling the apply dialog stops the running
	 * request; cancelling the download dialog does not stop the download.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		dismissDialog(DIALOG_NEW_ACCOUNT);
		if (dialog == mApplyDailog) {
			if (mApplyTask != null && mApplyTask.getStatus() == AsyncTask.Status.RUNNING) {
				mApplyTask.cancel(true);
				mApplyTask = null;
			}
		}
	}
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, NewAccountActivity.class);
		return intent;
	}
	
	/**
	 * Accepts any intent, so the activity starts regardless of extras.
	 */
	@Override
	protected boolean checkIntent(Intent intent) {
		
		return true;
	}
}

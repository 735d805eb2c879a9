/*
 * Lets the user edit their own account card and push the changes to a remote service. The intent
 * supplies two keys, which seed mLoadedAccountCard; LoadCardTask replaces it with the stored
 * record and fills the seven fields. The update button runs check(), which trims and normalises
 * the fields into mViewValues. AsyncUpdateTask then builds mUpdateAccountCard from those values,
 * sends it to the server, rewrites the local record and hands off to a VCF download. mIsUpdating
 * stays set from the update request until that chain ends, so a second request is ignored.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerService;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadTask;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

public class CardEditActivity extends CommonButtonTitleActivity implements
		DialogInterface.OnCancelListener {
	private static final String TAG = "CardEditActivity";
	/**
	 * Photo-loading token: requested in onCreate, used by updateAvator, released in onDestroy.
	 */
	private static final String TOKEN = CardEditActivity.class.getName();
	private Button mBasedProfileBtn;
	private Button mExtraProfileBtn;
	/**
	 * Trimmed field values filled by check(), indexed by the INDEX_ constants; AsyncUpdateTask
	 * reads them, so check() must succeed before an update starts.
	 */
	protected String[] mViewValues;
	protected static final int INDEX_NAME = 0;// 联系人
	protected static final int INDEX_TEL = 1;// 您的手机号码
	protected static final int INDEX_PASSWORD = 2;// 登录密码
	protected static final int INDEX_ORG = 3;// 公司
	protected static final int INDEX_TITLE = 4;// 职务
	protected static final int INDEX_TYPE = 5;// 分类
	protected static final int INDEX_NOTE = 6;// 备注

	private View mBasedProfileLayout;
	private View mExtraProfileLayout;
	// 联系人，手机号，密码，公司，职务，分类，备注
	private EditText[] mViews;
	private ImageView mAvator;
	private Context mContext;

	private AccountCard mLoadedAccountCard;
	private AccountCard mUpdateAccountCard;

	private static final int DIALOG_UPDATE_CARD = 10000;
	private static final int DIALOG_DOWNLOAD_CARD = 10001;

	private ProgressDialog mUpdateDialog;
	private ProgressDialog mDownloadDialog;
	private AsyncUpdateTask mUpdateTask;
	private LoadCardTask mLoadCardTask;
	private VcfAsyncDownloadTask mVcfDownloadTask;
	private VcfAsyncDownloadUtils.VcfAsyncDownloadHandler mHandler;

	// 联系人，手机号，密码，公司，职务，分类，备注
	private int[] mEmptyMsg = { R.string.card_name_empty_msg,
			R.string.card_apply_tel_empty_msg,
			R.string.card_apply_password_empty_msg,
			R.string.card_org_empty_msg, R.string.card_apply_title_empty_msg,
			R.string.card_type_empty_msg,
			R.string.card_note_empty_msg };
	
	/**
	 * Parallel to mEmptyMsg and the INDEX_ order: name, phone, password and type must be filled;
	 * org, title and note are read but never validated.
	 */
	private boolean[] mCreateNeedChecks = new boolean[] { true, true, true, false,
			false, true,
			false };
	/**
	 * Five placeholders in the order MM, org, username (the name), title, memo (the note);
	 * String.format in AsyncUpdateTask must pass arguments in this same order. The type is not
	 * part of the query.
	 */
	private String mApplyFormat = "MM=%s&&org=%s&&username=%s&&title=%s&&memo=%s";
	/**
	 * True from doUpdateAsync until the update fails or is cancelled, or until the download that
	 * follows a successful update finishes.
	 */
	private boolean mIsUpdating;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			setContentView(R.layout.card_update_layout);
			setTitle(R.string.button_edit_card);
			mContext = this;

			PhotoManagerService.getInstance().requestToken(TOKEN);
			// The buttons are relabelled: mBackBtn now triggers the update and mRefreshBtn closes
			// the screen, matching the button_back and button_refresh cases in onClick.
			mBackBtn.setText(R.string.button_update);
			mRefreshBtn.setVisibility(View.VISIBLE);
			mRefreshBtn.setText(R.string.button_back);

			mHandler = new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler() {

				@Override
				public void onDownloadStart() {
				}

				@Override
				public boolean onDownloadFinished(AddressBookParsedResult result,
						String message) {
					// Ends the update-then-download chain: hides the keyboard only when a card was
					// parsed, and always clears mIsUpdating so another update can start.
					super.onDownloadFinished(result, message);
					if (result != null) {
						BJfileApp.getInstance().hideInputMethod();
					}
					dismissDialog(DIALOG_DOWNLOAD_CARD);
					mIsUpdating = false;
					return true;
				}

			};

			initCreateLayout();
			// Reads mPMD and mMM from mLoadedAccountCard, so checkIntent must already have seeded
			// it.
			loadCardAsync();
		}
	}

	private void initCreateLayout() {
		// 这两个总是对应的
		mBasedProfileLayout = findViewById(R.id.normal_layout);

		// This is the same view id as the note field, so the extra panel toggled in onClick is the
		// note EditText itself.
		mExtraProfileLayout = findViewById(R.id.note);

		mBasedProfileBtn = (Button) findViewById(R.id.button_normal_layout);
		mExtraProfileBtn = (Button) findViewById(R.id.button_note_layout);

		mBasedProfileBtn.setOnClickListener(this);
		mExtraProfileBtn.setOnClickListener(this);

		// Both arrays have seven slots to match INDEX_NAME (0) through INDEX_NOTE (6).
		mViewValues = new String[7];
		mViews = new EditText[7];

		// 联系人，手机号，密码，公司，职务，分类，备注
		mViews[INDEX_NAME] = (EditText) findViewById(R.id.name);
		mViews[INDEX_TEL] = (EditText) findViewById(R.id.tel);
		mViews[INDEX_PASSWORD] = (EditText) findViewById(R.id.password);
		mViews[INDEX_ORG] = (EditText) findViewById(R.id.org);
		mViews[INDEX_TITLE] = (EditText) findViewById(R.id.title);
		mViews[INDEX_TYPE] = (EditText) findViewById(R.id.type);
		mViews[INDEX_NOTE] = (EditText) findViewById(R.id.note);

		mAvator = (ImageView) findViewById(R.id.avator);
		
		// 设置默认电话号码
		mViews[INDEX_TEL].setText(BjnoteAccountsManager.getInstance().getDefaultPhoneNumber());
	}

	private void updateViewData(AccountCard card) {
		mViews[INDEX_NAME].setText(card.mName);
		mViews[INDEX_TEL].setText(card.mTel);
		mViews[INDEX_PASSWORD].setText(card.mPwd);
		mViews[INDEX_ORG].setText(card.mOrg);
		mViews[INDEX_TITLE].setText(card.mTitle);
		mViews[INDEX_TYPE].setText(card.mType);
		mViews[INDEX_NOTE].setText(card.mNote);
		updateAvator(card.mMM);
	}

	private void updateAvator(String mm) {
		PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, mAvator, mm, null,
				PhotoManagerUtils.TaskType.MYPREVIEW);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_normal_layout:
			mBasedProfileLayout.setVisibility(View.VISIBLE);
			mExtraProfileLayout.setVisibility(View.GONE);
			break;
		case R.id.button_note_layout:
			mBasedProfileLayout.setVisibility(View.GONE);
			mExtraProfileLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.button_refresh: {
			finish();
			break;
		}
		case R.id.button_back:
			if (check()) {
				// check() has already replaced the phone with buildValidPhoneNumber's result and
				// may have filled in a default password, so this concatenation matches the mMM
				// that AsyncUpdateTask will build.
				final String mm = mViewValues[INDEX_TEL] + mViewValues[INDEX_PASSWORD];
				// 判定手机号码和密码组成的MM是否有效
				if (Contents.MingDang.isMingDangNo(mm)) {
					doUpdateAsync();
				} else {
					BJfileApp.getInstance().showMessage(R.string.app_module_bid_name_tip);
				}
			}
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PhotoManagerService.getInstance().releaseToken(TOKEN);
	}

	private ContentValues toContentValues(AccountCard card) {
		ContentValues values = null;
		// Returns null when there is no card or its type is empty; check() requires a type, so
		// cards coming from an update always have one.
		if (card != null && card.mType.length() > 0) {
			values = new ContentValues();
			
			// The card's mMM is stored under the column "bid".
			values.put("bid", card.mMM);
			values.put("name", card.mName);
			values.put("tel", card.mTel);
			values.put("title", card.mTitle);
			values.put("note", card.mNote);
			values.put("type", card.mType);
			values.put("org", card.mOrg);

			values.put("password", card.mPwd);

			values.put("date",
					BjnoteAccountsManager.MODIFIED_DATE_TIME
							.format(new Date()));
		}
		return values;
	}

	private boolean check() {
		// Starts true and is cleared by the phone check; phone (index 1) is handled before
		// password (index 2), so the password rule always sees the final value of this flag.
		boolean merchant = true;
		for (int i = 0, count = Math.min(mViews.length, mCreateNeedChecks.length); i < count; i++) {
			mViewValues[i] = mViews[i].getText().toString().trim();
			if (mViewValues[i] == null) {
				mViewValues[i] = "";
			}
			if (mCreateNeedChecks[i]) {

				// Example: phone "1" plus ten digits gives merchant false, and the password must
				// be exactly six characters and differ from MERCHANT_PASSWORD. Any other phone
				// leaves merchant true: an empty password is replaced by MERCHANT_PASSWORD, and a
				// non-empty one must still be six characters.
				if (INDEX_PASSWORD == i) {
					String pwd = mViewValues[i];
					if (!merchant) {
						if (TextUtils.isEmpty(pwd) || pwd.length() != 6) {
							BJfileApp.getInstance().showMessage(getString(mEmptyMsg[i]));
							return false;
						}
						if (Contents.MingDang.MERCHANT_PASSWORD.equals(pwd)) {
							BJfileApp.getInstance().showMessage(R.string.msg_card_password_reserved);
							return false;
						}
					} else if (merchant) {
						// 针对无法获取手机号的情况
						if (TextUtils.isEmpty(pwd)) {
							mViewValues[i] = Contents.MingDang.MERCHANT_PASSWORD;
						} else if (pwd.length() != 6) {
							BJfileApp.getInstance().showMessage(getString(mEmptyMsg[i]));
							return false;
						}
					}
					continue;
				}
				if (!checkField(mViewValues[i])) {
					BJfileApp.getInstance().showMessage(mEmptyMsg[i]);
					return false;
				}
				if (i == INDEX_TEL) {
					String phoneNumber = mViewValues[i];
					if (phoneNumber.length() == 0) {
						BJfileApp.getInstance().showMessage(getString(mEmptyMsg[i]));
						return false;
					}
					if (phoneNumber.startsWith("1") && phoneNumber.length() == 11) {
						merchant = false;
					}
					// The stored phone is the normalised form, not what the user typed.
					mViewValues[i] = Contents.MingDang.buildValidPhoneNumber(phoneNumber);
				}
			}
		}
		return true;
	}

	protected boolean checkField(String value) {
		return TextUtils.isEmpty(value) ? false : true;
	}

	private void doUpdateAsync() {
		if (!mIsUpdating) {
			mIsUpdating = true;
			// mIsUpdating blocks a second request, but a task left running from an earlier request
			// is still cancelled before the new one starts.
			if (mUpdateTask != null
					&& mUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
				mUpdateTask.cancel(true);
				mUpdateTask = null;
			}
			// The update dialog stays up until onCancelled or onPostExecute dismisses it.
			showDialog(DIALOG_UPDATE_CARD);
			mUpdateTask = new AsyncUpdateTask();
			mUpdateTask.execute();
		} else {
			DebugLogger.logE(TAG, "AsyncUpdateTask has been running. We just ignore it.");
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_UPDATE_CARD:
			// Activity-managed dialogs are created on the first showDialog for an id and then
			// reused, so the fields hold the instances that onCancel compares against.
			mUpdateDialog = new ProgressDialog(this);
			mUpdateDialog
					.setMessage(getString(R.string.msg_update_card_progress_msg));
			mUpdateDialog.setIndeterminate(true);
			mUpdateDialog.setCancelable(true);
			mUpdateDialog.setOnCancelListener(this);
			return mUpdateDialog;
		case DIALOG_DOWNLOAD_CARD:
			mDownloadDialog = new ProgressDialog(this);
			mDownloadDialog
					.setMessage(getString(R.string.msg_download_card_progress_msg));
			mDownloadDialog.setIndeterminate(true);
			mDownloadDialog.setCancelable(true);
			mDownloadDialog.setOnCancelListener(this);
			return mDownloadDialog;
		}
		return super.onCreateDialog(id);
	}

	private void downloadCardAsync() {
		showDialog(DIALOG_DOWNLOAD_CARD);
		// Uses mLoadedAccountCard.mMM, which a successful update has already replaced with the new
		// phone-plus-password value.
		mVcfDownloadTask = VcfAsyncDownloadUtils.getInstance().executeTask(mLoadedAccountCard.mMM, false, mHandler, PhotoManagerUtils.TaskType.MYPREVIEW, true);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (dialog == mUpdateDialog) {
			// Cancelling the running task triggers its onCancelled, which clears mIsUpdating.
			dismissDialog(DIALOG_UPDATE_CARD);
			if (mUpdateTask != null
					&& mUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
				mUpdateTask.cancel(true);
				mUpdateTask = null;
			}
		} else if (dialog == mDownloadDialog) {
			VcfAsyncDownloadUtils.cancel(mVcfDownloadTask, true);
		}
	}

	private class AsyncUpdateTask extends AsyncTask<Void, Void, Boolean> {
		private String tErrorMsg;
		private boolean updateLocalStatus = false;

		@Override
		protected Boolean doInBackground(Void... params) {
			tErrorMsg = null;
			mUpdateAccountCard = new AccountCard();
			mUpdateAccountCard.mName = mViewValues[INDEX_NAME];
			mUpdateAccountCard.mTel = mViewValues[INDEX_TEL];
			mUpdateAccountCard.mPwd = mViewValues[INDEX_PASSWORD];
			mUpdateAccountCard.mOrg = mViewValues[INDEX_ORG];
			mUpdateAccountCard.mTitle = mViewValues[INDEX_TITLE];
			mUpdateAccountCard.mType = mViewValues[INDEX_TYPE];
			mUpdateAccountCard.mNote = mViewValues[INDEX_NOTE];

			// Id, PMD and PMDPWD are not editable here, so they are carried over from the loaded
			// card; mMM is rebuilt from the edited phone and password.
			mUpdateAccountCard.mId = mLoadedAccountCard.mId;
			mUpdateAccountCard.mPMD = mLoadedAccountCard.mPMD;
			mUpdateAccountCard.mMM = mUpdateAccountCard.mTel
					+ mUpdateAccountCard.mPwd;
			mUpdateAccountCard.mPMDPWD = mLoadedAccountCard.mPMDPWD;

			// 要先比较数据与原始的数据是否有变动
			boolean needUpdateOrNot = mLoadedAccountCard
					.compareChange(mUpdateAccountCard);
			if (!needUpdateOrNot) {
				DebugLogger.logE(TAG,
						"AsyncUpdateTask doInBackground we not need to update card due to no any changes");
				// With no changes, cancel(true) makes AsyncTask call onCancelled instead of
				// onPostExecute. The dialog is dismissed and the flag reset without any message.
				cancel(true);
				return false;
			}
			
			// 这里需要重新URL编码
			String updateParams = String.format(mApplyFormat, URLEncoder.encode(mViewValues[INDEX_TEL] + mViewValues[INDEX_PASSWORD]), 
					URLEncoder.encode(mViewValues[INDEX_ORG]), 
					URLEncoder.encode(mViewValues[INDEX_NAME]), 
					URLEncoder.encode(mViewValues[INDEX_TITLE]), 
					URLEncoder.encode(mViewValues[INDEX_NOTE]));
			
			try {
				InputStream input = NetworkUtils.openContectionLocked("http://www.cardservice.example/cell/updatevcf.aspx?" + updateParams);
				// A null stream is turned into an IOException so the catch below records it in
				// tErrorMsg.
				if (input == null) {
					DebugLogger.logE(TAG,
							"AsyncUpdateTask doInBackground openContectionLocked return null InputStream");
					throw new IOException(
							"AsyncUpdateTask doInBackground openContectionLocked return null InputStream");
				}
				String response = NetworkUtils.getContentFromInput(input);
				if (!TextUtils.isEmpty(response)) {
					DebugLogger.logD(TAG, "AsynnUpdateTask doInBackground returns response# " + response);
					// A literal "failed" reply returns false with no tErrorMsg, so onPostExecute
					// shows the generic failure message.
					if ("failed".equals(response)) {
						return false;
					} else {
						
						// 先清除与之前相关的缓存
						BjnoteAccountsManager.getInstance().deleteCardFileLocked(mLoadedAccountCard.mPMD, mLoadedAccountCard.mMM);
						

						// 更新本地的数据，先取消数据监听
						BjnoteAccountsManager.getInstance()
								.unregisterContentObserver();
						// The row is looked up by the old MM but written with values whose "bid"
						// may hold the new MM.
						ContentValues values = toContentValues(mUpdateAccountCard);
						int status = BjnoteAccountsManager.getInstance()
								.updateCardForAccountLocked(mUpdateAccountCard.mPMD,
										mLoadedAccountCard.mMM, values);
						updateLocalStatus = status != 0;
						if (updateLocalStatus) {
							BjnoteAccountsManager.getInstance()
									.syncLocked();
							// Later comparisons and the following download now use the updated
							// card.
							mLoadedAccountCard = mUpdateAccountCard;
						}
						// Re-registered whether or not the local write succeeded, so the observer
						// is never left detached.
						BjnoteAccountsManager.getInstance()
								.registerContentObserver();

						if (!updateLocalStatus) {
							BJfileApp.getInstance().showShortMessageAsync(
									R.string.msg_update_local_card_failed, 0);
							// A server update with a failed local write goes through onCancelled:
							// the dialog closes and only the async failure message is shown.
							cancel(true);
						}
						return updateLocalStatus;
					}
				}
				// Reached only for an empty response, which falls through to the final return of
				// false.
				DebugLogger.logD(TAG, "AsynnUpdateTask doInBackground returns response# " + response);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				tErrorMsg = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				tErrorMsg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dismissDialog(DIALOG_UPDATE_CARD);
			// Covers both cancellations made from doInBackground and cancellations from the
			// dialog's cancel listener.
			mIsUpdating = false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				dismissDialog(DIALOG_UPDATE_CARD);
				// Network errors take priority over the boolean result, since doInBackground
				// returns false for them as well.
				if (tErrorMsg != null) {
					BJfileApp.getInstance().showMessage(tErrorMsg, 0);
					mIsUpdating = false;
				} else if (!result) {
					mIsUpdating = false;
					BJfileApp.getInstance().showMessage(R.string.msg_update_card_failed, 0);
				} else {
					BJfileApp.getInstance().showShortMessageAsync(R.string.msg_update_card_ok, 0);
					// mIsUpdating is left set here; the download handler clears it when the
					// download finishes.
					downloadCardAsync();
				}
			}
		}
	}

	/**
	 * The extras are the ones checkIntent requires: md becomes mPMD and bid becomes mMM.
	 */
	public static Intent createEditCardIntent(Context context, String md, String bid) {
		Intent intent = new Intent(context, CardEditActivity.class);
		intent.putExtra("md", md);
		intent.putExtra("bid", bid);
		return intent;
	}

	@Override
	protected boolean checkIntent(Intent intent) {
		boolean validate = false;
		if (intent != null) {
			String bid = intent.getStringExtra("bid");
			String md = intent.getStringExtra("md");
			if (TextUtils.isEmpty(bid)) {
				DebugLogger.logD(TAG, "Intents.EXTRA_BID needed");
			} else if (TextUtils.isEmpty(md)) {
				DebugLogger.logD(TAG, "Intents.EXTRA_MD needed");
			} else {
				// Only the two keys are set here; LoadCardTask replaces this object with the full
				// stored record.
				mLoadedAccountCard = new AccountCard();
				mLoadedAccountCard.mMM = bid;
				mLoadedAccountCard.mPMD = md;
				validate = true;
			}
		}
		return validate;
	}

	class LoadCardTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// The lookup keys come from the card seeded by checkIntent, and a missing record
			// leaves mLoadedAccountCard null.
			mLoadedAccountCard = AccountCard.getFromDatabase(mLoadedAccountCard.mPMD, mLoadedAccountCard.mMM);
			return mLoadedAccountCard != null ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				updateViewData(mLoadedAccountCard);
			} else {
				// Without a stored card there is nothing to edit, so the screen closes.
				BJfileApp.getInstance().showShortMessage(R.string.msg_invalid_card);
				finish();
				mLoadCardTask = null;
			}
		}
	}

	private void loadCardAsync() {
		// A previous load is cancelled so that only one task replaces mLoadedAccountCard.
		if (mLoadCardTask != null) {
			mLoadCardTask.cancel(true);
		}
		mLoadCardTask = new LoadCardTask();
		mLoadCardTask.execute();
	}
}

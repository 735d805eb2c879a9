/*
 * Collects name, phone, password, organisation, title and type for a new card, validates them, and
 * sends them to a remote create call as one pipe-joined parameter. It then downloads the created
 * card as a vCard and stores it for the account. checkIntent must first turn the "md" extra into
 * mAccountCard, because onClick, AsyncCreateTask and the download handler all read and write that
 * shared object. Control runs onClick, check, a duplicate lookup, doCreateAsync and
 * AsyncCreateTask, then downloadCardAsync, and ends in the handler built in onCreate, which
 * inserts the card off the UI thread and finishes the activity on success.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import com.alnorix.bestjoy.bjnote.service.PhotoManagerService;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadTask;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

/**
 * 创建名片界面
 */
public class CardCreateActivity extends CommonButtonTitleActivity implements DialogInterface.OnCancelListener {

	private static final String TAG = "BusinessCardActivity";
	
	/**
	 * Dialog ids for showDialog and onCreateDialog: the first is shown while AsyncCreateTask runs,
	 * the second while the vCard download runs.
	 */
	private final static int DIALOG_CREATE_CARD = 10000;
	private final static int DIALOG_DOWNLOAD_CARD = 10001;
	
	private View mCreateLayout;
	private AsyncCreateTask mCreateTask;
	
	/**
	 * Shared indexes into mCreateViews, mCreateViewValues, mCreateEmptyMsg and mCreateNeedChecks,
	 * so all four arrays must keep this order.
	 */
	protected static final int INDEX_NAME = 0;
	protected static final int INDEX_TEL = 1;
	protected static final int INDEX_PASSWORD = 2;
	protected static final int INDEX_ORG = 3;
	protected static final int INDEX_TITLE = 4;
	protected static final int INDEX_TYPE = 5;

	/**
	 * The message shown when the field at the same index fails validation.
	 */
	private int[] mCreateEmptyMsg = new int[] {
			R.string.card_name_empty_msg,
			R.string.card_apply_tel_empty_msg,
			R.string.card_apply_password_empty_msg,
			R.string.card_org_empty_msg,
			R.string.card_apply_title_empty_msg,
			R.string.card_type_empty_msg
	};

	/**
	 * Only name, tel, password and type are validated; org and title may be left empty.
	 */
	private boolean mCreateNeedChecks[] = new boolean[] {
			true, true, true, false, false, true,
	};

	protected String[] mCreateViewValues;
	private EditText[] mCreateViews;
	private Context mContext;
	private ProgressDialog mCreateDailog;
	/**
	 * The slots are filled by position in AsyncCreateTask, so adding a field here needs a matching
	 * argument there.
	 */
	protected String mApplyFormat = "%s|%s|%s|%s|%s|%s"; //姓名，单位，职位，联系电话，密码，AMD

	/**
	 * Created only in checkIntent from the "md" extra, with mPMD set, and later filled by onClick,
	 * AsyncCreateTask and populateAccountCard.
	 */
	private AccountCard mAccountCard;
	

	private ImageView mAvator;
	private static final String TOKEN = CardCreateActivity.class.getName();
	/**
	 * Group 1 captures the run of digits inside a string element of the service reply, and
	 * AsyncCreateTask treats it as the returned password.
	 */
	private Pattern mReplyPattern = Pattern.compile("<string.+>(\\d+)</string>");
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_create_layout);
		setTitle(R.string.button_no_card);
		mContext = this;
		// This handler runs when the task started in downloadCardAsync finishes, and receives the
		// parsed vCard or null.
		mHandler = new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler(){
			@Override
			public boolean onDownloadFinished(final AddressBookParsedResult addressBookParsedResult, String outMsg) {
				super.onDownloadFinished(addressBookParsedResult, outMsg);
				if (addressBookParsedResult != null) {
					BJfileApp.getInstance().hideInputMethod();//隐藏软键盘
					// Inserting and syncing run on a background thread; only the toast and finish
					// happen in onPostExecute on the UI thread.
					final AsyncTask<Void, Void, Uri> asyncTask = new AsyncTask<Void, Void, Uri>(){
						@Override
						protected Uri doInBackground(Void... params) {
							// The content observer is unregistered while the card is inserted and
							// synced, and registered again before returning, whether or not the
							// insert produced a uri.
							BjnoteAccountsManager.getInstance().unregisterContentObserver();
						
							/**
							 * 填充我们应用需要的字段，比如我们的mm
							 */
							populateAccountCard(addressBookParsedResult);
							Uri uri = BjnoteAccountsManager.getInstance().addCardForAccountLocked(mAccountCard);
							if (uri != null) {
								// A sync is attempted only when the insert returned a uri.
								BjnoteAccountsManager.getInstance().syncLocked();
							}
							BjnoteAccountsManager.getInstance().registerContentObserver();
							return uri;
						}
						@Override
						protected void onPostExecute(Uri result) {
							super.onPostExecute(result);
							if (result != null) {
								BJfileApp.getInstance().showShortMessage(R.string.msg_save_card_ok);
								finish();
							}else {
								BJfileApp.getInstance().showShortMessage(R.string.msg_save_card_failed);
							}
						}
					};
					asyncTask.execute();
				}else {
					BJfileApp.getInstance().showShortMessage(R.string.msg_download_card_failed);
				}
				// The download dialog is dismissed on both success and failure of the download.
				dismissDialog(DIALOG_DOWNLOAD_CARD);
				return true;
			}
			@Override
			public void onDownloadStart() {
			}
		};
		initCreateLayout();
	}

	private void initCreateLayout() {
		mCreateLayout = findViewById(R.id.card_create_layout);
		mCreateViewValues = new String[6];
		mCreateViews = new EditText[] {
				(EditText) findViewById(R.id.name),
				(EditText) findViewById(R.id.tel),
				(EditText) findViewById(R.id.password),
				(EditText) findViewById(R.id.org),
				(EditText) findViewById(R.id.title),
				(EditText) findViewById(R.id.type)
		};
		
		mAvator = (ImageView) findViewById(R.id.avator);
		
		findViewById(R.id.button_new_card).setOnClickListener(this);
		// The phone field starts out filled with the account's default number.
		mCreateViews[INDEX_TEL].setText(BjnoteAccountsManager.getInstance().getDefaultPhoneNumber());
	}
	
	/**
	 * Copies the card's fields into the edit views, except the password, and loads the avatar
	 * keyed by mPMD.
	 */
	private void updateViewData(AccountCard accountCard) {
		mCreateViews[INDEX_NAME].setText(accountCard.mName);
		mCreateViews[INDEX_TEL].setText(accountCard.mTel);
		mCreateViews[INDEX_ORG].setText(accountCard.mOrg);
		mCreateViews[INDEX_TITLE].setText(accountCard.mTitle);
		mCreateViews[INDEX_TYPE].setText(accountCard.mType);
		updateAvator(accountCard.mPMD);
	}
	
	private void updateAvator(String photoId) {
		// The load is registered under this class's TOKEN and fills mAvator asynchronously.
		PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, mAvator, photoId, null, PhotoManagerUtils.TaskType.MYPREVIEW);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_new_card: {
			if (check()) {
				// mMM is the phone value normalised in check, followed by the password, which is
				// either six typed characters or MERCHANT_PASSWORD when it was left empty.
				mAccountCard.mMM = mCreateViewValues[INDEX_TEL] + mCreateViewValues[INDEX_PASSWORD];
				mAccountCard.mType = mCreateViewValues[INDEX_TYPE];
				if (!Contents.MingDang.isMingDangNo(mAccountCard.mMM)) {
					BJfileApp.getInstance().showMessage(R.string.app_module_bid_name_tip);
					break;
				}
				 // Duplicates are detected by mPMD plus mMM; the cursor is closed after either
				 // branch.
				 Cursor cursor = BjnoteAccountsManager.getInstance().getCard(mAccountCard.mPMD, mAccountCard.mMM);
					if (cursor != null && cursor.getCount() > 0) {
						BJfileApp.getInstance().showMessage(R.string.msg_duplicated_card);
						DebugLogger.logContactAsyncDownload(TAG, "card has existed, so just ignore");
					}else{
						doCreateAsync();
					}
				if (cursor != null) {
					cursor.close();
				}
			}
		}
			break;

		default:
			break;
		}
		// The base class handles the click as well, even after the break taken on an invalid mMM.
		super.onClick(v);
	}
	
	/**
	 * 填充AccountCard对象
	 * @param mAddressBookParsedResult
	 */
    private void populateAccountCard(AddressBookParsedResult mAddressBookParsedResult) {
    	// Runs on the download's background thread. It needs mType to be non-empty, which holds
    	// because onClick copies the type field after check has required it. Only the first name
    	// and the first phone number are taken.
    	if (mAddressBookParsedResult != null && mAccountCard.mType.length() > 0) {
    		String mm = mAddressBookParsedResult.getMM();
    		if (!TextUtils.isEmpty(mm)) {
    			// A non-empty mm from the download replaces the value that onClick built locally.
    			mAccountCard.mMM = mm;
    		}
    		if (mAddressBookParsedResult.getNames() != null) {
    			mAccountCard.mName = mAddressBookParsedResult.getNames()[0];
    		}
    		if (mAddressBookParsedResult.getPhoneNumbers() != null) {
    			mAccountCard.mTel = mAddressBookParsedResult.getPhoneNumbers()[0];
    		}
    		mAccountCard.mNote = mAddressBookParsedResult.getNote();
    		mAccountCard.mOrg = mAddressBookParsedResult.getOrg();
    		// The typed title is the fallback, and a non-empty title from the vCard overrides it.
    		mAccountCard.mTitle = mCreateViewValues[INDEX_TITLE];
    		String title = mAddressBookParsedResult.getTitle();
    		if (!TextUtils.isEmpty(title)) {
        		mAccountCard.mTitle = title;
    		}
    	}
	}

	/**
	 * Trims every field into mCreateViewValues and stops at the first failing required field,
	 * shows its message and returns false. Tel (index 1) is checked before password (index 2), so
	 * the phone decides the password rule. For example, "13912345678" sets openaccount to false,
	 * so the password must be exactly six characters and not MERCHANT_PASSWORD. "02012345678"
	 * leaves it true, so an empty password becomes MERCHANT_PASSWORD and a typed one must still be
	 * six characters.
	 */
	private boolean check() {
		boolean fail = false;
		String tString = null;
		int length = Math.min(mCreateViews.length, mCreateNeedChecks.length);
		boolean openaccount = true;
		for (int i = 0; i < length; i++) {
			tString = mCreateViews[i].getText().toString().trim();
			// Because the loop breaks on the first failure, slots after the failing field keep the
			// values from an earlier call.
			mCreateViewValues[i] = tString;
			if (tString == null) {
				mCreateViewValues[i] = "";
			}
			if (mCreateNeedChecks[i] && !fail) {
				if (i == INDEX_PASSWORD) {
					if (!openaccount) {

						if (TextUtils.isEmpty(tString) || tString.length() != 6) {
							fail = true;
							BJfileApp.getInstance().showMessage(mContext.getString(mCreateEmptyMsg[i]));
							break;
						}

						if (Contents.MingDang.MERCHANT_PASSWORD.equals(tString)) {
							fail = true;
							BJfileApp.getInstance().showMessage(R.string.msg_card_password_reserved);
							break;
						}
					} else if (openaccount) {
						// 用户开通账号的时候
						if (TextUtils.isEmpty(tString)) {
							// 如果密码为空，我们就认为都没有输入
							mCreateViewValues[i] = Contents.MingDang.MERCHANT_PASSWORD;
						} else {
							// 如果用户输入了，我们就得判断长度是否正确
							if (tString.length() != 6) {
								fail = true;
								BJfileApp.getInstance().showMessage(mContext.getString(mCreateEmptyMsg[i]));
								break;
							}
						}
					}
				}else {
					if (!checkField(mCreateViewValues[i])) {
						fail = true;
						BJfileApp.getInstance().showMessage(mCreateEmptyMsg[i]);
						break;
					}
					if (i == INDEX_TEL) {
						// do some extra work
						String phone = mCreateViewValues[i];
						if (phone.length() == 0) {
							fail = true;
							BJfileApp.getInstance().showMessage(mContext.getString(mCreateEmptyMsg[i]));
							break;
						}

						// 11位以1开头的手机号需要严格校验密码
						if (phone.startsWith("1") && phone.length() == 11) {
							openaccount = false;
						}
						// The normalised number replaces the typed text, and this is what both mMM
						// and the create request use.
						mCreateViewValues[i] = Contents.MingDang.buildValidPhoneNumber(phone);
					}
				}
			}
		}
		if (fail) {
			return false;
		}
		return true;
	}
	
	protected boolean checkField(String data) {
		return !TextUtils.isEmpty(data);
	}
	
	private void doCreateAsync() {
		// A still-running earlier request is cancelled first; its onCancelled shows the cancel
		// message and dismisses the create dialog.
		if (mCreateTask != null && mCreateTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCreateTask.cancel(true);
			mCreateTask = null;
		}
		// The dialog is shown before the task starts and is dismissed in onPostExecute or in
		// onCancelled.
		showDialog(DIALOG_CREATE_CARD);
		mCreateTask = new AsyncCreateTask();
		mCreateTask.execute();
	}
	


	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CREATE_CARD:
			mCreateDailog = new ProgressDialog(this);
			mCreateDailog.setMessage(getString(R.string.msg_apply_progress_msg));
			mCreateDailog.setIndeterminate(true);
			// Cancelable dialogs send a back press to onCancel, which tells the two dialogs apart
			// by identity.
			mCreateDailog.setCancelable(true);
			mCreateDailog.setOnCancelListener(this);
			dialog = mCreateDailog;
			break;
		case DIALOG_DOWNLOAD_CARD:
			mDownloadDialog = new ProgressDialog(this);
			mDownloadDialog.setMessage(getString(R.string.msg_download_card_progress_msg));
			mDownloadDialog.setIndeterminate(true);
			mDownloadDialog.setCancelable(true);
			mDownloadDialog.setOnCancelListener(this);
			dialog = mDownloadDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	
	private class AsyncCreateTask extends AsyncTask<Void, Void, Boolean>{
		private String tErrorMsg;

		@Override
		protected Boolean doInBackground(Void... params) {
			// tErrorMsg is set only by the catch blocks; a null value with a false result means
			// the service rejected the request or gave no usable reply.
			tErrorMsg = null;
			// 联系人：
			// 单位：
			// 职位：
			// 手机：
			// 密码：

			String applyParams = String.format(mApplyFormat, mCreateViewValues[INDEX_NAME],
					mCreateViewValues[INDEX_ORG], mCreateViewValues[INDEX_TITLE],
							mCreateViewValues[INDEX_TEL], mCreateViewValues[INDEX_PASSWORD],
							mAccountCard.mPMD);
			try {
				// The whole pipe-joined string is URL-encoded into the single para query
				// parameter.
				String url = "http://www.cardhost.example/ljzc.asmx/quickCreateMM?para=" + URLEncoder.encode(applyParams);
				InputStream in = NetworkUtils.openContectionLocked(url);
				if (in == null) {
					DebugLogger.logE(TAG, "AsyncCreateTask doInBackground openContectionLocked return null InputStream");
					throw new IOException("AsyncCreateTask doInBackground openContectionLocked return null InputStream");
				}else {
					// The full reply is buffered in 4096-byte reads until read returns -1, then
					// decoded as UTF-8.
					byte[] buffer = new byte[4096];
					int length = in.read(buffer);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while(length >= 0){
						bos.write(buffer, 0, length);
						length = in.read(buffer);
					}
					String reply = new String(bos.toByteArray(), "UTF-8");
					DebugLogger.logD(TAG, "AsyncCreateTask doInBackground get reply");
					Matcher matcher = mReplyPattern.matcher(reply);
					if (matcher.find()) {
						String mmPass = matcher.group(1);
						DebugLogger.logD(TAG, "AsyncCreateTask doInBackground find password");
						if (mmPass != null) {
							// A reply of "000000" counts as failure and leads to the
							// duplicated-register message. Any other digits count as success, and
							// the typed password is then kept in mPwd.
							if ("000000".equals(mmPass)) {
								return false;
							}else {
								mAccountCard.mPwd = mCreateViewValues[INDEX_PASSWORD];
								return true;
							}
						}else {
							BJfileApp.getInstance().showMessageAsync(R.string.msg_fail_register_noreturn_password);
						}
					}else {
						DebugLogger.logD(TAG, "AsyncCreateTask doInBackground can find password from " + reply);

					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				tErrorMsg = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				tErrorMsg = e.getMessage();
			}
			// Reached when no password is found or an I/O error occurs.
			return false;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			BJfileApp.getInstance().showMessage(R.string.msg_cancel_register);
			dismissDialog(DIALOG_CREATE_CARD);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// An exception message takes precedence over the result; only a clean true result
			// moves on to downloading the new card.
			dismissDialog(DIALOG_CREATE_CARD);
			if (tErrorMsg != null) {
				BJfileApp.getInstance().showMessage(tErrorMsg, 0);
			} else if (!result) {
				BJfileApp.getInstance().showShortMessageAsync(R.string.msg_duplicated_register, 0);
			}else {
				//申请名片成功，我们开始下载回来并自动保存
				downloadCardAsync();
			}
		}

	}

	private VcfAsyncDownloadTask mVcfDownloadTask;
	private ProgressDialog mDownloadDialog;
	private VcfAsyncDownloadUtils.VcfAsyncDownloadHandler mHandler;

	private void downloadCardAsync() {
		showDialog(DIALOG_DOWNLOAD_CARD);
		// The card is fetched by mMM, and mHandler from onCreate then saves it.
		mVcfDownloadTask = VcfAsyncDownloadUtils.getInstance().executeTask(mAccountCard.mMM, false, mHandler, PhotoManagerUtils.TaskType.MYPREVIEW);
	}

	

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the create dialog also cancels a running AsyncCreateTask; cancelling the
		// download dialog cancels the vCard task.
		if (dialog == mCreateDailog) {
			dismissDialog(DIALOG_CREATE_CARD);
			if (mCreateTask != null && mCreateTask.getStatus() == AsyncTask.Status.RUNNING) {
				mCreateTask.cancel(true);
				mCreateTask = null;
			}
		} else if (dialog == mDownloadDialog) {
			VcfAsyncDownloadUtils.cancel(mVcfDownloadTask, true);
		}
	}
	
	/**
	 * The "md" extra is what checkIntent reads to build mAccountCard.
	 */
	public static Intent createNewCardIntent(Context context, String md) {
	    Intent intent = new Intent(context, CardCreateActivity.class);
	    intent.putExtra("md", md);
	    return intent;
	}
	
	/**
	 * Confirming launches this activity for the current account's md; cancel just closes the
	 * dialog.
	 */
	public static Dialog showCreateCardConfirmDialog(final Context context) {
		return new AlertDialog.Builder(context)
		.setMessage(R.string.message_create_card_confim)
		.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    context.startActivity(createNewCardIntent(context, BjnoteAccountsManager.getInstance().getCurrentAccountMd()));
			}
		}).setNegativeButton(android.R.string.cancel, null)
		.create();
	}

	@Override
	protected boolean checkIntent(Intent intent) {
		// Returns false without creating mAccountCard when the intent or its "md" extra is missing
		// or empty.
		if (intent != null) {
			String pmd = intent.getStringExtra("md");
			if (!TextUtils.isEmpty(pmd)) {
				mAccountCard = new AccountCard();
				mAccountCard.mPMD = pmd;
				return true;
			}
		}
		return false;
	}
}

/*
 * Lets the user look up a business card by its bid number, preview it and save it to the local
 * MyCard table, or first register a new card with a remote service. Three layouts (create, apply,
 * preview) share one screen, and switchLayout shows exactly one of them, recording it in
 * mCurrentLayout so that back returns to create before the activity finishes. Create checks the
 * provider for an existing bid and otherwise hands the number to MMContentLayout along with
 * mHandler, whose download callback switches to preview. Apply validates the form with check(),
 * which fills mApplyViewValues, and then AsyncApplyTask posts those values. On success it sets
 * mApplySuccessfully and mLoginPassword, which the create layout and the save step read later.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadTask;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

public class BusinessCardActivity extends CommonButtonTitleActivity implements DialogInterface.OnCancelListener {

	/**
	 * Passed to MMContentLayout.setMm to identify this screen as the owner of the preview request.
	 */
	private static final String TOKEN = BusinessCardActivity.class.getName();

	private static final String TAG = "BusinessCardActivity";
	private VcfAsyncDownloadTask mVcfDownloadTask;
	private ProgressDialog mDownloadDialog;
	/**
	 * Selection on the bid column; the bound argument is the trimmed number typed in the create
	 * layout.
	 */
	private static final String MM_SELECTION = "bid=?";
	
	protected ContentResolver mContentResolver;

	private EditText mMMEdit;
	private EditText mTypeEdit;
	private TextView mOrg;
	private ImageView mAvator;
	private Button mSaveBtn;
	private Context mContext;
	private TextView mName;
	private TextView mTel;
	private TextView mNote;
	private VcfAsyncDownloadUtils.VcfAsyncDownloadHandler mHandler;
	private MMContentLayout mMMContetLayout;
	
	private View mCreateLayout, mApplyLayout, mPreviewLayout;
	
	private AsyncApplyTask mApplyTask;
	private ProgressDialog mApplyDailog;
	private EditText[] mApplyViews;
	/**
	 * Filled from mApplyViews by check() and indexed by the INDEX_ constants; check() may rewrite
	 * the telephone and password entries, so the submitted values can differ from what is on
	 * screen.
	 */
	protected String[] mApplyViewValues;
	protected static final int INDEX_NAME = 0, INDEX_TEL = 1, INDEX_PASSWORD = 2, INDEX_ORG = 3, INDEX_TITLE = 4;
	/**
	 * Set only when the server returns digits other than 000000; after that, every return to the
	 * create layout prefills the bid field.
	 */
	private boolean mApplySuccessfully = false;
	private String mLoginPassword;
	/**
	 * 名片的申请界面所需要检查的内容
	 */
	private int[] mApplyEmptyMsg = {R.string.card_name_empty_msg, R.string.card_apply_tel_empty_msg, 
			R.string.card_apply_password_empty_msg, R.string.card_org_empty_msg, R.string.card_apply_title_empty_msg};
	/**
	 * 指明mApplyEmptyMsg, with the same MSG index, need check or not
	 */
	private boolean[] mApplyNeedChecks = {true, true, true, false, true};
	/**
	 * Fields go in the order name, org, title, tel, password, which is not the INDEX_ order;
	 * AsyncApplyTask passes them explicitly in this order.
	 */
	private String mApplyFormat = "%s|%s|%s|%s|%s";
	/**
	 * Captures the last run of digits inside a string element and skips one optional "digits|"
	 * prefix; for a body ending in ">12|654321</string>" group 1 is 654321, and for
	 * ">654321</string>" it is also 654321.
	 */
	private Pattern mReplyPattern = Pattern.compile("<string.+>(?:\\d+\\|)?(\\d+)</string>");
	
	/**
	 * what codes handled by mHandler.handleMessage; onClick posts them after a local duplicate
	 * check or insert.
	 */
	private static final int EVENT_SAVE_SUCCESS = 1;
	private static final int EVENT_SAVE_FAILED = 2;
	private static final int EVENT_EXSITED_MM = 3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.businesscard_create_layout);
		mContentResolver = getContentResolver();
		mContext = this;
		// Receives the preview download callbacks as well as the EVENT_ messages posted from
		// onClick.
		mHandler = new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler(){
			@Override
			public void onDownloadStart() {
				// The cancel listener is this activity, so cancelling the dialog reaches onCancel,
				// which clears mDownloadDialog.
				mDownloadDialog = ProgressDialog.show(BusinessCardActivity.this, 
						mContext.getString(R.string.msg_apply_progress_title),
						mContext.getString(R.string.msg_preview_progress_msg), false, true, BusinessCardActivity.this);
			}
			@Override
			public void handleMessage(android.os.Message msg) {
				
				switch (msg.what) {
				case EVENT_SAVE_SUCCESS:
					BJfileApp.getInstance().showMessage(R.string.msg_bc_save_successful);
					// Returning to create after a save also refills the bid field if an apply
					// succeeded earlier.
					switchLayout(ViewLayout.CREATE);
					BJfileApp.getInstance().hideInputMethod();
					break;
				case EVENT_SAVE_FAILED:
					BJfileApp.getInstance().showMessage(R.string.msg_bc_save_failed);
					break;
				case EVENT_EXSITED_MM:
					BJfileApp.getInstance().showMessage(R.string.msg_bc_exsited_nocreate);
					break;
				}
				
				// Codes not matched above still reach the base handler.
				super.handleMessage(msg);
			};
			@Override
			public boolean onDownloadFinished(AddressBookParsedResult addressBookParsedResult, String errorCode) {
				super.onDownloadFinished(addressBookParsedResult, errorCode);
				// A null result leaves the screen on create, and only the progress dialog is
				// closed.
				if (addressBookParsedResult != null){
					BJfileApp.getInstance().hideInputMethod();
					switchLayout(ViewLayout.PREVIEW);
				}
				if (mDownloadDialog != null){
					mDownloadDialog.dismiss();
				}
				return true;
			}
		};
		
		// create
		initCreateLayout();
		
			// apply
		initApplyLayout();
		
			// preview
		initPreviewLayout();
		
		switchLayout(ViewLayout.CREATE);
	}
	private void initCreateLayout(){
		mCreateLayout = findViewById(R.id.bc_create_layout);
		mMMEdit = (EditText) findViewById(R.id.bc_mm);
		findViewById(R.id.button_create_bc).setOnClickListener(this);
		findViewById(R.id.button_qucik_create).setOnClickListener(this);
	}
	
	private void initApplyLayout(){
		mApplyLayout = findViewById(R.id.bc_apply_layout);
		mApplyViewValues = new String[5];
		mApplyViews = new EditText[5];
		mApplyViews[INDEX_NAME] = (EditText) findViewById(R.id.bc_apply_name);
		mApplyViews[INDEX_TEL] = (EditText) findViewById(R.id.bc_apply_tel);
		mApplyViews[INDEX_PASSWORD] = (EditText) findViewById(R.id.bc_apply_password);
		mApplyViews[INDEX_ORG] = (EditText) findViewById(R.id.bc_apply_org);
		mApplyViews[INDEX_TITLE] = (EditText) findViewById(R.id.bc_apply_title);
		findViewById(R.id.button_bc_apply).setOnClickListener(this);
	}
	
	private void initPreviewLayout(){
		mPreviewLayout = findViewById(R.id.bc_view_layout);
		mMMContetLayout = MMContentLayout.findMMContetLayout(this);
		mTypeEdit = (EditText) findViewById(R.id.bc_type);
		mSaveBtn = (Button) findViewById(R.id.button_save);
		mSaveBtn.setOnClickListener(this);

	}
	
	
	enum ViewLayout{
		CREATE, APPLY, PREVIEW;
	}
	private ViewLayout mCurrentLayout = ViewLayout.CREATE;
	/**
	 * Shows only the chosen layout and records it in mCurrentLayout, which doBack uses to decide
	 * between returning to create and finishing.
	 */
	private void switchLayout(ViewLayout viewLayout){
		mCurrentLayout = viewLayout;
		switch(mCurrentLayout){
		case CREATE:
			mCreateLayout.setVisibility(View.VISIBLE);
			mApplyLayout.setVisibility(View.GONE);
			mPreviewLayout.setVisibility(View.GONE);
			setTitle(R.string.app_card_create);
			// 如果已经申请过名片，那么将返回的ID和密码，填充到名片创建中
			if (mApplySuccessfully){
				// The bid is rebuilt as the stored telephone followed by the submitted password;
				// with tel 5551234 and password 654321 the field gets 5551234654321. If the
				// password was left empty, check() stored 123456, so that value is appended.
				String newMM = mApplyViewValues[INDEX_TEL] + mApplyViewValues[INDEX_PASSWORD];
				mMMEdit.setText(newMM);
			}
			break;
		case APPLY:
			mCreateLayout.setVisibility(View.GONE);
			mApplyLayout.setVisibility(View.VISIBLE);
			mPreviewLayout.setVisibility(View.GONE);
			setTitle(R.string.app_card_quick_apply);
			// Password and title are cleared on every entry to the apply form, while name,
			// telephone and org keep what was typed.
			mApplyViews[INDEX_PASSWORD].setText("");
			mApplyViews[INDEX_TITLE].setText("");
			break;
		case PREVIEW:
			mCreateLayout.setVisibility(View.GONE);
			mApplyLayout.setVisibility(View.GONE);
			mPreviewLayout.setVisibility(View.VISIBLE);
			setTitle(R.string.app_card_preview);
			break;
		}
		
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.button_create_bc:
			String inputMmString = mMMEdit.getText().toString().trim();
			// A number rejected by isMingDangNo only produces a hint; no query or download starts.
			if (!Contents.MingDang.isMingDangNo(inputMmString)){
				BJfileApp.getInstance().showMessage(R.string.app_module_bid_name_tip);
			}else{
				// 检查本地是否已经存在
				Cursor cursor = mContentResolver.query(BjnoteContent.MyCard.CONTENT_URI, null, MM_SELECTION,
						new String[] { inputMmString }, null);
				// An existing row with the same bid stops the flow with a message, so a card
				// already saved is not fetched again.
				if (cursor != null && cursor.getCount() > 0){
					mHandler.sendEmptyMessage(EVENT_EXSITED_MM);
					DebugLogger.logContactAsyncDownload(TAG, "card has existed, so just ignore " + inputMmString);
				}else{
					// mHandler is passed along so that onDownloadFinished above can switch to
					// preview when a card is parsed.
					mMMContetLayout.setMm(TOKEN, inputMmString, mHandler);
					mMMContetLayout.loadMmPreviewForPmd(null);
				}
				
				if (cursor != null){
					cursor.close();
				}
			}
			break;
		case R.id.button_qucik_create:
			switchLayout(ViewLayout.APPLY);
			break;
		case R.id.button_bc_apply:
			if (check()){
				doApplyAsync();
			}
			break;
		case R.id.button_save:
			String type = mTypeEdit.getText().toString().trim();
			AddressBookParsedResult mAddressBookParsedResult = mMMContetLayout.getAddressBookParsedResult();
			// Nothing is saved, and no message is shown, unless a card was previewed and a type
			// was entered.
			if (mAddressBookParsedResult != null && type.length() > 0){
				ContentValues values = new ContentValues();
				String parsedMm = mAddressBookParsedResult.getMM();
				String inputMm = mMMEdit.getText().toString().trim();
				
				if (TextUtils.isEmpty(parsedMm)){
					// 有时候输入手机号码不能解析出MM号
					parsedMm = inputMm;
				}
				values.put("bid", parsedMm);
				// Only the first name and first phone number of the parsed card are stored.
				values.put("name", mAddressBookParsedResult.getNames()[0]);
				values.put("tel", mAddressBookParsedResult.getPhoneNumbers()[0]);
				values.put("note", mAddressBookParsedResult.getNote());
				values.put("type", type);
				values.put("org", mAddressBookParsedResult.getOrg());
				// mLoginPassword stays null unless an apply succeeded in this activity instance,
				// so a card found directly is saved with a null password.
				values.put("password", mLoginPassword);
				values.put("date", BjnoteAccountsManager.MODIFIED_DATE_TIME.format(new Date()));
				// A null Uri from insert counts as failure; either outcome is reported through
				// mHandler.
				Uri uri = mContentResolver.insert(BjnoteContent.MyCard.CONTENT_URI, values);
				Message msg = Message.obtain();
				if (uri != null){
					DebugLogger.logContactAsyncDownload(TAG, "save successfully");
					msg.what = EVENT_SAVE_SUCCESS;
				}else{
					msg.what = EVENT_SAVE_FAILED;
				}
				mHandler.sendMessage(msg);
				
			}
			break;
		case R.id.button_back:
			doBack();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		doBack();
	}
	
	private void doBack(){
		// Back from apply or preview returns to create; only back from create closes the activity.
		if (mCurrentLayout == ViewLayout.CREATE){
			finish();
		}else{
			switchLayout(ViewLayout.CREATE);
		}
	}

	/**
	 * Validates the apply form in index order and fills mApplyViewValues, returning false after
	 * showing the message for the first failing field. Order matters: the telephone (index 1) is
	 * examined before the password (index 2), and an 11-character telephone starting with 1
	 * switches the password rule from lenient to strict.
	 */
	private boolean check(){
		boolean persondPersonalCard = true;
		// Both arrays have length 5, so all fields are copied; org (index 3) is copied but never
		// checked.
		for (int i = 0, len = Math.min(mApplyViews.length, mApplyNeedChecks.length); i < len; i++){
			mApplyViewValues[i] = mApplyViews[i].getText().toString();
			if (mApplyViewValues[i] == null){
				mApplyViewValues[i] = "";
			}
			if (mApplyNeedChecks[i]){
				if (i == INDEX_PASSWORD){
					String password = mApplyViewValues[i];
					// Strict rule: exactly six characters, and 123456 is refused as reserved.
					if (!persondPersonalCard){
						if (TextUtils.isEmpty(password) || password.length() != 6){
							BJfileApp.getInstance().showMessage(getString(mApplyEmptyMsg[i]));
							return false;
						}
						if ("123456".equals(password)){
							BJfileApp.getInstance().showMessage(R.string.msg_card_password_reserved);
							return false;
						}
					}else if(persondPersonalCard){
						// Lenient rule: an empty password becomes 123456, and any other must be
						// six characters, so "12345" fails while "" passes as 123456.
						if (TextUtils.isEmpty(password)){
							// 空密码使用 123456，不是0位就一定需要六位
							mApplyViewValues[i] = "123456";
						}else if (password.length() != 6){
							BJfileApp.getInstance().showMessage(getString(mApplyEmptyMsg[i]));
							return false;
						}
						
						
					}
					
				}else{
					if (!checkField(mApplyViewValues[i])){
						BJfileApp.getInstance().showMessage(mApplyEmptyMsg[i]);
						return false;
					}
					if (i == INDEX_TEL){
						String tel = mApplyViewValues[i];
						if (tel.length() == 0){
							BJfileApp.getInstance().showMessage(getString(mApplyEmptyMsg[i]));
							return false;
						}else if( tel.startsWith("1") && tel.length() == 11){
							persondPersonalCard = false;
						}
						// The stored telephone is the form returned by buildValidPhoneNumber, and
						// that form goes into the request and later into the prefilled bid.
						mApplyViewValues[i] = Contents.MingDang.buildValidPhoneNumber(tel);
					}
				}
			}
			
		}
		return true;
	}
	protected boolean checkField(String text){
		return !TextUtils.isEmpty(text);
	}
	
	
	private void doApplyAsync(){
		// A still-running earlier request is cancelled first, so at most one apply task reports
		// back.
		if (mApplyTask != null && mApplyTask.getStatus() == AsyncTask.Status.RUNNING){
			mApplyTask.cancel(true);
			mApplyTask = null;
		}
		mApplyDailog = ProgressDialog.show(this, getString(R.string.msg_apply_progress_title),
				getString(R.string.msg_apply_progress_msg), false, true, this);
		mApplyTask = new AsyncApplyTask();
		mApplyTask.execute();
	}
	private void doPreviewAsync(String mm){
		if (mVcfDownloadTask != null && mVcfDownloadTask.getStatus() == AsyncTask.Status.RUNNING){
			VcfAsyncDownloadUtils.cancel(mVcfDownloadTask, true);
			mVcfDownloadTask = null;
		}
		
		mVcfDownloadTask = VcfAsyncDownloadUtils.getInstance().executeTask(mm, false, mHandler);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Nulling the dialog field keeps onPostExecute from dismissing it again; a cancelled
		// AsyncTask calls onCancelled instead of onPostExecute, so the user sees the cancel
		// message.
		dialog.dismiss();
		if (dialog == mApplyDailog){
			mApplyDailog = null;
			if (mApplyTask != null && mApplyTask.getStatus() == AsyncTask.Status.RUNNING){
				mApplyTask.cancel(true);
				mApplyTask = null;
			}
		}else if(dialog == mDownloadDialog){
			mDownloadDialog = null;
			VcfAsyncDownloadUtils.cancel(mVcfDownloadTask, true);
		}
		
	}
	
	/**
	 * Sends the apply values on a background thread and returns the digits captured from the
	 * reply, or null; tErrorMsg carries a network error message to onPostExecute.
	 */
	private class AsyncApplyTask extends AsyncTask<Void, Void, String>{

		
		private String tErrorMsg;
		@Override
		protected String doInBackground(Void... params) {
			tErrorMsg = null;
			// State is reset before the request so that a failed retry cannot leave an earlier
			// password in place.
			mApplySuccessfully = false;
			mLoginPassword = null;
			String applyParams = String.format(mApplyFormat, mApplyViewValues[INDEX_NAME], mApplyViewValues[INDEX_ORG], 
					mApplyViewValues[INDEX_TITLE], mApplyViewValues[INDEX_TEL], mApplyViewValues[INDEX_PASSWORD]);
			
			String url;
			InputStream is;
			try {
				url = "http://service.example/ljzc.asmx/quickCreate?para=" + URLEncoder.encode(applyParams);
				is = NetworkUtils.openContectionLocked(url);
				// A null stream is turned into an IOException so it takes the same error path as
				// other network failures.
				if (is == null){
					DebugLogger.logE(TAG, "AsyncApplyTask doInBackground openContectionLocked return null InputStream");
					throw new IOException("AsyncApplyTask doInBackground openContectionLocked return null InputStream");
				}
				byte[] buffer = new byte[4096];
				// Reads until read returns -1 and accumulates every chunk, so replies longer than
				// 4096 bytes are kept whole.
				int pos = is.read(buffer);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while (pos >= 0) {
					baos.write(buffer, 0, pos);
					pos = is.read(buffer);

				}
				String rt = new String(baos.toByteArray(), "UTF-8");
				DebugLogger.logD(TAG, "AsyncApplyTask doInBackground get reply");
				Matcher matcher = mReplyPattern.matcher(rt);
				// Only the first match is used; a reply without one returns null while tErrorMsg
				// stays null.
				if (matcher.find()){
					DebugLogger.logD(TAG, "AsyncApplyTask doInBackground find password");
					return matcher.group(1);
				}else{
					DebugLogger.logD(TAG, "AsyncApplyTask doInBackground can find password from " + rt);
				}
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				tErrorMsg =  e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				tErrorMsg = e.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			BJfileApp.getInstance().showMessage(R.string.msg_cancel_register);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mApplyDailog != null){
				mApplyDailog.dismiss();
				mApplyDailog = null;
			}
			// A network error message takes precedence; otherwise the digits decide between
			// duplicate registration (000000) and success, and a null result shows the no-password
			// message.
			if (tErrorMsg != null){
				BJfileApp.getInstance().showMessage(tErrorMsg);
			}else if (result != null){
				if ("000000".equals(result)){
					BJfileApp.getInstance().showMessage(R.string.msg_duplicated_register);
				}else{
					// switch to normal panel and fill the mm and password!
					mLoginPassword = result;
					mApplySuccessfully = true;
					BJfileApp.getInstance().showMessage(getString(R.string.msg_success_register, result));
					switchLayout(ViewLayout.CREATE);
				}
			}else{
				BJfileApp.getInstance().showMessage(R.string.msg_fail_register_noreturn_password);
			}
		}
		
	}
	
	
	/**
	 * Builds an intent for this activity with the card fields as extras under the keys bid, name,
	 * org, tel and note.
	 */
	public static Intent createIntent(Context context, String bid, String name, String tel, String org, String note){
		Intent intent = new Intent(context, BusinessCardActivity.class);
		intent.putExtra("bid", bid);
		intent.putExtra("name", name);
		intent.putExtra("org", org);
		intent.putExtra("tel", tel);
		intent.putExtra("note", note);
		return intent;
	}

	@Override
	protected boolean checkIntent(Intent intent) {
		return true;
	}
	
}

/*
 * Collects a phone number and password, and offers account creation and password recovery. Login
 * is delegated: the credentials go to UpdateAccountDialogActivity as a result request. Only a
 * RESULT_OK reply with no data opens CardManagerActivity and closes this screen. Password recovery
 * runs AsyncFindPwdTask behind a cancellable ProgressDialog; cancelling the dialog dismisses it
 * and cancels the task, and the task's onPostExecute shows the outcome.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;

public class LoginActivity extends CommonButtonTitleActivity implements DialogInterface.OnCancelListener {
	
	private static final String TAG = "LoginActivity";
	public static final int REQUEST_CODE_LOGIN = 10000;
	private EditText mTel, mPassword;
	private ProgressDialog mLoginDialog, mDownloadCardDialog, mFindPwdDialog;
	protected ContentResolver mContentResolver;
	private AccountInfo mAccountInfo;
	private AsyncFindPwdTask mFindPwdTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		setTitle(R.string.app_card_login);
		initLoginLayout();
		mContentResolver = getContentResolver();
		mContext = this;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initLoginLayout() {
		mTel = (EditText) findViewById(R.id.tel);
		mPassword = (EditText) findViewById(R.id.password);
		findViewById(R.id.button_login).setOnClickListener(this);
		findViewById(R.id.button_find_password).setOnClickListener(this);
		findViewById(R.id.button_qucik_create).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_qucik_create:
			startActivity(NewAccountActivity.createIntent(mContext));
			break;
		case R.id.button_login: {
			String tel = mTel.getText().toString().trim();
			String pwd = mPassword.getText().toString().trim();
			if (TextUtils.isEmpty(tel)) {
				BJfileApp.getInstance().showMessage(getString(R.string.loginin_tel_hint));
				return;
			}
			if (TextUtils.isEmpty(pwd)) {
				BJfileApp.getInstance().showMessage(getString(R.string.msg_loginin_password_empty));
				return;
			}
			// Unlike the call in CardManagerActivity, which passes the stored account md, the
			// third argument here is null.
			startActivityForResult(UpdateAccountDialogActivity.createIntent(mContext, tel, pwd, null), REQUEST_CODE_LOGIN);
		}
			break;
		case R.id.button_find_password: {
			String tel = mTel.getText().toString().trim();
			if (TextUtils.isEmpty(tel)) {
				BJfileApp.getInstance().showMessage(getString(R.string.loginin_tel_hint));
				return;
			}
			doFindPwdAsync();
			break;
		}
		case R.id.button_back:
			onBackPressed();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reply carrying data, a cancelled result or any other request code leaves the user on
		// this screen.
		if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK && data == null) {
			startActivity(CardManagerActivity.createIntent(mContext));
			finish();
		}
	}
	
	private void doFindPwdAsync() {
		// A still-running recovery task is cancelled before a new one starts, so only the newest
		// task can show a message, because cancelled tasks skip onPostExecute.
		if (mFindPwdTask != null && mFindPwdTask.getStatus() == AsyncTask.Status.RUNNING) {
			mFindPwdTask.cancel(true);
			mFindPwdTask = null;
		}
		mFindPwdDialog = new ProgressDialog(this);
		mFindPwdDialog.setMessage(getString(R.string.msg_find_password_request));
		// Being cancelable lets back dismiss the dialog, which reaches onCancel and stops the
		// task.
		mFindPwdDialog.setCancelable(true);
		mFindPwdDialog.setOnCancelListener(this);
		mFindPwdDialog.show();
		mFindPwdTask = new AsyncFindPwdTask();
		mFindPwdTask.execute();
	}
	
	/**
	 * 首先dismiss Progress框，再停止后台异步任务
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		
		// Only the recovery dialog is matched; cancelling any other dialog just dismisses it.
		if (dialog == mFindPwdDialog) {
			mFindPwdDialog = null;
			if (mFindPwdTask != null && mFindPwdTask.getStatus() == AsyncTask.Status.RUNNING) {
				mFindPwdTask.cancel(true);
				mFindPwdTask = null;
			}
		}
		
	}
	
	@Override
	protected boolean checkIntent(Intent intent) {
		return true;
	}
	
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		return intent;
	}
	
	private class AsyncFindPwdTask extends AsyncTask<Void, Void, String> {
		private String tErrorMsg;
		
		@Override
		protected String doInBackground(Void... params) {
			tErrorMsg = null;
			// The phone number is read from the field again here, not taken from when the button
			// was pressed.
			String tel = mTel.getText().toString().trim();
			// ClientProtocolException extends IOException, so its handler comes first and shows
			// the exception's own message instead of the generic network error.
			try {
				InputStream input = NetworkUtils.openContectionLocked(Contents.MingDang.buildFindPassword(tel));
				// A null stream is turned into an IOException so it gets the same network-error
				// message as a failed connection.
				if (input == null) {
					DebugLogger.logE(TAG, "AsyncLoginTask doInBackground openContectionLocked return null InputStream");
					throw new IOException("AsyncLoginTask doInBackground openContectionLocked return null InputStream");
				} else {
					String returnResponse = NetworkUtils.getContentFromInput(input);
					// Only a response exactly equal to this literal counts as success; any other
					// body, including an empty one, sets the generic failure message.
					if ("seceessful".equals(returnResponse)) {
						DebugLogger.logE(TAG, "FindPwdOp seceessfully");
						return returnResponse;
					} else {
						tErrorMsg = getString(R.string.msg_find_password_request_failed);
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
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mFindPwdDialog != null) {
				mFindPwdDialog.dismiss();
				mFindPwdDialog = null;
			}
			// An error message takes priority, and with neither an error nor a result nothing is
			// shown. Example: a connection failure sets tErrorMsg to the network-error string and
			// returns null, so only that message appears.
			if (tErrorMsg != null) {
				BJfileApp.getInstance().showMessage(tErrorMsg);
			} else if (result != null) {
				BJfileApp.getInstance().showMessage(getString(R.string.msg_find_password));
			}
		}
	}
	
}

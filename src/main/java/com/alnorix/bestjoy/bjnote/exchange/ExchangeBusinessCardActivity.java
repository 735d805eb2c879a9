/*
 * Shows a preview of one contact's card and lets the user either start a new card-exchange topic
 * or join an existing one with a password. Both actions first require a trimmed password of at
 * least 3 characters and a phone value exactly 11 characters long. Create hands off to another
 * screen. Join runs a background request whose reply is parsed for a topic id, then opens that
 * topic or shows a matching message. The progress dialog and the current join task are shared
 * fields, and cancelling the dialog cancels the task.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

/**
 * 这个是创建交换以还是加入已经存储的
 */
public class ExchangeBusinessCardActivity extends CommonButtonTitleActivity{
	private final static String TAG = "ExchangeBusinessCardActivity";
	/**
	 * Fully qualified class name, passed to setMm as this screen's identifier.
	 */
	private final static String TOKEN = ExchangeBusinessCardActivity.class.getName();
	private Button mCreateBtn;
	private Button mJoinBtn;
	private EditText mPassword;
	private Context mContext;
	private MMContentLayout mMMContetLayout;
	private String mMMStr, mNameStr, mTelStr,mOrgStr,mNoteStr;
	private ProgressDialog mJoinDialog;
	private JoinAsyncTask mJoinAsyncTask;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_bc_activity);
		if (!isFinishing()) {
			mContext = this;
			mMMContetLayout	= MMContentLayout.findMMContetLayout(this);
			initView();
			setTitle(R.string.module_label_exchange);
		}
	}
	
	@Override
	protected boolean checkIntent(Intent intent) {
		if (intent != null) {
			mMMStr = intent.getStringExtra("bid");
			mNameStr = intent.getStringExtra("name");
			mTelStr = intent.getStringExtra("tel");
			mOrgStr = intent.getStringExtra("org");
			mNoteStr = intent.getStringExtra("note");
			if (TextUtils.isEmpty(mMMStr)) {
				DebugLogger.logE(TAG, "no finded mm");
				return false;
			}
			return true;
		}
		return false;
		
	}

	private void initView() {
		// The base class's refresh button is reused as the history button; its clicks reach the
		// button_refresh case in onClick.
		mRefreshBtn.setText(R.string.button_view_exchange_bc_history);
		mRefreshBtn.setVisibility(View.VISIBLE);
		mBackBtn = (Button) findViewById(R.id.button_back);
		mCreateBtn = (Button) findViewById(R.id.button_create);
		mJoinBtn = (Button) findViewById(R.id.button_join);
		mCreateBtn.setOnClickListener(this);
		mJoinBtn.setOnClickListener(this);
		mPassword = (EditText) findViewById(R.id.exchange_bc_password);
		
		mMMContetLayout.populateView(mNameStr, mTelStr,
				mOrgStr, mNoteStr);
		mMMContetLayout.setMm(TOKEN, mMMStr, null);
		mMMContetLayout.loadMmPreviewForPmd(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// null when onCreate stopped early on a finishing screen
		if (mMMContetLayout != null) {
			mMMContetLayout.release();
		}
	}
	
	/**
	 * The extra keys must match those read in checkIntent.
	 */
	public static Intent createIntent(Context context, String bid, String name,String tel,String org,String note) {
		Intent intent = new Intent(context, ExchangeBusinessCardActivity.class);
		intent.putExtra("bid", bid);
		intent.putExtra("name", name);
		intent.putExtra("org", org);
		intent.putExtra("tel", tel);
		intent.putExtra("note", note);
		return intent;
	}
	
	@Override
	public void onClick(View v) {
		// The password is read on every click, including history and back, even though only create
		// and join use it.
		String pwd = mPassword.getText().toString().trim();
		switch (v.getId()) {
		case R.id.button_refresh:
			startActivity(ExchangeBusinessCardTopicActivity.createIntent(this, mMMStr));
			break;
		case R.id.button_back:
			finish();
			break;
		case R.id.button_create:
			// 				创建话题
			if (TextUtils.isEmpty(pwd) || pwd.length() < 3) {
				BJfileApp.getInstance().showMessage(R.string.msg_exchange_bc_password);
			}else {
				// This counts characters only, so "+8613800000000" (14 characters) is rejected,
				// and so is a null phone.
				if (mTelStr == null || mTelStr.length() != 11) {
					BJfileApp.getInstance().showMessage(R.string.msg_exchange_bc_invalid_tel);
				}else {
					Intent intent = ExchangeBusinessCardCreateActivity.createIntent(this, mMMStr, mTelStr, pwd);
					// The password is also added under the "password" key on top of whatever
					// createIntent puts in the intent.
					intent.putExtra("password", pwd);
					startActivity(intent);
				}
			}
			break;
			
		case R.id.button_join:
			//不创建话题,加入话题
			if (TextUtils.isEmpty(pwd) || pwd.length() < 3) {
				BJfileApp.getInstance().showMessage(R.string.msg_exchange_bc_password);
			}else {
				if (mTelStr == null || mTelStr.length() != 11) {
					BJfileApp.getInstance().showMessage(R.string.msg_exchange_bc_invalid_tel);
				}else {
					doJoinEchangeAsync(mMMStr, pwd, mTelStr);
				}
			}
			break;
		}
	}
	/**
	 * 取消加入交换名片话题的任务
	 */
	private void cancelJoinExchangeTask() {
		// When the task is cancelled before it finishes, onCancelled runs instead of
		// onPostExecute, and true allows the worker thread to be interrupted.
		if (mJoinAsyncTask != null && mJoinAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			mJoinAsyncTask.cancel(true);
		}
	}
	/**
	 * 执行加入交换名片话题操作
	 * @param params mmid, pwd, tel
	 */
	private void doJoinEchangeAsync(String...params) {
		// The dialog is built once and reused for later joins, so its cancel listener always
		// cancels whichever task is current.
		if (mJoinDialog == null) {
			mJoinDialog = new ProgressDialog(this);
			mJoinDialog.setIndeterminate(true);
			mJoinDialog.setMessage(getString(R.string.msg_join_exchange_topic));
			mJoinDialog.setCancelable(true);
			mJoinDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelJoinExchangeTask();
				}
			});
			

		}
		mJoinDialog.show();
		// A new task is created each time because an AsyncTask instance can be executed only once.
		mJoinAsyncTask = new JoinAsyncTask();
		mJoinAsyncTask.execute(params);
	}
	/**
	 * 加入交换名片话题的异步
	 *
	 */
	class JoinAsyncTask extends AsyncTask<String, Void, Integer> {
		
		/**
		 * For example, "<vcf><id>42</id></vcf>" yields group "42", and "<id>-1</id>" yields "-1".
		 */
		private Pattern jTopicPattern = Pattern.compile("<vcf><id>(-?\\d+)</id></vcf>");

		@Override
		protected Integer doInBackground(String... params) {
			// Parameters arrive in the order mmid, password, tel, as passed from onClick.
			String url = Contents.MingDang.buildJoinExchangeBC(params[0], params[1], params[2]);
			InputStream is;
			try {
				is = NetworkUtils.openContectionLocked(url);
				String content = NetworkUtils.getContentFromInput(is);
				//到达这里说明返回了话题id或者参数无效
				Matcher matcher = jTopicPattern.matcher(content);
				// find() matches anywhere in the reply, so text around the vcf element is ignored.
				if (matcher.find()) {
					String topicId = matcher.group(1).trim();
					if ("-1".equals(topicId)) {
						//参数无效,带什么口令加入呀
						return -1;
					}else if ("-2".equals(topicId)) {
						//话题已经过期
						return -2;
					}
					// Other ids pass through unchanged. An id of 0 or -5, for example, is neither
					// positive nor -1/-2, so onPostExecute shows the general failure message.
					return Integer.parseInt(topicId);
				}
				//没有匹配到话题id
				return -2;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// After a network exception the result is -2, so the user sees the same "out of date"
			// message as for an expired topic.
			return -2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mJoinDialog.dismiss();
			DebugLogger.logContactAsyncDownload(TAG, "joinTopic return topicId "+result);
			// Result mapping: -1 means a bad password, a positive value is a topic id to open, -2
			// means expired or no match, and any other value is a general failure.
			if (result == -1) {
				BJfileApp.getInstance().showShortMessage(R.string.msg_join_exchange_failed_invalidpwd);
			}else if (result > 0) {
				startActivity(ExchangeBusinessCardTopicElementsActivity.createIntent(mContext, String.valueOf(result)));
			}else if (result == -2) {
				//话题已经过期
				BJfileApp.getInstance().showShortMessage(R.string.msg_join_exchange_failed_outofdate);
			}else {
				BJfileApp.getInstance().showShortMessage(R.string.msg_join_exchange_general_failed);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The dialog is dismissed here as well, because onPostExecute does not run after a
			// cancel.
			mJoinDialog.dismiss();
			BJfileApp.getInstance().showShortMessage(R.string.msg_cancel_for_receive);
		}
		
	}
}

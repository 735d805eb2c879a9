/*
 * Shows one exchanged card from the extras set by createIntent. checkIntent accepts the launch
 * only if "bid" passes isMingDangNo. onCreate fills MMContentLayout with the name, phone,
 * organisation and note, then hands it the bid, the token and a download handler, and asks it to
 * load the preview. The "show_download" flag decides two things: whether the back button becomes a
 * save button wired to saveToContact, and whether the handler shows update messages. onDestroy
 * releases the layout.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadUtils;

public class ExchangeBusinessCardViewActivity extends CommonButtonTitleActivity{

	private static final String TAG = "ExchangeBusinessCardViewActivity";
	
	private String mTelStr;
	private String mNameStr;
	private String mNoteStr;
	private String mOrgStr;
	private String mMMStr;
	private boolean mShowSaveBtn = true;
	
	private MMContentLayout mMMContetLayout;
	private VcfAsyncDownloadUtils.VcfAsyncDownloadHandler mHandler;
	private static final String TOKEN = ExchangeBusinessCardViewActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}
		Intent intent = getIntent();
		DebugLogger.logD(TAG, "onCreate() find mm from intent " + mMMStr);
		setContentView(R.layout.exchange_card_view_activity);
		mMMContetLayout = MMContentLayout.findMMContetLayout(this);
		setTitle(R.string.app_card_preview);
		
		mShowSaveBtn = intent.getBooleanExtra("show_download", true);
		
		// With saving on, the refresh indicator starts hidden and the back button is relabelled
		// Save; otherwise the button is hidden, so onClick is never reached from it.
		if (mShowSaveBtn) {
			mRefreshing.setVisibility(View.INVISIBLE);
			mBackBtn.setText(R.string.button_save);
		} else {
			mBackBtn.setVisibility(View.INVISIBLE);
		}
		
		// Shows the refresh indicator while a download runs; messages appear only when saving is
		// on, and onDownloadFinished returns true whatever the result.
		mHandler = new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler() {
			@Override
			public void onDownloadStart() {
				showRefreshing(true);
				if (mShowSaveBtn) {
					notifyMessage(R.string.msg_update_card);
				}
			}

			@Override
			public boolean onDownloadFinished(AddressBookParsedResult result, String outMsg) {
				showRefreshing(false);
				if (result != null) {
					if (mShowSaveBtn) {
						this.notifyMessage(R.string.msg_update_card_success);
					}
				} else {
					if (mShowSaveBtn) {
						this.notifyMessage(R.string.msg_update_card_failed);
					}
				}
				return true;
			}
		};
		
		mNameStr = intent.getStringExtra("name");
		mTelStr = intent.getStringExtra("tel");
		mOrgStr = intent.getStringExtra("org");
		mNoteStr = intent.getStringExtra("note");
		mMMContetLayout.populateView(mNameStr, mTelStr, mOrgStr, mNoteStr);
		mMMContetLayout.setMm(TOKEN, mMMStr, mHandler);
		mMMContetLayout.loadMmPreviewForPmd(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// null when onCreate stopped early on a finishing screen
		if (mMMContetLayout != null) {
			// Releases what the layout holds for this screen, under the token passed to setMm.
			mMMContetLayout.release();
		}
	}

	@Override
	protected boolean checkIntent(Intent intent) {
		if (intent != null) {
			mMMStr = intent.getStringExtra("bid");
			// Rejects the launch, logging an error, when the bid is missing or fails isMingDangNo.
			if (!Contents.MingDang.isMingDangNo(mMMStr)) {
				DebugLogger.logE(TAG, "onCreate() no find mm from intent");
			} else {
				return true;
			}
		}
		return false;
	}
	
	private void showRefreshing(boolean show) {
		// Hiding uses GONE, while onCreate starts the indicator as INVISIBLE.
		mRefreshing.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// On this screen the back button acts as Save, since onCreate relabels it.
		case R.id.button_back:
			mMMContetLayout.saveToContact();
			break;
		}
	}
	
	/**
	 * Keys must match those read in onCreate and checkIntent; showSaveBtn becomes the
	 * "show_download" flag.
	 */
	public static Intent createIntent(Context context, String bid, String name, String tel, String org, String note, boolean showSaveBtn) {
		Intent intent = new Intent(context, ExchangeBusinessCardViewActivity.class);
		intent.putExtra("bid", bid);
		intent.putExtra("name", name);
		intent.putExtra("org", org);
		intent.putExtra("tel", tel);
		intent.putExtra("note", note);
		intent.putExtra("show_download", showSaveBtn);
		return intent;
	}
}

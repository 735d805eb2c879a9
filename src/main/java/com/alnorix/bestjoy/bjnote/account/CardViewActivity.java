/*
 * Shows one card: its identifier text, a preview loaded through MMContentLayout, and a QR code
 * generated in the background. checkIntent supplies every field onCreate reads and rejects intents
 * without non-empty bid and md extras. onCreate then wires the layout and starts QRGenerater,
 * whose callback posts the bitmap to the ImageView through mHandler. onDestroy releases the
 * layout.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.exchange.MMContentLayout;
import com.alnorix.bestjoy.bjnote.utils.QRGenerater;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadUtils;

public class CardViewActivity extends CommonButtonTitleActivity implements QRGenerater.QRGeneratorFinishListener {
	
	private static final String TAG = "MycardMainActivity";
	private static final String TOKEN = CardViewActivity.class.getName();
	private static final int MSG_UPDATE_QRIMAGE = 10000;
	private String mMm, mName, mTel, mOrg, mTitle, mPMD, mCloudUrl;
	private TextView mBidTextView;
	
	private ImageView mQrImageView;
	private MMContentLayout mMMContentLayout;
	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup stops here when the activity is already finishing, leaving mMMContentLayout null.
		if (isFinishing()) {
			return;
		}

		mHandler = new Handler();
		setContentView(R.layout.mycard_main_activity);
		setTitle(R.string.module_label_mycard);
		mMMContentLayout = MMContentLayout.findMMContetLayout(this);
		mQrImageView = (ImageView)findViewById(R.id.qrimage);
		mBidTextView = (TextView) findViewById(R.id.bc_mm);
		mBidTextView.setText(mMm);
		mMMContentLayout.setMm(TOKEN, mMm, new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler() {

			@Override
			public void onDownloadStart() {
				
			}

			@Override
			public boolean onDownloadFinished(AddressBookParsedResult result,
					String errorMessage) {
				return true;
			}
			
		});
		mMMContentLayout.loadMmPreviewForPmd(mPMD);
		
		//生成二维码
		String format = QRGenerater.getContentFormat(2);
		// The placeholders of content format 2 are filled in the order name, tel, org, title,
		// cloud URL; an extra missing from the intent is formatted as the text "null".
		QRGenerater qrgenerator = new QRGenerater(String.format(format, mName, mTel, mOrg, mTitle, mCloudUrl));
		qrgenerator.setQRGeneratorFinishListener(this);
		qrgenerator.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// null when onCreate returned early
		if (mMMContentLayout != null) {
			mMMContentLayout.release();
		}
	}

	@Override
	protected boolean checkIntent(Intent intent) {
		mMm = intent.getStringExtra("bid");
		if (TextUtils.isEmpty(mMm)){
			return false;
		}
		
		mTel = intent.getStringExtra("tel");
		mOrg = intent.getStringExtra("org");
		mTitle = intent.getStringExtra("title");
		mName = intent.getStringExtra("name");
		mPMD = intent.getStringExtra("md");
		// The bid and md extras are required; tel, org, title and name may be absent and stay
		// null.
		if (TextUtils.isEmpty(mPMD)) {
			return false;
		}
		// The cloud URL is derived from bid alone and ends up encoded in the QR code.
		mCloudUrl = Contents.MingDang.buildDirectCloudUri(mMm);
		return true;
	}

	/**
	 * Parameter order differs from the extras: pmd is stored under "md" and bid under "bid", the
	 * keys checkIntent reads back.
	 */
	public static Intent createIntent(Context context, String pmd, String name, String bid, String tel, String org, String title) {
		Intent i = new Intent(context, CardViewActivity.class);
		i.putExtra("name", name);
		i.putExtra("bid", bid);
		i.putExtra("tel", tel);
		i.putExtra("md", pmd);
		i.putExtra("title", title);
		i.putExtra("org", org);
		return i;
	}
	
	@Override
	public void onQRGeneratorFinish(final Bitmap bitmap) {
		if (isFinishing()) {
			DebugLogger.logD(TAG, "onQRGeneratorFinish Activity.isFinishing(), so we just return");
			return;
		}
		if (bitmap != null) {
			// Posting runs setImageBitmap on the thread that created mHandler in onCreate, the UI
			// thread, whichever thread the generator calls back on; a null bitmap leaves the image
			// unchanged.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mQrImageView.setImageBitmap(bitmap);
				}
			});
		}
	}
}

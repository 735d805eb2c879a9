/*
 * Shows one card identified by zht id, bid and tel taken from the intent. It loads front and back
 * background images keyed by the zht id. It also downloads a contact record for mMm into a zxing
 * AddressBookParsedResult, fills the name, title and org views, and generates a QR image on a
 * separate thread for both faces. Photo completion arrives through NotifyRegistrant at
 * mPhotoHandler, which sets the downloaded flags. Tapping the front switches orientation only once
 * both the front image and the record are ready; tapping the back always switches.
 */
package com.alnorix.bestjoy.bjnote.passbook.zht;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerService;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.bjnote.utils.BitmapUtils;
import com.alnorix.bestjoy.bjnote.utils.NotifyRegistrant;
import com.alnorix.bestjoy.bjnote.utils.QRGenerater;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadTask;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadUtils;

public class ZhtCardViewActivity extends Activity implements QRGenerater.QRGeneratorFinishListener, View.OnClickListener{

    private static final String TAG = "ZhtCardViewActivity";
	/**
	 * Set only when the record download finishes with a non-null result; it gates clicks on the
	 * front view.
	 */
	private boolean mIsMmDownload = false;
	private VcfAsyncDownloadUtils.VcfAsyncDownloadHandler mMmHandler;
	private ImageView mAvator, mFrontBg;
	private TextView mNameView, mOrgView, mMmView, mTitleView;
	private Handler mPhotoHandler;
	private ImageView mFrontQrImageView, mBehindQrImageView;
	private Bitmap mQrBitmap;
	private String mMm;
	private VcfAsyncDownloadTask mVcfDownloadTask;
	private View mFrontView, mBehindView;
	private ImageView mBehindBg;
	/**
	 * Both image flags are set by mPhotoHandler when matching photo notifications arrive.
	 */
	private boolean mIsBehindImageDownloaded;
	private boolean mIsFrontImageDownloaded;
	private String mZhtId;
	private String mTel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent is checked before any layout is set, so an incomplete intent finishes without
		// building the views.
		if (!checkIntent(getIntent())) {
			finish();
			return;
		}
		setContentView(R.layout.zht_card_view_activity);
		initLayout();
		// Only notifications whose "photoid" equals mZhtId count. Type ZHT marks the front image
		// and ZHTTHUMBNAIL marks the back image, matching the two loads in downloadZhtAsync.
		mPhotoHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// photo load finished notification
				case NotifyRegistrant.EVENT_NOTIFY:
					String photoId = ((Bundle)msg.obj).getString("photoid");
					String type = ((Bundle)msg.obj).getString("type");
					DebugLogger.logD(TAG, "photo has download [photoId is " + photoId + " type is " + type + "]");
					if (!TextUtils.isEmpty(photoId)) {
						if (photoId.equals(mZhtId)) {
							if (PhotoManagerUtils.TaskType.ZHT.toString().equals(type)) {
								mIsFrontImageDownloaded = true;
							} else if (PhotoManagerUtils.TaskType.ZHTTHUMBNAIL.toString().equals(type)) {
								mIsBehindImageDownloaded = true;
							}
						}
					}
					break;
				default:
					break;
				}
			}
		};
		// Registered here and unregistered in onDestroy, so notifications stop reaching the
		// handler after destroy.
		NotifyRegistrant.getInstance().register(mPhotoHandler);
		mMmHandler = new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler() {
			
			@Override
			public void onDownloadStart() {
				
			}
			
			@Override
			public boolean onDownloadFinished(AddressBookParsedResult addressBookParsedResult,
					String outMsg) {
				// A null result leaves the views and mIsMmDownload unchanged; true is returned
				// either way.
				if (addressBookParsedResult != null) {
					mIsMmDownload = true;
					String name = addressBookParsedResult.getFirstName();
					// Empty fields are hidden with INVISIBLE, which keeps their layout space. They
					// are also set to "" so String.format below does not write the word null into
					// the QR text.
					if (TextUtils.isEmpty(name)) {
						mNameView.setVisibility(View.INVISIBLE);
						name = "";
					} else {
						mNameView.setVisibility(View.VISIBLE);
						mNameView.setText(name);
					}
					
					
					String title = addressBookParsedResult.getTitle();
					if (TextUtils.isEmpty(title)) {
						mTitleView.setVisibility(View.INVISIBLE);
						title = "";
					} else {
						mTitleView.setVisibility(View.VISIBLE);
						mTitleView.setText(title);
					}
					
					
					String org = addressBookParsedResult.getOrg();
					if (TextUtils.isEmpty(org)) {
						mOrgView.setVisibility(View.INVISIBLE);
						org = "";
					} else {
						mOrgView.setVisibility(View.VISIBLE);
						mOrgView.setText(org);
					}
					
					mMmView.setText(mMm);
		    		// The avatar is keyed by mMm and uses the photo carried in the downloaded
		    		// record.
		    		PhotoManagerService.getInstance().loadPhotoAsync(TAG, mAvator,
		    				mMm, addressBookParsedResult.getPhoto(), PhotoManagerUtils.TaskType.MYPREVIEW);
		    						    		
		    		// The arguments go in the order name, tel, org, title, cloud URL, which must
		    		// match the placeholders of format 2.
		    		String format = QRGenerater.getContentFormat(2);
		    		QRGenerater qrThread = new QRGenerater(
		    				String.format(format, 
		    						name,
		    						mTel,
		    						org,
		    						title,
		    						addressBookParsedResult.getCloudUrl()));
		    		qrThread.setQRGeneratorFinishListener(ZhtCardViewActivity.this);
		    		int barcodeSize = (int) getResources().getDimension(R.dimen.zht_barcode_image_view_size);
		    		// The QR image is generated at a fixed 400 by 400 pixels.
		    		qrThread.setDimens(400, 400);
		    		// Runs generation on its own thread; the result comes back through
		    		// onQRGeneratorFinish.
		    		qrThread.start();
		    	}
				return true;
			}
		};
		// mMmHandler must already exist here, because downloadMmFileAsync passes it to the task.
		downloadMmFileAsync();
		downloadZhtAsync();
	}
	
	private void downloadMmFileAsync() {
		mVcfDownloadTask = VcfAsyncDownloadUtils.getInstance().executeTask(mMm, false, mMmHandler, PhotoManagerUtils.TaskType.MYPREVIEW);
	}
	
	private void downloadZhtAsync() {
		// The token is requested before both loads that use the same TAG, and released in
		// onDestroy.
		PhotoManagerService.getInstance().requestToken(TAG);
		PhotoManagerService.getInstance().loadPhotoAsync(TAG, mFrontBg,
				mZhtId, null, PhotoManagerUtils.TaskType.ZHT);
		PhotoManagerService.getInstance().loadPhotoAsync(TAG, mBehindBg,
				mZhtId, null, PhotoManagerUtils.TaskType.ZHTTHUMBNAIL);
	}
	
	private void initLayout() {
		mNameView = (TextView)findViewById(R.id.name);
		mTitleView = (TextView)findViewById(R.id.title);
		mOrgView = (TextView)findViewById(R.id.org);
		mFrontQrImageView = (ImageView)findViewById(R.id.qrfront);
		mFrontView = findViewById(R.id.front);
		mFrontView.setOnClickListener(this);
		mFrontBg = (ImageView)findViewById(R.id.bg);
		mAvator = (ImageView)findViewById(R.id.avator);
		mBehindQrImageView = (ImageView)findViewById(R.id.qrbehind);
		mBehindBg = (ImageView)findViewById(R.id.behindbg);
		mBehindView = findViewById(R.id.behind);
		mBehindView.setOnClickListener(this);
		mMmView = (TextView)findViewById(R.id.mm);
	}
	
	/**
	 * Toggles only between exact PORTRAIT and LANDSCAPE. Any other requested orientation leaves
	 * everything unchanged. Landscape shows the front view and portrait shows the back view.
	 */
	private void changeOrientation() {
		int orient = this.getRequestedOrientation();
		if (orient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mBehindView.setVisibility(View.GONE);
			mFrontView.setVisibility(View.VISIBLE);
		} else if (orient == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mBehindView.setVisibility(View.VISIBLE);
			mFrontView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onQRGeneratorFinish(final Bitmap bitmap) {
		// A result that arrives while the activity is finishing is dropped, so its views are not
		// touched.
		if (isFinishing()) {
			DebugLogger.logD(TAG, "onQRGeneratorFinish Activity.isFinishing(), so we just return");
			return;
		}
		if (bitmap != null) {
			mQrBitmap = BitmapUtils.createRoundBitmap(bitmap, 30);
			mPhotoHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
		    		mFrontQrImageView.setImageBitmap(mQrBitmap);
		    		mBehindQrImageView.setImageBitmap(mQrBitmap);
		    	}
			});   
            
        }
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		PhotoManagerService.getInstance().releaseToken(TAG);
		NotifyRegistrant.getInstance().unRegister(mPhotoHandler);
	}
	
	private boolean checkIntent(Intent intent) {
		// All three extras must be non-empty; the zht id is read from the "_id" key.
		mZhtId = intent.getStringExtra("_id");
		mMm = intent.getStringExtra("bid");
		mTel = intent.getStringExtra("tel");
		if (TextUtils.isEmpty(mZhtId) || TextUtils.isEmpty(mMm) || TextUtils.isEmpty(mTel)) {
			DebugLogger.logD(TAG, "checkIntent() failed, check zhtid and mm");
			return false;
		}
		return true;
	}
	
	/**
	 * The extra keys here must match those read by checkIntent.
	 */
	public static Intent createIntent(Context context, String zhtId, String mm, String tel) {
		Intent intent = new Intent(context, ZhtCardViewActivity.class);
		intent.putExtra("_id", zhtId);
		intent.putExtra("bid", mm);
		intent.putExtra("tel", tel);
		return intent;
	}
	
	/**
	 * Uses the account's default phone number as tel.
	 */
	public static Intent createIntent(Context context, String zhtId, String mm) {
		return createIntent(context, zhtId, mm, BjnoteAccountsManager.getInstance().getDefaultPhoneNumber());	
	}

	@Override
	public void onClick(View v) {
		// A front click before both the front image and the record are ready only shows a wait
		// message. A back click always switches, and clicks on other views are ignored.
		if (v.getId() == R.id.front) {
			if (!mIsFrontImageDownloaded || !mIsMmDownload) {
				DebugLogger.logD(TAG, "ignore click event on FrontView due to mIsFrontImageDownloaded is " + mIsFrontImageDownloaded
						+ " mIsMmDownload " + mIsMmDownload);
				BJfileApp.getInstance().showShortMessage(R.string.msg_zht_card_download_wait);
				return;
			}
		} else if (v.getId() == R.id.behind){
			
		} else {
			return;
		}
		changeOrientation();
	}
}

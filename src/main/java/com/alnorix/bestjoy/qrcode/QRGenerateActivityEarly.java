/*
 * Earlier single-purpose form that builds a QR code from a bid, a name and a phone number and
 * saves it as an image. Pressing generate starts the QRGenerater thread directly from onClick,
 * with a cancelable progress dialog whose cancel sets the thread's flag. The thread fills
 * R.string.mm_card with the three values, paints the shared bitmap field and posts a UI refresh of
 * the preview and save button. Saving writes the bitmap under the configured directory, named
 * after the name field.
 */
package com.alnorix.bestjoy.qrcode;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class QRGenerateActivityEarly extends Activity implements View.OnClickListener{

	private static final int BLACK = 0xFF000000;   
	private static final int WHITE = 0xFFFFFFFF; 
	private static final String TAG = "QRGenerateActivity";
	private EditText mBid, mName, mTel;
	private Button generateBtn, saveBtn;
	private Bitmap bitmap;
	private ImageView qrImage;
	private BitMatrix byteMatrix;
	private Dialog generateDialog;
	private Activity activity;
	private QRGenerater qrGenerater;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {	
	    super.onCreate(savedInstanceState);	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.new_qr_generate_activity);
	    activity = this;
	    setupView();

      }

	private void setupView() {
		

		generateBtn = (Button)findViewById(R.id.bid_generate);
	    generateBtn.setOnClickListener(this);
	    saveBtn = (Button)findViewById(R.id.bid_save);
	    saveBtn.setOnClickListener(this);
		
		mBid = (EditText)findViewById(R.id.bid_bid);
		mName = (EditText)findViewById(R.id.bid_name);
		mTel = (EditText)findViewById(R.id.bid_tel);
		qrImage = (ImageView)findViewById(R.id.bid_image);
		
	}
	
	protected void onResume() {
        super.onResume();
        checkSaveEnable();		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bid_generate:
			if (checkInput()) {
				qrGenerater = new QRGenerater();
				// While generateDialog is set, a new thread object is created but never started,
				// so only one generation runs at a time.
				if (generateDialog == null) {
					generateDialog = ProgressDialog.show(this, getString(R.string.qrcode_generating_title),
					getString(R.string.qrcode_generating), true, true, qrGenerater);
					qrGenerater.start();
				}
				
			}
			break;
			
		case R.id.bid_save:
			File qrcodeDir = new File(getString(R.string.config_qrcode_dir));
			File sdcardDir = new File("/sdcard");
			// The existence of /sdcard is used to decide whether storage is present.
			if (!sdcardDir.exists()) {
				showMessage(R.string.sdcard_not_mounted, Toast.LENGTH_LONG);
				return;
			}
			if (!qrcodeDir.exists()) {
				qrcodeDir.mkdirs();
			}		
			// Named after the untrimmed name field, so two saves with the same name write to the
			// same file.
			File file = new File(qrcodeDir, mName.getText().toString() + ".jpg");
			try {
				FileOutputStream buf = new FileOutputStream(file);
				boolean isCreated =  bitmap.compress(Contents.BITMAP_FORMAT, 100, buf);
				if (isCreated) 
					showMessage(R.string.qrcode_save_ok, Toast.LENGTH_LONG);
				else
					showMessage(R.string.qrcode_save_failed, Toast.LENGTH_LONG);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}	
			break;
		}
	}

	/**
	 * A null bitmap only disables saving; the last image stays in the preview.
	 */
	private void checkSaveEnable() {
		if (bitmap !=null) {
			qrImage.setImageBitmap(bitmap);
			saveBtn.setEnabled(true);
		} else
			saveBtn.setEnabled(false);		
	}
	
	private boolean checkInput() {
		// The fields are not trimmed, so whitespace-only input passes.
		return !TextUtils.isEmpty(mBid.getText().toString())
			&& !TextUtils.isEmpty(mTel.getText().toString())
			&& !TextUtils.isEmpty(mName.getText().toString());
	}

	class QRGenerater extends Thread implements DialogInterface.OnCancelListener{

		private class CanceledException extends Exception {
			
		}
		
		private boolean isCancel = false;
		
		public QRGenerater() {}
		
		public void setCancelStatus(boolean isCancel) {
			this.isCancel = isCancel;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			isCancel = true;		
			// Clearing the reference lets the next generate press show a new dialog and start a
			// new thread.
			generateDialog = null;
		}
		
		public void run() {
			String content = getString(R.string.mm_card);
			// The pattern is filled with name, tel and bid in that order, and line breaks become
			// CRLF.
			String contentFinal = String.format(content,
					mName.getText().toString(), mTel.getText().toString(), mBid.getText().toString()).replace("\n", "\r\n");

			QRCodeWriter qrCodeWriter = new QRCodeWriter();
			try {
				// No character set hint is given, so the writer's default encoding applies.
				byteMatrix = qrCodeWriter.encode(contentFinal, BarcodeFormat.QR_CODE, 300, 300);
				int width = byteMatrix.getWidth();
				int height = byteMatrix.getHeight();
				int[] pixels = new int[width * height];
				
				//绘制图像
				for (int y = 0; y < height; y++) {
					int offset = y * width;
					for (int x = 0; x < width; x++) {
						if (isCancel) {
							throw new CanceledException();
						}
						pixels[offset + x] = byteMatrix.get(x, y) ? BLACK : WHITE;
					}
				}
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				
			} catch (WriterException e) {
				e.printStackTrace();
			} catch (CanceledException e) {
				e.printStackTrace();
				bitmap = null;
				// On cancel only the save button is refreshed, since checkSaveEnable leaves the
				// preview alone when bitmap is null.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkSaveEnable();
					}
				});
			}
			
			// Also reached after a WriterException; the dialog is dismissed and its reference
			// cleared only when the run was not cancelled.
			if (!isCancel) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						checkSaveEnable();
						showMessage(R.string.qrcode_generating_ok, Toast.LENGTH_LONG);
					}
				});
				generateDialog.dismiss();
				generateDialog = null;
			}
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case R.id.bid_generate:
			if (generateDialog == null) {
				generateDialog = ProgressDialog.show(this, getString(R.string.qrcode_generating_title),
						getString(R.string.qrcode_generating), true, true, qrGenerater);
				// Starts the thread held in qrGenerater, so that field must be set before this id
				// is requested.
				qrGenerater.start();
				
			}
			return generateDialog;

		}
		
		return super.onCreateDialog(id);
	}
	
	public void showMessage(int resId, int length){
		Toast.makeText(activity, activity.getString(resId), length).show();
	}
}

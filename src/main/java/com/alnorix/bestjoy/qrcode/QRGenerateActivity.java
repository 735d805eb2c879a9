/*
 * Builds a QR code image from form input and lets the user save it to a file. A spinner picks one
 * of five content kinds, and that index drives which input rows are shown, how input is checked
 * and which pattern in contentFormats is filled. Pressing generate checks the input, creates a
 * QRGenerater thread and calls showDialog, whose onCreateDialog shows a cancelable progress dialog
 * and starts the thread. The thread encodes the text with ZXing, paints the shared bitmap field,
 * then posts a preview and save-button refresh to the UI thread. Saving compresses that bitmap
 * into the configured directory on external storage.
 */
package com.alnorix.bestjoy.qrcode;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class QRGenerateActivity extends Activity implements View.OnClickListener{

	private static final int BLACK = 0xFF000000;   
	private static final int WHITE = 0xFFFFFFFF; 
	private static final String TAG = "QRGenerateActivity";
	/**
	 * Names the file when the name field is blank: the pattern gives 8 date digits, a literal T
	 * and 6 time digits, 15 characters, to which ".jpg" is appended.
	 */
	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	/**
	 * Short aliases for the ternaries in setViewVisible; GONE rather than INVISIBLE, so hidden
	 * rows take no layout space.
	 */
	private static final int on = View.VISIBLE, off = View.GONE;
	
	private EditText mBid, mName, mTel, mEmail, mQRFileName, mOrg;
	private View mContactBidType, mContactNameType, mContactTelType, mContactOrgType, mURLType, mEmailType;
	
	private EditText mGeoLat, mGeoLong, mWifiSSID, mWifiPassword, mURL;
	private View mGeoLatType, mGeoLongType, mWifiSSIDType, mWifiPasswordType, mWifiTType;
	
	private Button generateBtn, saveBtn;
	private Bitmap bitmap;
	private ImageView qrImage;
	private BitMatrix byteMatrix;
	private Dialog generateDialog;
	private Activity activity;
	private Spinner mQrSpinner, mWifiSpinner;
	private QRGenerater qrGenerater;
	
	/**
	 * 0: URL, 1: Email, 2:Contact, 3: Geo, 4: Wifi
	 */
	private int qrTypePosition = 0;
	/**
	 * Index into R.array.wifi_value, read by the generator thread to fill the T: field of the
	 * Wi-Fi pattern.
	 */
	private int wifiTypePosition = 0;
	/**
	 * Indexed by qrTypePosition, so the order must match the spinner entries and the cases in
	 * checkInput and QRGenerater.run. Index 2 takes name, tel, org and a URL in that order; index
	 * 4 takes type, SSID and password. For example, latitude "31.2" and longitude "121.5" give
	 * "geo:31.2,121.5".
	 */
	private static String[] contentFormats = {"%s", "%s", "MECARD:N:%s;TEL:%s;ORG:%s;URL:%s;;", "geo:%s,%s", "WIFI:T:%s;S:%s;P:%s;;"};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {	
	    super.onCreate(savedInstanceState);	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.new_qr_generate_activity);
	    activity = this;
	    setupView();
	    setViewVisible();
      
    }

	/**
	 * 根据当前选择的二维码类型显示对应的输入项
	 */
	private void setViewVisible() {
		// Each group is visible only when its index equals qrTypePosition, so exactly one group
		// shows for positions 0 to 4; the contact group spans four rows and Wi-Fi three.
		int v = qrTypePosition == 0 ? on : off;
		mURLType.setVisibility(v);
		v = qrTypePosition == 1 ? on : off;
		mEmailType.setVisibility(v);
		v = qrTypePosition == 2 ? on : off;
		mContactBidType.setVisibility(v);
		mContactNameType.setVisibility(v);
		mContactTelType.setVisibility(v);
		mContactOrgType.setVisibility(v);
		
		v = qrTypePosition == 3 ? on : off;
		mGeoLatType.setVisibility(v);
		mGeoLongType.setVisibility(v);
		
		v = qrTypePosition == 4 ? on : off;
		mWifiSSIDType.setVisibility(v);
		mWifiPasswordType.setVisibility(v);
		mWifiTType.setVisibility(v);
		
     }

	
	private void setupView() {
		mQRFileName = (EditText)findViewById(R.id.qr_file_name);
		
		mContactBidType = findViewById(R.id.contact_bid);
		mContactNameType = findViewById(R.id.contact_name);
		mContactTelType = findViewById(R.id.contact_tel);
		mContactOrgType = findViewById(R.id.contact_org);		
		
		mBid = (EditText)findViewById(R.id.bid_bid);
		mName = (EditText)findViewById(R.id.bid_name);
		mTel = (EditText)findViewById(R.id.bid_tel);
		mOrg = (EditText)findViewById(R.id.bid_org);
		
		mURLType = findViewById(R.id.qr_url);
		mURL = (EditText)findViewById(R.id.url_content);
		
		mEmailType = findViewById(R.id.qr_email);
		mEmail = (EditText)findViewById(R.id.email_content);
		
		mGeoLatType = findViewById(R.id.qr_geo_latitude);
		mGeoLongType = findViewById(R.id.qr_geo_longitude);
		mGeoLat = (EditText)findViewById(R.id.geo_content_latitude);
		mGeoLong = (EditText)findViewById(R.id.geo_content_longitude);
		
		mWifiSSIDType = findViewById(R.id.qr_wifi_ssid);
		mWifiPasswordType = findViewById(R.id.qr_wifi_password);
		mWifiTType = findViewById(R.id.qr_wifi_type);
		mWifiSSID = (EditText)findViewById(R.id.wifi_content_ssid);
		mWifiPassword = (EditText)findViewById(R.id.wifi_content_password);
		
		generateBtn = (Button)findViewById(R.id.bid_generate);
	    generateBtn.setOnClickListener(this);
	    saveBtn = (Button)findViewById(R.id.bid_save);
	    saveBtn.setOnClickListener(this);
	    
	    qrImage = (ImageView)findViewById(R.id.bid_image);
	    
	    mQrSpinner = (Spinner)findViewById(R.id.qr_content);
	    mWifiSpinner = (Spinner)findViewById(R.id.wifi_content_type);
	    
	    mQrSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Changing the type also drops the current image, so a code built for another type
				// cannot be saved.
				qrTypePosition = position;
				setViewVisible();
				clearSaveEnable();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
	    	
		});
	    
	    mWifiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only stored here; the value is read when the generator thread runs.
				wifiTypePosition = position;	
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
	    	
		});
	    

		
	}
	
	protected void onResume() {
        super.onResume();
        // Brings the preview and save button in line with bitmap, which the generator thread may
        // have set while the activity was not in front.
        checkSaveEnable();		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bid_generate:
			// Invalid input does nothing and shows no message; a valid press makes a fresh thread,
			// which onCreateDialog starts once the dialog is shown.
			if (checkInput()) {
				qrGenerater = new QRGenerater();
				showDialog(R.id.bid_generate);
				
			}
			break;
			
		case R.id.bid_save:
			File qrcodeDir = new File(getString(R.string.config_qrcode_dir));
			// Checked before mkdirs, so nothing is created when external storage is not mounted.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				showMessage(R.string.sdcard_not_mounted, Toast.LENGTH_LONG);
				return;
			}
			if (!qrcodeDir.exists()) {
				qrcodeDir.mkdirs();
			}	
			File file = null;
			// A blank name falls back to the timestamp; otherwise the typed text plus ".jpg" is
			// used, and FileOutputStream truncates any file already at that path.
			if (mQRFileName.getText().toString().length() == 0) {
				file = new File(qrcodeDir, DATE_TIME_FORMAT.format(new Date()) + ".jpg");
			} else {
				file = new File(qrcodeDir, mQRFileName.getText().toString() + ".jpg");
			}
			
			try {
				FileOutputStream buf = new FileOutputStream(file);
				// Quality 100 is the highest setting compress accepts.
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
	 * A null bitmap clears the preview and hides the name field; a non-null one shows it and
	 * enables saving.
	 */
	private void checkSaveEnable() {
		if (bitmap !=null) {
			qrImage.setImageBitmap(bitmap);
			mQRFileName.setVisibility(View.VISIBLE);
			saveBtn.setEnabled(true);
		} else {
			qrImage.setImageBitmap(bitmap);
			saveBtn.setEnabled(false);	
			mQRFileName.setVisibility(View.GONE);
		}
	}
	
	private void clearSaveEnable() {
		bitmap = null;
		checkSaveEnable();
	}
	
	/**
	 * Only the fields the chosen type needs are checked: for the contact type, bid must pass
	 * Contents.MingDang.isMingDangNo and tel and name must be non-blank after trimming, while org
	 * may be empty.
	 */
	private boolean checkInput() {
		boolean ok = true;
		switch (qrTypePosition) {
		case 0:
			if (TextUtils.isEmpty(mURL.getText().toString())) {
				ok = false;
			}
			break;

		case 1:
			if (TextUtils.isEmpty(mEmail.getText().toString())) {
				ok = false;
			}
			
			break;
		case 2:
			String bid = mBid.getText().toString().trim();
			if (!Contents.MingDang.isMingDangNo(bid) 
					|| TextUtils.isEmpty(mTel.getText().toString().trim())
					|| TextUtils.isEmpty(mName.getText().toString().trim()) ) {
				ok = false;
			}
			
			break;
			
		case 3:
			if (TextUtils.isEmpty(mGeoLat.getText().toString()) 
					|| TextUtils.isEmpty(mGeoLong.getText().toString())   ) {
				ok = false;
			}
			break;
			
		case 4:
			if (TextUtils.isEmpty(mWifiSSID.getText().toString()) 
					|| TextUtils.isEmpty(mWifiPassword.getText().toString())   ) {
				ok = false;
			}
			break;
			
		}

		return ok;
	}

	/**
	 * Worker thread that also listens for the progress dialog's cancel; onCancel sets isCancel,
	 * which the pixel loop polls.
	 */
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
		}
		
		public void run() {
			// Reads qrTypePosition when the thread runs, not when generate was pressed.
			String content = contentFormats[qrTypePosition];
			String contentFinal = null;
			String[] wifiType = activity.getResources().getStringArray(R.array.wifi_value);
			switch (qrTypePosition) {
			case 0: //URL
				contentFinal = String.format(content,
						mURL.getText().toString().replace("\n", "\r\n"));
				
				break;
				
			case 1: //Email
				contentFinal = String.format(content,
						mEmail.getText().toString().replace("\n", "\r\n"));
				
				break;
				
			case 2: //MeCard
				String name = mName.getText().toString().trim();
				String tel = mTel.getText().toString().trim();
				String bid = mBid.getText().toString().trim();
				String org = mOrg.getText().toString().trim();
				// Line breaks in the filled MeCard text become CRLF; the URL part comes from
				// Contents.MingDang.buildCloudUri on the trimmed bid.
				contentFinal = String.format(content,
						name, tel, org, Contents.MingDang.buildCloudUri(bid)).replace("\n", "\r\n");
				
				break;
				
			case 3://Geo
				contentFinal = String.format(content,
						mGeoLat.getText().toString(), mGeoLong.getText().toString()).replace("\n", "\r\n");
				break;
				
			case 4: //Wifi
				contentFinal = String.format(content,
						wifiType[wifiTypePosition], mWifiSSID.getText().toString(), mWifiPassword.getText().toString()).replace("\n", "\r\n");
				break;
			}

			QRCodeWriter qrCodeWriter = new QRCodeWriter();
			try {
				// The UTF-8 hint lets text outside Latin-1, such as Chinese names, be encoded.
				Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>(2);
				hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); 
				// The returned matrix's own width and height are used below rather than the
				// requested 300 by 300.
				byteMatrix = qrCodeWriter.encode(contentFinal, BarcodeFormat.QR_CODE, 300, 300, hints);
				int width = byteMatrix.getWidth();
				int height = byteMatrix.getHeight();
				int[] pixels = new int[width * height];
				
				//绘制图像
				for (int y = 0; y < height; y++) {
					// Row-major layout: pixel (x, y) sits at y * width + x, so in a 300-wide
					// matrix (5, 2) lands at 605.
					int offset = y * width;
					for (int x = 0; x < width; x++) {
						// Polled once per pixel, so a cancel stops painting part-way; the catch
						// below then sets bitmap to null.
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
			}

			// Reached on every path, including cancel or a WriterException, so the preview always
			// reflects whatever bitmap now holds.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					checkSaveEnable();
					showMessage(R.string.qrcode_generating_ok, Toast.LENGTH_LONG);
				}
			});
			// removeDialog dismisses the dialog and drops the Activity's cached copy, so the next
			// showDialog reaches onCreateDialog again and starts the next thread.
			activity.removeDialog(R.id.bid_generate);
			generateDialog = null;
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case R.id.bid_generate:
			// The null check stops a second dialog, and a second start of a thread, while
			// generateDialog is still set.
			if (generateDialog == null) {
				generateDialog = ProgressDialog.show(this, getString(R.string.qrcode_generating_title),
						getString(R.string.qrcode_generating), true, true, qrGenerater);
				qrGenerater.start();
				
			}
			return generateDialog;

		}
		
		return super.onCreateDialog(id);
	}
	
	public void showMessage(int resId, int length){
		// Looks up the text through the activity, so the message shows in the activity's locale.
		Toast.makeText(activity, activity.getString(resId), length).show();
	}
}

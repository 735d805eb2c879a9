/*
 * A camera code scanner built on zxing. onResume builds the format hints from the preferences,
 * starts a decode HandlerThread and opens the camera once the preview surface exists. Each preview
 * frame goes to that thread, and the result comes back to a main-thread Handler as a
 * decode_succeeded or decode_failed message. The flags mDecoding and mDone keep at most one frame
 * in flight and stop decoding after the first result. onResume clears both flags, and onPause
 * releases the camera and quits the thread. handleDecode then turns the text into a card download,
 * an opened web page or plain status text.
 */
package com.alnorix.bestjoy.bjnote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.utils.RecordDownloadUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans a code with the camera. The preview frames are decoded with zxing on a worker thread, in
 * the formats that Settings enables. On a result it beeps and vibrates as Settings says; a code
 * that holds a card (its number, or a contact card or address with one) downloads that card as
 * KeyInputActivity does, and any other text is shown (or, with auto-redirect on, a web address is
 * opened).
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";

	/**
	 * The one-dimensional formats, all switched on or off together by the single 1D preference.
	 */
	private static final Set<BarcodeFormat> ONE_D_FORMATS = EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
			BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.CODE_39,
			BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);

	/** The camera while the screen is in front (the device; a shadow camera under Robolectric). */
	Camera mCamera;
	private SurfaceView mPreviewView;
	private TextView mStatusView;
	private boolean mHasSurface;
	/**
	 * Shared between threads: its hints are set in onResume on the UI thread, and it decodes on
	 * the decode thread.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();
	private HandlerThread mDecodeThread;
	/**
	 * Null after onPause, which is how onPreviewFrame knows to drop frames.
	 */
	private Handler mDecodeHandler;
	private Handler mHandler;
	/** A frame is being decoded; frames that come meanwhile are dropped. */
	private boolean mDecoding;
	/** A code has been read; no more frames are decoded until the screen comes back. */
	private boolean mDone;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.capture);
		mPreviewView = (SurfaceView) findViewById(R.id.preview_view);
		mStatusView = (TextView) findViewById(R.id.status_view);
		// Decode results are posted to this main-looper handler so that handleDecode can touch
		// views.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode_succeeded) {
					mDone = true;
					handleDecode((Result) msg.obj);
				} else if (msg.what == R.id.decode_failed) {
					// A failed frame frees the decoder, so the next preview frame is tried.
					mDecoding = false;
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hints are rebuilt on every resume, so changes made in Settings apply when the user
		// returns.
		mReader.setHints(buildHints());
		mDecoding = false;
		// Clearing mDone lets scanning start again after the screen comes back.
		mDone = false;
		mStatusView.setText(R.string.msg_default_status);
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
		SurfaceHolder holder = mPreviewView.getHolder();
		if (mHasSurface) {
			initCamera(holder);
		} else {
			// the camera starts once the preview surface exists
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The preview callback is removed before stopPreview and release, so no frame arrives
			// for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// Quitting ends the decode thread's looper. A new thread is started on the next resume.
		mDecodeThread.quit();
		mDecodeHandler = null;
		if (!mHasSurface) {
			// Without a surface, the callback is unhooked so that surfaceCreated cannot start the
			// camera while the screen is paused.
			mPreviewView.getHolder().removeCallback(this);
		}
	}

	/** The formats of the checked boxes of Settings (all of them when none was ever set). */
	private Map<DecodeHintType, Object> buildHints() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		if (prefs.getBoolean(PreferencesActivity.KEY_DECODE_1D, true)) {
			formats.addAll(ONE_D_FORMATS);
		}
		if (prefs.getBoolean(PreferencesActivity.KEY_DECODE_QR, true)) {
			formats.add(BarcodeFormat.QR_CODE);
		}
		if (prefs.getBoolean(PreferencesActivity.KEY_DECODE_DATA_MATRIX, true)) {
			formats.add(BarcodeFormat.DATA_MATRIX);
		}
		// Example: with 1D off and QR and Data Matrix on, the set holds only QR_CODE and
		// DATA_MATRIX, and zxing tries only those.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		return hints;
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (IOException e) {
			DebugLogger.logE(TAG, "initCamera " + e);
			mStatusView.setText(R.string.msg_camera_framework_bug);
		} catch (RuntimeException e) {
			// Camera.open throws this when the camera is missing or in use
			DebugLogger.logE(TAG, "initCamera " + e);
			mStatusView.setText(R.string.msg_camera_framework_bug);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a second surfaceCreated from opening the camera twice.
		if (!mHasSurface) {
			mHasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Drops the frame when a result is already in, when another frame is still decoding, or
		// when the screen is paused.
		if (mDone || mDecoding || mDecodeHandler == null) {
			return;
		}
		mDecoding = true;
		// The size is read from the camera's current parameters for each frame, so decode gets
		// dimensions that match this data.
		Camera.Size size = camera.getParameters().getPreviewSize();
		mDecodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	/** Runs on the decode thread: the frame is YUV, whose first plane is the luminance. */
	private void decode(byte[] data, int width, int height) {
		// The crop covers the whole frame, from 0,0 to width by height, and the image is not
		// mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result result = null;
		try {
			result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			// Reset after every frame so that state from one attempt does not carry into the next.
			mReader.reset();
		}
		if (result != null) {
			mHandler.obtainMessage(R.id.decode_succeeded, result).sendToTarget();
		} else {
			mHandler.sendEmptyMessage(R.id.decode_failed);
		}
	}

	/**
	 * Runs on the UI thread after mDone is set, so it is called at most once per resume.
	 */
	private void handleDecode(Result result) {
		BeepAndVibrate.getInstance().playBeepSoundAndVibrate();
		String text = result.getText();
		DebugLogger.logD(TAG, "handleDecode " + result.getBarcodeFormat() + " " + text);
		String mm = findCardNumber(text);
		if (mm != null) {
			mStatusView.setText(mm);
			// With an account, the card is downloaded and exchanged. Without one, it is only
			// downloaded.
			if (BjnoteAccountsManager.getInstance().isHasAccount()) {
				RecordDownloadUtils.downloadAndExchange(this, mm, null, true);
			} else {
				RecordDownloadUtils.downloadOnly(this, mm, null);
			}
		} else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PreferencesActivity.KEY_AUTO_REDIRECT, false)
				&& (text.startsWith("http://") || text.startsWith("https://"))) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
		} else {
			mStatusView.setText(text);
		}
	}

	/**
	 * The card number that a code holds: the number itself, or the card's address (as the QR codes
	 * of a card and of a contact card made by this app carry it); null for anything else.
	 */
	static String findCardNumber(String text) {
		text = text.trim();
		if (Contents.MingDang.isMingDangNo(text)) {
			return text;
		}
		// An empty mm gives each address's prefix, which Pattern.quote matches literally. Because
		// find searches anywhere, the address may sit inside a longer text such as a contact card.
		// Example: that prefix followed by 17 digits starting with 1 yields those digits; the
		// prefix followed by 16 digits, or any other text, yields null.
		for (String address : new String[] {Contents.MingDang.buildDirectCloudUri(""), Contents.MingDang.buildCloudUri("")}) {
			Matcher m = Pattern.compile(Pattern.quote(address) + "(\\d+)").matcher(text);
			if (m.find() && Contents.MingDang.isMingDangNo(m.group(1))) {
				return m.group(1);
			}
		}
		return null;
	}
}

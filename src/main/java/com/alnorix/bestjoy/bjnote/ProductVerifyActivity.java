/*
 * Keypad screen for entering two numeric codes, a 13-digit one in mDigits followed by an 8-digit
 * one in mNumDigits. The bidDigits flag decides which field a keypad press goes into. The text
 * watchers, focus changes and keyPressed all flip that flag as the lengths cross their limits.
 * Once both codes are complete, the product view appears. Its buttons build a
 * ProductVerifyParsedResult from the two strings and open the returned address with ACTION_VIEW. A
 * tone generator lives from onResume to onPause under a lock, and each key press vibrates when a
 * resource flag allows it.
 */
package com.alnorix.bestjoy.bjnote;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.client.result.ProductVerifyParsedResult;

/**
 * Acts as its own click, long-click, focus and text listener; mNumDigits gets a separate anonymous
 * watcher.
 */
public class ProductVerifyActivity extends Activity implements
		View.OnClickListener, View.OnLongClickListener, TextWatcher, View.OnFocusChangeListener {
	 private static final String TAG = "ProductVerifyActivity";

	/** The length of DTMF tones in milliseconds */
	private static final int TONE_LENGTH_MS = 150;
	/**
	 * Volume on ToneGenerator's 0 to 100 scale, relative to the stream volume.
	 */
	private static final int TONE_RELATIVE_VOLUME = 80;
	private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;

	private ToneGenerator mToneGenerator;
	/**
	 * Guards mToneGenerator, which is created in onResume, released in onPause and used by
	 * playTone.
	 */
	private Object mToneGeneratorLock = new Object();
	private Drawable mDigitsBackground;
	private Drawable mDigitsEmptyBackground;
	private EditText mDigits;
	private EditText mNumDigits;
	private View mGetVerifyImage;
	private View mProductInfo;
	private View mProductGuide;
	private View mDelete;
	private View mProductView;


	private boolean mDTMFToneEnabled;

	private Vibrator mVibrator;
	private boolean mVibrateOn;
	private long[] mVibratePattern;
	private static final int VIBRATE_NO_REPEAT = -1;
	private static final int VIBRATOE_LENGTH_MS = 150;

	/**
	 * When true, keypad presses go into mDigits; when false, they go into mNumDigits.
	 */
	private boolean bidDigits = true;
	private int request = 0;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.product_verify_pad);
		Resources r = getResources();
		mDigitsBackground = r
				.getDrawable(R.drawable.btn_dial_textfield_active);
		mDigitsEmptyBackground = r.getDrawable(R.drawable.btn_dial_textfield);
		mDigits = (EditText) findViewById(R.id.digits);
		// Keys reach this field only as synthesized KeyEvents from keyPressed, and the dialer key
		// listener turns them into characters.
		mDigits.setKeyListener(DialerKeyListener.getInstance());
		mDigits.setOnFocusChangeListener(this);
		mNumDigits = (EditText) findViewById(R.id.num_digits);
		mNumDigits.setOnFocusChangeListener(this);
		// TYPE_NULL keeps the soft keyboard away, so both fields take input only from the
		// on-screen keypad.
		mNumDigits.setInputType(InputType.TYPE_NULL);
		mProductView = findViewById(R.id.product_verify);
		View one = findViewById(R.id.one);
		// The keypad buttons, including delete, are wired up only if the layout contains the digit
		// buttons.
		if (one != null) {
			setupKeypad();
		}
		initVoiceButton();
		mDigits.setInputType(InputType.TYPE_NULL);
		initVibrationPattern(r);
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDigits.addTextChangedListener(this);
		mNumDigits.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				int mNumDigitsLen = mNumDigits.length();
				// When the second code becomes empty, input returns to mDigits. Example: with 13
				// digits in mDigits, pressing delete then removes the first code's last digit,
				// leaving 12, and the mDigits watcher hides this field.
				if (mNumDigitsLen == 0) {
					mNumDigits.setBackgroundDrawable(mDigitsEmptyBackground);
					mNumDigits.requestFocus();
					bidDigits = true;
				} else if (mNumDigitsLen > 0) {
					mNumDigits.setBackgroundDrawable(mDigitsBackground);
					mNumDigits.setCursorVisible(true);
					bidDigits = false;
				}
				updateGetAndDeleteButtonStateEnabledAttr();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.v("ldc test", "beforeTextChanged>s=" + s.toString() +".start="+start+".count="+count+".after="+after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.v("ldc test", "onTextChanged>input=" + s.toString() +".start="+start+".before="+before+".changeCount="+count);
			}
		});
	}

	private void setupKeypad() {
		View one = findViewById(R.id.one);
		one.setOnClickListener(this);
		findViewById(R.id.zero).setOnClickListener(this);
		findViewById(R.id.two).setOnClickListener(this);
		findViewById(R.id.three).setOnClickListener(this);
		findViewById(R.id.four).setOnClickListener(this);
		findViewById(R.id.five).setOnClickListener(this);
		findViewById(R.id.six).setOnClickListener(this);
		findViewById(R.id.seven).setOnClickListener(this);
		findViewById(R.id.eight).setOnClickListener(this);
		findViewById(R.id.nine).setOnClickListener(this);
		mGetVerifyImage = findViewById(R.id.verify_image);
		mGetVerifyImage.setOnClickListener(this);
		mProductInfo = findViewById(R.id.product_info);
		mProductInfo.setOnClickListener(this);
		mProductGuide = findViewById(R.id.product_guide);
		mProductGuide.setOnClickListener(this);
		mDelete = findViewById(R.id.del);
		mDelete.setOnLongClickListener(this);
		mDelete.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the dialing-tone system setting on every resume, treating a missing value as
		// enabled.
		mDTMFToneEnabled = Settings.System.getInt(getContentResolver(),
				Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				try {
					// Creation can throw. The field is then left null, and playTone logs and
					// skips.
					mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE,
							TONE_RELATIVE_VOLUME);
					setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
				} catch (RuntimeException e) {
					Log.w(TAG,
							"Exception caught while creating local tone generator: "
									+ e);
					mToneGenerator = null;
				}
			}
		}
		updateGetAndDeleteButtonStateEnabledAttr();
	}

	/**
	 * Releases the tone generator while the activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
	}

	private void updateGetAndDeleteButtonStateEnabledAttr() {
		final boolean notEmpty = mDigits.length() != 0;
		
		// The product view shows only when the first code has exactly 13 digits and the second
		// exactly 8. INVISIBLE keeps its layout space. Delete depends only on the first field
		// being non-empty.
		if (mDigits.length() == 13 && mNumDigits.length() == 8) {
			mProductView.setVisibility(View.VISIBLE);
		} else {
			mProductView.setVisibility(View.INVISIBLE);
		}
		mDelete.setEnabled(notEmpty);
	}

	/*
	 * Dispatches the key press event to the digits field that currently
	 * receives input.
	 */
	private void keyPressed(int keyCode) {
		vibrate();
		// Builds a key-down event so the target EditText handles the digit or delete through its
		// key listener.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		// A complete first code takes no more digits; only Delete reaches back into it.
		if (keyCode != KeyEvent.KEYCODE_DEL && mDigits.length() >= 13) bidDigits = false;
		// Any non-delete key pressed while mDigits holds 13 digits has already been forced to the
		// second field.
		if (bidDigits) {
			mDigits.onKeyDown(keyCode, event);
		} else {
			mNumDigits.onKeyDown(keyCode, event);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.one: {
			playTone(ToneGenerator.TONE_DTMF_1);
			keyPressed(KeyEvent.KEYCODE_1);
			break;
		}
		case R.id.two: {
			playTone(ToneGenerator.TONE_DTMF_2);
			keyPressed(KeyEvent.KEYCODE_2);
			break;
		}
		case R.id.three: {
			playTone(ToneGenerator.TONE_DTMF_3);
			keyPressed(KeyEvent.KEYCODE_3);
			break;
		}
		case R.id.four: {
			playTone(ToneGenerator.TONE_DTMF_4);
			keyPressed(KeyEvent.KEYCODE_4);
			break;
		}
		case R.id.five: {
			playTone(ToneGenerator.TONE_DTMF_5);
			keyPressed(KeyEvent.KEYCODE_5);
			break;
		}
		case R.id.six: {
			playTone(ToneGenerator.TONE_DTMF_6);
			keyPressed(KeyEvent.KEYCODE_6);
			break;
		}
		case R.id.seven: {
			playTone(ToneGenerator.TONE_DTMF_7);
			keyPressed(KeyEvent.KEYCODE_7);
			break;
		}
		case R.id.eight: {
			playTone(ToneGenerator.TONE_DTMF_8);
			keyPressed(KeyEvent.KEYCODE_8);
			break;
		}
		case R.id.nine: {
			playTone(ToneGenerator.TONE_DTMF_9);
			keyPressed(KeyEvent.KEYCODE_9);
			break;
		}
		case R.id.zero: {
			playTone(ToneGenerator.TONE_DTMF_0);
			keyPressed(KeyEvent.KEYCODE_0);
			break;
		}
		case R.id.verify_image: {
			playTone(ToneGenerator.TONE_DTMF_S);
			// Each of the three product buttons builds a parsed result from both current codes and
			// opens one of its addresses as a URI.
			ProductVerifyParsedResult resultTemp = new ProductVerifyParsedResult(mDigits.getText()
					.toString(), mNumDigits.getText().toString());
			Uri uri = Uri.parse(resultTemp.getVerifyImage());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		}
		case R.id.product_info: {
			ProductVerifyParsedResult resultTemp = new ProductVerifyParsedResult(mDigits.getText()
					.toString(), mNumDigits.getText().toString());
			Uri uri = Uri.parse(resultTemp.getVerifyHtml());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			Log.v(TAG, "product_info");
			break;
		}
		case R.id.product_guide: {
			ProductVerifyParsedResult resultTemp = new ProductVerifyParsedResult(mDigits.getText()
					.toString(), mNumDigits.getText().toString());
			Uri uri = Uri.parse(resultTemp.getVerifyGuide());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			Log.v(TAG, "product_info");
			break;
		}
		case R.id.del: {
			// Delete goes through keyPressed as well, so the same routing decides which field
			// loses a character.
			playTone(ToneGenerator.TONE_DTMF_P);
			keyPressed(KeyEvent.KEYCODE_DEL);
			break;
		}
		}
	}

	public boolean onLongClick(View view) {
		// A long press acts on whichever field currently takes input.
		final Editable digits = bidDigits ? mDigits.getText() : mNumDigits
				.getText();
		final int id = view.getId();
		switch (id) {
		case R.id.one: {
			// Consumes the long press only when the active field is empty. Otherwise it returns
			// false, and the normal click enters "1" when the press is released.
			return digits.length() == 0;
		}
		case R.id.zero: {
			// A long press on zero sends a plus key through the same routing.
			keyPressed(KeyEvent.KEYCODE_PLUS);
			return true;
		}
		case R.id.del: {
			// Empties the active field in one step; its text watcher then updates the focus,
			// visibility and buttons.
			digits.clear();
			// clear the pressed status manually
			mDelete.setPressed(false);
			return true;
		}
		}
		return false;
	}

	void playTone(int tone) {
		// if local tone playback is disabled, just return.
		if (!mDTMFToneEnabled) {
			return;
		}

		// Also do nothing if the phone is in silent or vibrate mode.
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
				|| (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}

		// The lock stops onPause from releasing the generator between the null check and
		// startTone.
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				Log.w(TAG, "playTone: mToneGenerator == null");
				return;
			}

			// Start the new tone (will stop any playing tone)
			mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		}
	}

	/**
	 * Vibrates for a fixed 150 ms on each key press when the resource flag allows it.
	 */
	private synchronized void vibrate() {
		if (!mVibrateOn) {
			return;
		}

		// Lazy-initialize the vibrator
		if (mVibrator == null) {
			mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		mVibrator.vibrate(VIBRATOE_LENGTH_MS);
	}

	private void initVoiceButton() {
	}

	private void initVibrationPattern(Resources r) {
		// Key vibration is decided once, from a resource boolean, when the activity is created.
		mVibrateOn = r.getBoolean(R.bool.config_enable_key_vibration);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence input, int start, int before,
			int changeCount) {
	}

	public void afterTextChanged(Editable input) {
		// Reacts to the first field's length. At 0 it hides and clears the second field. From 1 to
		// 12 it keeps input in the first field. At 13 or more it shows the second field, gives it
		// focus and routes input to it, so the key after the 13th digit goes there.
		final int mDigitsLen = mDigits.length();
		if (mDigitsLen == 0) {
			mDigits.setCursorVisible(false);
			mDigits.setBackgroundDrawable(mDigitsEmptyBackground);
			mNumDigits.setVisibility(View.INVISIBLE);
			mNumDigits.getEditableText().clear();
		} else if (mDigitsLen > 0 && mDigitsLen < 13) {
			mDigits.setBackgroundDrawable(mDigitsBackground);
			mDigits.setCursorVisible(true);
			mDigits.requestFocus();
			mNumDigits.setVisibility(View.INVISIBLE);
			bidDigits = true;
		} else {
			mNumDigits.setBackgroundDrawable(mDigitsBackground);
			mNumDigits.setVisibility(View.VISIBLE);
			mNumDigits.requestFocus();
			mNumDigits.setCursorVisible(true);
			bidDigits = false;
		}

		updateGetAndDeleteButtonStateEnabledAttr();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Giving a field focus routes keypad input into it, though keyPressed still redirects new
		// digits to the second field once the first holds 13.
		if (v.getId() == R.id.num_digits &&  hasFocus) {
			bidDigits = false;
		}
		if (v.getId() == R.id.digits &&  hasFocus) {
			bidDigits = true;;
		}
	}
}

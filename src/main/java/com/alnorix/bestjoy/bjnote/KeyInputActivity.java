/*
 * On-screen digit pad that collects a number and starts a download for it. Key buttons feed
 * synthetic key events into the digits field, and the text watcher resizes the text and enables
 * Delete. The Get button turns the input into an mm, checks it and passes it to
 * RecordDownloadUtils, choosing the call by whether an account is set. A tone generator exists
 * only between onResume and onPause, guarded by a lock, and key presses vibrate when a resource
 * flag allows it.
 */
package com.alnorix.bestjoy.bjnote;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.utils.RecordDownloadUtils;

public class KeyInputActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
	TextWatcher, View.OnFocusChangeListener {
    private static final String TAG = "KeyInputActivity";
    private static final boolean DEBUG = true;
    /**
     * Tones use the music stream, which onResume also makes the target of the volume keys.
     */
    private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * Relative volume for ToneGenerator, on its 0 to 100 scale.
     */
    private static final int TONE_RELATIVE_VOLUME = 80;
    private static final int TONE_LENGTH_MS = 150;
    private static final int VIBRATE_NO_REPEAT = -1;
    private static final int VIBRATOE_LENGTH_MS = 100;

	private EditText mDigits;
	private EditText mNumDigits;
	private View mGetBIDButton;
	private BeepAndVibrate media;
    private ToneGenerator mToneGenerator;
    /**
     * Guards mToneGenerator, which onResume creates and onPause releases.
     */
    private Object mToneGeneratorLock = new Object();
    private View mDelete;
    private View mVoiceButton;
    private boolean mVibrateOn;
    private Vibrator mVibrator;
    private long[] mVibratePattern;
    private boolean bidDigits = true;
    private Drawable mDigitsBackground;
    private Drawable mDigitsEmptyBackground;
    
    /** Remembers if the tone generator constant is enabled, or disabled by the user. */
    private boolean mDTMFToneEnabled;
    /**
     * Read from the "request" extra, and -1 when the extra is absent.
     */
    private int request = 0;
    private int mDefaultTextSize;
    
    @Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence input, int start, int before, int changeCount) {

	}

	@Override
	public void afterTextChanged(Editable input) {
		// shrink the text as more digits are entered
		int length = mDigits.length();
		// Thresholds are checked from longest down, so 11 or more wins over 8. Lengths 1 to 7 keep
		// the last size set; for example, deleting from 8 digits to 7 stays at 28 until the field
		// is empty.
		if (length == 0) {
	    	mDigits.setTextSize(mDefaultTextSize);
	    } else if (length >= 11) {
	    	mDigits.setTextSize(23);
	    } else if (length >= 8) {
	    	mDigits.setTextSize(28);
	    }
        // Runs on every change, so Delete is enabled only while there is text.
        updateGetAndDeleteButtonStateEnabledAttr();
	}
    
	protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.input_view_pad);
        Resources r = getResources();

        mDigitsBackground = r.getDrawable(
                R.drawable.btn_dial_textfield_active);
        mDigitsEmptyBackground = r.getDrawable(
                R.drawable.btn_dial_textfield);
        
        mDigits = (EditText) findViewById(R.id.digits);
        // DialerKeyListener decides which key events insert text, so the events from keyPressed go
        // through it.
        mDigits.setKeyListener(DialerKeyListener.getInstance());
        mDigits.setHint(R.string.hint_input_contact_tel);
        mDigits.setCursorVisible(true); 

        // getTextSize returns a float; adding 0.5 before the cast rounds to nearest, for example
        // 31.6 becomes 32.
        mDefaultTextSize = (int) (mDigits.getTextSize() + 0.5f);
        
        View view = findViewById(R.id.one);
        // The keypad is wired only when the layout contains the 1 key.
        if (view != null) {
        	setupKeypad();
        }
        initVoiceButton();
        
        mDigits.setInputType(0);// input comes from the on-screen keypad only
        
        initVibrationPattern(r);
        
        request = getIntent().getIntExtra("request", -1);
        media = BeepAndVibrate.getInstance();
		
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle icicle) {
        // Do nothing
    }
	
    
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
		// Attached here, after onRestoreInstanceState, so the watcher sees only changes made once
		// creation is done.
		mDigits.addTextChangedListener(this);
    }
	
	
	private void setupKeypad() {
        //Number keys
        View view = findViewById(R.id.one);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        findViewById(R.id.zero).setOnClickListener(this);
        findViewById(R.id.two).setOnClickListener(this);
        findViewById(R.id.three).setOnClickListener(this);
        findViewById(R.id.four).setOnClickListener(this);
        findViewById(R.id.five).setOnClickListener(this);
        findViewById(R.id.six).setOnClickListener(this);
        findViewById(R.id.seven).setOnClickListener(this);
        findViewById(R.id.eight).setOnClickListener(this);
        findViewById(R.id.nine).setOnClickListener(this);
        
        // Get goes to onClick, which starts downloadAndShow.
        mGetBIDButton = findViewById(R.id.get);
        mGetBIDButton.setOnClickListener(this);
        
        mDelete = findViewById(R.id.del);
        // Long-pressing Delete clears the whole field in onLongClick.
        mDelete.setOnLongClickListener(this);
        mDelete.setOnClickListener(this);
    }
	
	   @Override
	    protected void onResume() {
	        super.onResume();

	        final ContentResolver resolver = getContentResolver();

	        // retrieve the DTMF tone play back setting.
	        mDTMFToneEnabled = Settings.System.getInt(resolver,
	                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

	        // if the mToneGenerator creation fails, just continue without it.
	        synchronized (mToneGeneratorLock) {
	            if (mToneGenerator == null) {
	                try {
	                    mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE,
	                            TONE_RELATIVE_VOLUME);
	                    // Volume keys now adjust the music stream while this screen is in front.
	                    setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
	                } catch (RuntimeException e) {
	                    Log.w(TAG, "Exception caught while creating local tone generator: " + e);
	                    mToneGenerator = null;
	                }
	            }
	        }
	   updateGetAndDeleteButtonStateEnabledAttr();
	}
    @Override
    protected void onPause() {
        super.onPause();

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                // Released on pause so the generator is not held while the screen is hidden; the
                // next onResume creates a new one.
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
        
   }
	
	private void keyPressed(int keyCode) {
        vibrate();
        // Feeding an ACTION_DOWN event to the field's onKeyDown lets DialerKeyListener insert the
        // digit at the cursor, or for KEYCODE_DEL remove the character before it; the text watcher
        // then fires.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mDigits.onKeyDown(keyCode, event);
    }
	public void onClick(View view) {
        // Digits and Delete go through keyPressed; Get starts the download instead.
        switch (view.getId()) {
            case R.id.one: {
                keyPressed(KeyEvent.KEYCODE_1);
                break;
            }
            case R.id.two: {
                keyPressed(KeyEvent.KEYCODE_2);
                break;
            }
            case R.id.three: {
                keyPressed(KeyEvent.KEYCODE_3);
                break;
            }
            case R.id.four: {
                keyPressed(KeyEvent.KEYCODE_4);
                break;
            }
            case R.id.five: {
                keyPressed(KeyEvent.KEYCODE_5);
                break;
            }
            case R.id.six: {
                keyPressed(KeyEvent.KEYCODE_6);
                break;
            }
            case R.id.seven: {
                keyPressed(KeyEvent.KEYCODE_7);
                break;
            }
            case R.id.eight: {
                keyPressed(KeyEvent.KEYCODE_8);
                break;
            }
            case R.id.nine: {
                keyPressed(KeyEvent.KEYCODE_9);
                break;
            }
            case R.id.get: {
            	downloadAndShow();
                break;
            }
            case R.id.zero: {
                keyPressed(KeyEvent.KEYCODE_0);
                break;
            }
            case R.id.del: {
                keyPressed(KeyEvent.KEYCODE_DEL);
                break;
            }
        }
    }

	private void downloadAndShow() {
		// The field as typed is either used as a full mm or turned into one below.
		String bid = mDigits.getText().toString();
		if (TextUtils.isEmpty(bid)) {
			BJfileApp.getInstance().showMessage(R.string.app_module_bid_name_tip);
			return;
		}
		// input already looks like a full mm: starts with 1 and has the mm length
		if (bid.startsWith("1") && bid.length() == Contents.MingDang.MM_LENGTH) {
			// reserved number
			if (bid.endsWith(Contents.MingDang.MERCHANT_PASSWORD)) {
				BJfileApp.getInstance().showMessage(R.string.msg_merchant_reserved_word);
				return;
			}

		} else {
			// otherwise build the mm from the merchant number
			bid = Contents.MingDang.buildMerchantMM(bid);
		}
		
		String BIDUri = Contents.MingDang.buildDownloadUri(bid);
		// A null URI means the mm is not valid; only bid, not the URI, is passed on to the
		// download calls.
		if (BIDUri == null) {
			BJfileApp.getInstance().showMessage(R.string.app_module_bid_name_v);
			return;
		}
		
		// 如果已经设置账号
		if (BjnoteAccountsManager.getInstance().isHasAccount()) {
			RecordDownloadUtils.downloadAndExchange(this, bid, null, true);
		} else {
			RecordDownloadUtils.downloadOnly(this, bid, null);
		}
	}
	
	private void returnBIDUri() {
		Intent result = new Intent();
		String bid = mDigits.getText().toString();
		String num = mNumDigits.getText().toString();
		String BIDUri = Contents.MingDang.buildBWebUri(bid + num);
		result.putExtra("bidUri", BIDUri);
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
    public boolean onLongClick(View view) {
        // The return value tells the framework whether the long press was consumed; when false,
        // the press is still handled as a normal click on release.
        final Editable digits = mDigits.getText();
        boolean handled = false;
        switch (view.getId()) {
            case R.id.one: {
                // consumed only while the field is empty
                handled = digits.length() == 0;
                break;
            }
            case R.id.zero: {
                // long press on zero enters the "+" (plus) character
                keyPressed(KeyEvent.KEYCODE_PLUS);
                handled = true;
                break;
            }
            case R.id.del: {
                // Clears all text at once; the watcher then resets the size and disables Delete.
                digits.clear();
                // Clear the "pressed" state, if needed.
                mDelete.setPressed(false);
                handled = true;
                break;
            }
        }

        return handled;
    }
	void playTone(int tone) {

    }
	/**
     * Vibrate the phone (small amount) for touch keys.
     */
    private synchronized void vibrate() {
        // The Vibrator is fetched on the first press and reused afterwards; each press vibrates
        // for 100 ms.
        if (mVibrateOn) {
            if (mVibrator == null) {
                mVibrator = (android.os.Vibrator)
                        this.getSystemService(VIBRATOR_SERVICE);
            }
            mVibrator.vibrate(VIBRATOE_LENGTH_MS);
        }
    }
    
    private void updateGetAndDeleteButtonStateEnabledAttr() {
        final boolean notEmpty = mDigits.length() != 0;
        // Only Delete is toggled; Get stays enabled, and downloadAndShow handles empty input
        // itself.
        mDelete.setEnabled(notEmpty);
    }
    
    private void initVoiceButton(){
    	
    }
    /** Reads whether key presses should vibrate. */
    private void initVibrationPattern(Resources r) {
        // Read once in onCreate; vibrate checks this flag on every press.
        mVibrateOn = r.getBoolean(R.bool.config_enable_key_vibration);
        if (!mVibrateOn) {
        }
    }
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // bidDigits records which of the two fields last gained focus.
        if (view.getId() == R.id.num_digits && hasFocus) {
            bidDigits = false;
        }
        if (view.getId() == R.id.digits && hasFocus) {
        	bidDigits = true;
        }
    }
}

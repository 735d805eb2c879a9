/*
 * A singleton that plays a short beep and a vibration after a scan. Each is switched by its own
 * preference, read again on every call. The MediaPlayer is created on the first beep and kept, and
 * later calls rewind and replay it.
 */
package com.alnorix.bestjoy.bjnote;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

/**
 * Beeps and vibrates after a code has been read, as Settings says (PreferencesActivity.KEY_PLAY_BEEP
 * and KEY_VIBRATE). The beep is R.raw.beep and is not played while the ringer is silent or on
 * vibrate.
 */
public class BeepAndVibrate {

	/**
	 * Length of the vibration in milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Player volume on a scale of 0 to 1, applied to both channels.
	 */
	private static final float BEEP_VOLUME = 0.10f;

	private static BeepAndVibrate mInstance;
	private MediaPlayer mMediaPlayer;

	private BeepAndVibrate() {
	}

	/**
	 * Synchronized so that two threads cannot each create an instance.
	 */
	public static synchronized BeepAndVibrate getInstance() {
		if (mInstance == null) {
			mInstance = new BeepAndVibrate();
		}
		return mInstance;
	}

	public void playBeepSoundAndVibrate() {
		Context context = BJfileApp.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The beep defaults to on and vibration to off when the user has never set them.
		if (prefs.getBoolean(PreferencesActivity.KEY_PLAY_BEEP, true)) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				if (mMediaPlayer == null) {
					// null when the sound can't be loaded; then there is no beep
					mMediaPlayer = MediaPlayer.create(context, R.raw.beep);
					if (mMediaPlayer != null) {
						mMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
					}
				}
				if (mMediaPlayer != null) {
					// Rewinds first, so a replay starts from the beginning even if the last beep
					// has not finished.
					mMediaPlayer.seekTo(0);
					mMediaPlayer.start();
				}
			}
		}
		// Checked apart from the ringer mode, so vibration follows only its own setting.
		if (prefs.getBoolean(PreferencesActivity.KEY_VIBRATE, false)) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
}

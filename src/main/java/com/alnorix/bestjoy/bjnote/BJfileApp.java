/*
 * Sets up process-wide state when the app starts. It keeps itself as a static instance, creates a
 * Handler on the main looper, tracks the resumed Activity, and then gives the application context
 * to the app's singletons. The other methods rely on that state. The message methods show toasts;
 * their Async variants post through the Handler, so any thread can call them. The file methods
 * build paths under the app's files and cache directories and create any missing folders on the
 * way.
 */
package com.alnorix.bestjoy.bjnote;

import java.io.File;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.modules.ModuleSettings;
import com.alnorix.bestjoy.bjnote.privacy.IncomingCallCallbackImp;
import com.alnorix.bestjoy.bjnote.privacy.IncomingSmsCallbackImp;
import com.alnorix.bestjoy.bjnote.privacy.OutgoingCallCallbackImp;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtilsV2;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadUtils;
import com.alnorix.bestjoy.contacts.backup.contacts.ContactBackupManager;

/**
 * The Application: hands itself to the singletons, shows toasts from any thread and names the
 * files the app keeps (cards, avatars, photos).
 */
public class BJfileApp extends Application {

	private static final String TAG = "BJfileApp";
	/**
	 * Set in onCreate. Until then it is null, so callers of getInstance rely on the Application
	 * having been created.
	 */
	private static BJfileApp mInstance;
	/**
	 * Bound to the main looper, so everything posted through postAsync and postDelay runs on the
	 * UI thread, whatever thread posts it.
	 */
	private Handler mHandler;
	/** The Activity on top, for hideInputMethod. */
	private Activity mTopActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		DebugLogger.logLife(TAG, "onCreate");
		mInstance = this;
		mHandler = new Handler(Looper.getMainLooper());
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			// Only resumed activities become the top one, and pausing leaves the field as it is.
			// It can therefore still point at an Activity that has gone to the background.
			public void onActivityResumed(Activity activity) { mTopActivity = activity; }
			public void onActivityPaused(Activity activity) {}
			public void onActivityCreated(Activity activity, android.os.Bundle b) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, android.os.Bundle b) {}
			public void onActivityDestroyed(Activity activity) {
				// Cleared only when the destroyed Activity is still the recorded one, so a newer
				// top Activity is kept.
				if (mTopActivity == activity) mTopActivity = null;
			}
		});
		// Each singleton receives this application context here. This runs before any Activity of
		// the app is created, because Application.onCreate comes first.
		BjnoteAccountsManager.getInstance().setContext(this);
		ModuleSettings.getInstance().setContext(this);
		PhotoManagerUtils.getInstance().setContext(this);
		PhotoManagerUtilsV2.getInstance().setContext(this);
		VcfAsyncDownloadUtils.getInstance().setContext(this);
		ContactBackupManager.getInstance().setContext(this);
		IncomingCallCallbackImp.getInstance().setContext(this);
		OutgoingCallCallbackImp.getInstance().setContext(this);
		IncomingSmsCallbackImp.getInstance().setContext(this);
	}

	public static BJfileApp getInstance() {
		return mInstance;
	}

	public void showMessage(int resId) {
		showMessage(getString(resId));
	}

	/**
	 * The second int is a toast length (Toast.LENGTH_SHORT or LENGTH_LONG), or otherwise a format
	 * argument of the message, as BJFILE passes the size in MB.
	 */
	public void showMessage(int resId, int arg) {
		// Example: arg 0 (LENGTH_SHORT) gives a short toast, and arg 1 or 5 gives a long one. In
		// every case arg is also passed as the format argument of the string.
		showMessage(getString(resId, arg), arg == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
	}

	public void showMessage(String msg) {
		showMessage(msg, Toast.LENGTH_LONG);
	}

	public void showMessage(String msg, int length) {
		// Toast.show needs a thread with a Looper, so callers off the UI thread use the Async
		// variants, which post this call to the main thread.
		Toast.makeText(this, msg, length).show();
	}

	public void showShortMessage(int resId) {
		showMessage(getString(resId), Toast.LENGTH_SHORT);
	}

	public void showMessageAsync(final int resId) {
		postAsync(new Runnable() {
			public void run() {
				showMessage(resId);
			}
		});
	}

	public void showShortMessageAsync(final int resId, final int arg) {
		postAsync(new Runnable() {
			public void run() {
				// Formats the string with arg but always shows a short toast, unlike
				// showMessage(int, int), which picks the length from arg.
				showMessage(getString(resId, arg), Toast.LENGTH_SHORT);
			}
		});
	}

	/** Runs r on the UI thread. */
	public void postAsync(Runnable r) {
		mHandler.post(r);
	}

	public void postDelay(Runnable r, long delayMillis) {
		mHandler.postDelayed(r, delayMillis);
	}

	public void hideInputMethod() {
		Activity activity = mTopActivity;
		// Does nothing when no Activity is recorded or when none of its views has focus.
		if (activity != null && activity.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	public String getMyPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Returns null when the app lacks the permission to read the number. The call itself
			// may also return null when the number is unavailable, so callers must check.
			return tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	private File dir(File parent, String name) {
		// Returns the folder, creating it and any missing parents first, so every path built on it
		// has an existing directory.
		File dir = new File(parent, name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** Files of one account: its cards' vCards and avatars. */
	public File getAccountDir(String accountMd) {
		// Layout is files/accounts/<accountMd>/, which holds <mm>.vcf and <mm>.png for each card
		// of that account.
		return dir(dir(getFilesDir(), "accounts"), accountMd);
	}

	public File getAccountCardFile(String accountMd, String mm) {
		return new File(getAccountDir(accountMd), mm + ".vcf");
	}

	public File getAccountCardAvatorFile(String accountMd, String mm) {
		return new File(getAccountDir(accountMd), mm + ".png");
	}

	/** The avatar of a card of the current account. */
	public File getAccountCardAvatorFile(String mm) {
		return new File(dir(getFilesDir(), "mycard"), mm + ".png");
	}

	public File getAccountThumbnailIcon(String accountMd) {
		// Sits beside the account folders as accounts/<accountMd>.png, not inside them.
		return new File(dir(getFilesDir(), "accounts"), accountMd + ".png");
	}

	/** A downloaded card that was saved to the contacts. */
	public File getCachedContactFile(String mm) {
		// The system may clear the cache directory when storage runs low, so files under it may
		// have to be downloaded again.
		return new File(dir(getCacheDir(), "contacts"), mm + ".vcf");
	}

	public File getCachedAvatorFile(String mm) {
		return new File(dir(getCacheDir(), "contacts"), mm + ".png");
	}

	/** A downloaded card that is only previewed. */
	public File getCachedPreviewContactFile(String mm) {
		return new File(dir(getCacheDir(), "preview"), mm + ".vcf");
	}

	public File getCachedPreviewAvatorFile(String mm) {
		return new File(dir(getCacheDir(), "preview"), mm + ".png");
	}

	public File getCircleTopicIcon(String qmd) {
		return new File(dir(getCacheDir(), "circle"), qmd + ".png");
	}

	public File getSmallPhoto(String photoName) {
		// Named apart from the large photo: the photo cache keys both by the file name.
		return new File(dir(getCacheDir(), "thumbnail"), "thumbnail_" + photoName);
	}

	public File getLargePhoto(String photoName) {
		return new File(dir(getCacheDir(), "photo"), photoName);
	}

	public File getZhtImageFile(String zhid, boolean thumbnail) {
		// Example: zhid "7" gives zht/7_thumbnail.png when thumbnail is true and zht/7.png
		// otherwise.
		return new File(dir(getCacheDir(), "zht"), zhid + (thumbnail ? "_thumbnail.png" : ".png"));
	}
}

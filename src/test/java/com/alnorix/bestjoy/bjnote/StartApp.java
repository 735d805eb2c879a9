/*
 * Walks the app's start-up as the host would. start() launches one intent: a service is created
 * and given a start command, and an activity is set up and its view tree printed. next() advances
 * the main looper and reports new dialogs, then hands back the next started service or activity.
 * The loop in start() alternates the two and ends when next() finds nothing. mLastDialog carries
 * across calls so each dialog is printed once.
 */
package com.alnorix.bestjoy.bjnote;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnorix.bestjoy.stub.StandIns;

/**
 * The start command (see README): the host's part of starting the app under Robolectric. With the
 * Application, the stand-in server and the contacts stand-in in place, it launches the manifest's
 * launcher activity, then starts whatever activity or service the app asks for, as the host would,
 * and prints what each screen and dialog shows. On the first start the user taps Done on the help
 * to reach the home screen. Not one of the tests: run it alone with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The dialog printed last, kept so a dialog that stays latest across polls is not printed
	 * again.
	 */
	private Dialog mLastDialog;

	@Test
	public void start() throws Exception {
		StandIns.install();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			Activity screen = start(intent);
			// Pressing Done is what lets a first start move on to the home screen.
			if (screen instanceof HelpActivity) {
				System.out.println("(the user taps Done)");
				screen.findViewById(R.id.done_button).performClick();
			}
			// A null return, after polling with no new intent, ends the walk.
			intent = next();
		}
	}

	@SuppressWarnings("unchecked")
	private Activity start(Intent intent) throws Exception {
		// Only intents with a component reach here, because next() prints the others instead of
		// returning them.
		Class<?> c = Class.forName(intent.getComponent().getClassName());
		if (Service.class.isAssignableFrom(c)) {
			System.out.println("-- service " + c.getSimpleName() + " started");
			// Flags 0 and start id 1. The null return skips the HelpActivity check.
			Robolectric.buildService((Class<? extends Service>) c, intent).create().startCommand(0, 1);
			return null;
		}
		Activity screen = Robolectric.buildActivity((Class<? extends Activity>) c, intent).setup().get();
		System.out.println("== " + c.getSimpleName() + " \"" + screen.getTitle() + "\"");
		print(screen.getWindow().getDecorView(), "   ");
		return screen;
	}

	/** Waits up to 5 seconds (of the app's clock and of the background work) for the app's next step. */
	private Intent next() throws Exception {
		// Each round is 100 ms of looper time plus a 100 ms sleep for background threads; 50
		// rounds give the 5 seconds.
		for (int i = 0; i < 50; i++) {
			// Advances the main looper's clock and runs the messages that fall due.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog != mLastDialog && dialog.isShowing()) {
				mLastDialog = dialog;
				System.out.println("-- dialog \"" + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : "") + "\"");
				print(dialog.getWindow().getDecorView(), "   ");
			}
			// Only one intent is returned per call, services first; anything else stays queued for
			// the next call.
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				return service;
			}
			Intent activity = shadowOf(app).getNextStartedActivity();
			if (activity != null) {
				// Implicit intents, such as opening a link, are printed but not started, and
				// polling goes on.
				if (activity.getComponent() != null) {
					return activity;
				}
				System.out.println("-- opens " + activity.getDataString());
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static void print(View v, String indent) {
		// Returning here hides the whole subtree of an invisible view.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty EditText prints its hint in brackets instead of nothing.
			CharSequence text = t.getText().length() == 0 && t instanceof EditText ? "[" + t.getHint() + "]" : t.getText();
			if (text != null && text.length() > 0) {
				// Every line of multi-line text gets the same indent.
				System.out.println(indent + text.toString().replace("\n", "\n" + indent));
			}
		} else if (v instanceof ImageView && v.getContentDescription() != null) {
			System.out.println(indent + "(" + v.getContentDescription() + ")");
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent);
			}
		}
	}
}

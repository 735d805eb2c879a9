/*
 * Splash screen that decides where the app goes on start. When the installed versionCode differs
 * from the one stored in the default preferences, it records the new version, clears the
 * pending-update state, deletes any downloaded package and opens HelpActivity. Otherwise it either
 * offers a pending update through a managed, non-cancelable dialog or, after a short delay, opens
 * BJFILE and finishes.
 */
package com.alnorix.bestjoy.bjnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class JumpActivity extends Activity {

	private String apkFile;
	private static final int DIALOG_MUST_INSTALL = 100001;
	private static final int DIALOG_CONFIRM_INSTALL = 100002;
	private SharedPreferences prefs;
	private String TAG = "JumpActivity";
    /**
     * Taken from this class's Java package and passed to getPackageInfo, so it must equal the
     * app's package name or the lookup throws.
     */
    private final String PACKAGE_NAME = JumpActivity.class.getPackage().getName();

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.splash);
		// Fixed location of the downloaded update package; it is checked both here and in the
		// update dialog.
		apkFile = Environment.getExternalStorageDirectory() + "/bjnote.apk";
		showHelpOnFirstLaunch();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

	private void install() {
		Intent i = new Intent();
		// A VIEW intent with the package-archive MIME type on a file URI hands the package to the
		// system installer.
		i.setAction("android.intent.action.VIEW");
		i.setDataAndType(Uri.fromFile(new File(apkFile)),
				"application/vnd.android.package-archive");
		startActivity(i);
	}
	/**
     * Shows the help screen if this is the first time launching or the version has been updated
     */
    private void showHelpOnFirstLaunch() {
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    PACKAGE_NAME, 0);
            final int thisVersion = packageInfo.versionCode;
            prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);

            // Defaults to 0, so a first install differs from any non-zero versionCode; for
            // example, stored 5 with installed 6 shows help again.
            final int lastVersionShown = prefs.getInt(
            		"preferences_help_version_shown", 0);
            if (thisVersion != lastVersionShown) {
            	DebugLogger.logD(TAG, "showHelpOnFirstLaunch");
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("preferences_help_version_shown", thisVersion);
                // Install true with level 0 means no pending update, so the next start takes the
                // launchActivity path.
                editor.putBoolean("preferences_latest_version_install", true);
                editor.putLong("preferences_latest_version_level", 0l);//新用户安装，不用提示用户升级
				editor.commit();
				//首次启动后删除下载目录的apk文件
				File apk = new File(apkFile);
				if (apk.exists()) {
					apk.delete();
				}
				
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.setClassName(this, HelpActivity.class.getName());
                startActivity(intent);
                // This start ends at the help screen; BJFILE is not opened from here.
                finish();
            } else {
            	DebugLogger.logD(TAG, "not FirstLaunch");
            	// a pending update that was not installed yet is offered again
            	if (!prefs.getBoolean("preferences_latest_version_install", true)) {
            		if (prefs.getLong("preferences_latest_version_level", 0l) == 0) {
						showDialog(DIALOG_CONFIRM_INSTALL);
					} else {
						showDialog(DIALOG_MUST_INSTALL);
					}
            		
            	} else {
            		launchActivity();
				}
            	
                
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, only the stack trace is printed and the splash does not
            // move on.
            e.printStackTrace();
        }
    }
	
	private void launchActivity(){
		// The splash stays for the 2000 delay given to postDelay, then BJFILE opens and this
		// activity finishes.
		BJfileApp.getInstance().postDelay(new Runnable(){public void run() {
			Intent intent = new Intent(JumpActivity.this, BJFILE.class);
	        startActivity(intent);
	        finish();
		}}, 2000);
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog estDialog = null;
		switch(id)
		{
			case DIALOG_MUST_INSTALL:
			case DIALOG_CONFIRM_INSTALL:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.app_update_title)
					.setCancelable(false)
					.setMessage(R.string.app_update_not_install)
					.setPositiveButton(R.string.button_update_ok,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							File apk = new File(apkFile);
							if (apk.exists()) {
								install();
							} else {
								DebugLogger.logD(TAG, "apk not exist");
								// the stored version is the one whose package is gone: forget it, so that it is fetched again
								prefs.edit().remove("preferences_latest_version").commit();
								// Starts UpdateService; nothing here finishes the activity.
								Intent update = new Intent(JumpActivity.this, UpdateService.class);
			                	startService(update);
							}
						}});
				if (id == DIALOG_CONFIRM_INSTALL) {
					builder.setNegativeButton(R.string.button_update_no,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							// Marking the update as installed stops it being offered on later
							// starts, then the app goes on to BJFILE.
							prefs.edit().putBoolean("preferences_latest_version_install", true).commit();
							launchActivity();
						}});
				} else {
					builder.setNegativeButton(R.string.button_update_no,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							// Declining a required update finishes the splash without opening
							// BJFILE.
							finish();
						}});
				}
				
				estDialog = builder.create();
				break;
			}
			default:
				estDialog =  super.onCreateDialog(id);
				break;
		}
		return estDialog;
	}
}

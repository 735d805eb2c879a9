/*
 * On each start, a background thread compares the notice file's Last-Modified time with the stored
 * version timestamp. If it is newer, UpdateActivity is launched in a new task carrying that
 * timestamp; otherwise the service stops itself. When an update is found, UpdateActivity stops the
 * service later.
 */
package com.alnorix.bestjoy.bjnote;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UpdateService extends Service{
	private static String TAG = "UpdateService";
	public static String VERSITON = "version";	
	private long newVersion;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.v(TAG, "onStart");
		new Thread(){
			@Override
			public void run() {
				// Network access runs off the main thread.
				if(checkUpdate()){//需要更新
					Intent update = new Intent(UpdateService.this, UpdateActivity.class);
					// Required because the activity is started from a service context rather than
					// from an activity.
					update.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					update.putExtra(UpdateService.VERSITON, newVersion);
					startActivity(update);
				}else{//不需要更新
					stopSelf();
				}
			}
		}.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean checkUpdate(){
		boolean hasUpdate = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With nothing stored, this falls back to UpdateActivity.lastVersion.
		long latest = prefs.getLong("preferences_latest_version", UpdateActivity.lastVersion);
		newVersion = getLastModified();	
		Log.v(TAG, "latest=" + latest);
		Log.v(TAG, "newVersion=" + newVersion);
		if(newVersion > latest){
			hasUpdate = true;
		}	
		return hasUpdate;
	}

	private long getLastModified(){
		URL url;
		// The failure values 1 and 2, like the 0 URLConnection returns without a Last-Modified
		// header, are below lastVersion, so with the default baseline an unreachable server yields
		// no prompt.
		long timeStamp = 1;
		try{
			url = new URL(UpdateActivity.updateContentURL);
			URLConnection con = url.openConnection();		
			Log.v(TAG, "con.getLastModified()" + con.getLastModified());
			timeStamp = con.getLastModified();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.v(TAG, "MalformedURLException");
			timeStamp = 1;
		} catch (IOException e) {
			e.printStackTrace();
			Log.v(TAG, "IOException");
			timeStamp = 2;
		}
		return timeStamp;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}
}

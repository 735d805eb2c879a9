/*
 * Shows the device's first location fix in a dialog while keeping the screen lit. The constructor
 * takes a wake lock, starts GPS updates if GPS is enabled, and posts a network-provider fallback
 * to begin when the GPS window ends; handler tasks and a Timer stop each provider later.
 * onLocationChanged takes only the first fix, stops updates, cancels every pending task, closes
 * the waiting dialog and opens a result dialog whose buttons return to onClick. onCancel removes
 * updates, tasks and the lock. The constructor must run on a thread with a Looper, because new
 * Handler() binds to the current thread's looper.
 */
package com.alnorix.bestjoy.bjnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import com.alnorix.bestjoy.geo.GPSHandler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

class GPSDialogListener extends GPSHandler implements
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	private static final String TAG = "GPSDialogListener";
	/**
	 * Waiting dialog handed in by the caller; it is only dismissed here, once a fix arrives.
	 */
	private DialogInterface gps;
	private LocationManager lm;
	/**
	 * Last fix, used by Map and Copy; it stays 0 until onLocationChanged runs.
	 */
	private double lat;
	private double lont;
	private Activity activity;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Any value above 0 makes onLocationChanged return at once, so only the first fix is ever
	 * shown.
	 */
	private int isFirstChanged = 0;
	private Handler mHandler;
	private boolean gps_provider = true;
	private boolean network_provider = true;
	private boolean lastLocation_provider = true;
	private boolean result = false;
	/**
	 * Runs the network stop task; once setResult or onCancel has cancelled it, it cannot schedule
	 * again.
	 */
	private Timer mTimer = new Timer();
	/**
	 * Not assigned in this class, so every delay below adds 0; for example, the GPS stop runs
	 * 120000 ms after construction.
	 */
	private long millisTime;
	
	public GPSDialogListener(DialogInterface gps, final LocationManager lm, final Activity activity) {
		this.gps = gps;
		this.lm = lm;
		this.activity = activity;
		PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT keeps the screen lit while waiting, and ON_AFTER_RELEASE lets it stay on
        // briefly after release; the lock is held from here until a button press or cancel.
        mWakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ON_AFTER_RELEASE,
                TAG);
        mWakeLock.acquire();
        mHandler = new Handler(){};
		Log.v(TAG, "GPS_PROVIDER");
		if( lm.isProviderEnabled(LocationManager.GPS_PROVIDER) )
		{
			Log.v(TAG, "GPS_PROVIDER ok");
			// Updates come at most every 1000 ms with no minimum distance, and each one is
			// delivered to onLocationChanged.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
			lm.addGpsStatusListener(this);
			// stop listening to GPS after two minutes, on the main thread ahead of the network
			// fallback posted below for the same time, so that its removal cannot take the new updates
			mHandler.postDelayed(new Runnable(){
				public void run(){
					setGpsProvider(false);
					lm.removeUpdates(GPSDialogListener.this);
				}
			}, 120000 + millisTime);
		}else
		{
			// Without GPS, the network fallback below is posted with delay 0 instead of 120000 ms.
			gps_provider = false;
		}
		
		Log.v(TAG, "NETWORK_PROVIDER");
		if( lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
		{
			// fall back to the network provider once the GPS window has passed
			mHandler.postDelayed(new Runnable(){public void run() {
				Log.v(TAG, "NETWORK_PROVIDER ok");
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, GPSDialogListener.this);
				// The stop delay is chosen from gps_provider as it stands when this runnable runs,
				// not when it was posted.
				mTimer.schedule(new TimerTask(){
					public void run(){
						setNetworkProvider(false);
						lm.removeUpdates(GPSDialogListener.this);
					}
				}, (gps_provider ? millisTime + 180000 : millisTime + 120000));
			}}, (gps_provider ? millisTime + 120000 : 0));
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is one of the three result-dialog buttons wired in onLocationChanged.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Map centre 0,0 at zoom 4, queried with a fixed label and the fix; for example, lat
			// 39.9 and lont 116.4 end the URI with @39.9,116.4.
			intent.setData(Uri.parse("geo:0,0?z=4&q=谷歌地标@"
					+ lat + "," + lont));
			activity.startActivity(intent);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			onCancel(dialog);
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			ClipboardManager cm = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
			// Copies the fix as "lat,lont", for example "39.9,116.4".
			cm.setText(lat + "," +lont);
			Toast.makeText(activity, R.string.gps_go_other_tip, Toast.LENGTH_SHORT).show();
			break;
		}
		// Map and Copy end locating as Cancel does, which releases the lock in onCancel
		if (which != DialogInterface.BUTTON_NEGATIVE && mWakeLock != null) mWakeLock.release();

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		// removeUpdates drops this listener from every provider at once, GPS and network alike.
		lm.removeUpdates(this);
		// the pending network fallback and the providers' stop tasks go too
		mTimer.cancel();
		mHandler.removeCallbacksAndMessages(null);
		if(mWakeLock != null) 
        {
            mWakeLock.release();       
        }
	}
	
	private void setGpsProvider(boolean b)
	{
		gps_provider = b;
		Log.v(TAG, "setGpsProvider " + b);
	}
	private void setNetworkProvider(boolean b)
	{
		network_provider = b;
		Log.v(TAG, "setNetworkProvider " + b);
	}
	/**
	 * result is only written here; the cancellations stop both provider stop tasks and any pending
	 * fallback once a fix has been shown.
	 */
	private void setResult(boolean b)
	{
		result = b;
		mTimer.cancel();
		// the pending network fallback would schedule on the cancelled timer
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (isFirstChanged > 0) return;
		Geocoder gc = new Geocoder(activity, Locale.getDefault());
		// Without an address (none found, or no network for the lookup) the position is shown alone.
		StringBuilder sb = new StringBuilder();
		try {
			lat = location.getLatitude();
			lont = location.getLongitude();
			// lat and lont are stored before the lookup, so Map and Copy still work if it throws;
			// at most one address is requested.
			List<Address> lstAddress = gc.getFromLocation(location
					.getLatitude(), location.getLongitude(), 1);
			if (lstAddress.size() > 0) {
				Address adsLocation = lstAddress.get(0);
				// getMaxAddressLineIndex is inclusive, hence <=; it is -1 when there are no lines,
				// so the loop is then skipped.
				for (int i = 0; i <= adsLocation.getMaxAddressLineIndex(); i++) {
					sb.append(adsLocation.getAddressLine(i)).append(" ");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		sb.append("\n");
		sb.append(
				location.getLatitude() + "/" + location.getLongitude())
				.append("\n");
		sb.append("海拔:" + location.getAltitude()).append("\n");
		// Stopping updates and raising isFirstChanged before the dialog opens keeps a later fix
		// from opening a second one.
		lm.removeUpdates(this);
		isFirstChanged++;
		setResult(true);
		// Closes the waiting dialog; the new dialog sends all three buttons to this object's
		// onClick.
		gps.dismiss();
		new AlertDialog.Builder(activity).setTitle(
				R.string.gps_cur_location_title).setMessage(sb.toString())
				.setPositiveButton(activity.getString(R.string.gps_go_map), this)
				.setNegativeButton(R.string.gps_go_cancel, this).setNeutralButton(R.string.gps_go_other, this).show();
		
	}
}

/*
 * Shows the first location fix in a dialog, but only after a GPS satellite status has arrived and
 * its getMaxSatellites value is at least 3. onGpsStatusChanged keeps the latest status, and
 * onLocationChanged checks it, shifts the fix by a fixed offset, looks up an address and opens the
 * result dialog. onClick and onCancel handle that dialog's buttons. The wake lock comes from the
 * caller and is released when the user picks Map, Copy or Cancel.
 */
package com.alnorix.bestjoy.bjnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.alnorix.bestjoy.geo.GPSHandler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class GPSDialogListenerNew extends GPSHandler implements
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	private DialogInterface gps;
	private LocationManager lm;
	private double lat;
	private double lont;
	/**
	 * Null until the first satellite status event, so earlier fixes are ignored without stopping
	 * updates.
	 */
	private GpsStatus mGpsStatus;
	private int isFirstChanged = 0;
	private Activity activity;
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Only stores its arguments; no updates or listeners are registered here.
	 */
	public GPSDialogListenerNew(DialogInterface gps, final LocationManager lm, final Activity activity, PowerManager.WakeLock wl) {
		this.gps = gps;
		this.lm = lm;
		this.activity = activity;
		this.mWakeLock = wl;
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The query holds only the shifted coordinates, for example
			// geo:0,0?z=4&q=29.9982264,120.005002.
			intent.setData(Uri.parse("geo:0,0?z=4&q="
					+ lat + "," + lont));
			activity.startActivity(intent);
			if(mWakeLock != null) 
	        {
	            mWakeLock.release();
	        }
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			onCancel(dialog);
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			ClipboardManager cm = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
			cm.setText(lat + "," +lont);
			Toast.makeText(activity, R.string.gps_go_other_tip, Toast.LENGTH_SHORT).show();
			if(mWakeLock != null) 
	        {
	            mWakeLock.release();
	        }
			break;
		}

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		lm.removeUpdates(this);
		lm.removeGpsStatusListener(this);
		if(mWakeLock != null) 
        {
            mWakeLock.release();
        }
	}


	@Override
	public void onLocationChanged(Location location) {
		if (mGpsStatus != null && isFirstChanged <= 0) {
			// Fixes that fail this check are dropped while updates continue, so a later fix can
			// still pass.
			if(mGpsStatus.getMaxSatellites() >= 3) {
				Geocoder gc = new Geocoder(activity, Locale.getDefault());
				// Without an address (none found, or no network for the lookup) the position is shown alone.
				StringBuilder sb = new StringBuilder();
				try {
					// shift the raw fix by a fixed offset before lookup
					lat = location.getLatitude() - 0.0017736;
					// For example, 30.0/120.0 becomes 29.9982264/120.005002; the shifted pair
					// feeds the lookup, Map and Copy, while the message below still shows the raw
					// fix.
					lont = location.getLongitude() + 0.005002;
					List<Address> lstAddress = gc.getFromLocation(lat, lont, 1);
					if (lstAddress.size() > 0) {
						Address adsLocation = lstAddress.get(0);
						for (int i = 0; i <= adsLocation.getMaxAddressLineIndex(); i++) {
							sb.append(adsLocation.getAddressLine(i)).append(" ");
						}
						// Street and feature name follow the address lines, then the "about" text
						// from resources.
						sb.append(adsLocation.getThoroughfare()).append(" ");
						sb.append(adsLocation.getFeatureName()).append(activity.getString(R.string.gps_cur_location_about));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				sb.append("\n");
				sb.append(
						location.getLatitude() + "/" + location.getLongitude())
						.append("\n");
				sb.append("海拔:" + location.getAltitude()).append("\n");
				
				// Both listeners are removed before the dialog opens, so no further fixes or
				// status events arrive.
				lm.removeUpdates(this);
				lm.removeGpsStatusListener(this);
				gps.dismiss();
				new AlertDialog.Builder(activity).setTitle(
						R.string.gps_cur_location_title).setMessage(sb.toString())
						.setPositiveButton(activity.getString(R.string.gps_go_map), this)
						.setNegativeButton(R.string.gps_go_cancel, this).setNeutralButton(R.string.gps_go_other, this).show();
				
				// Counted after the dialog opens, so any later call skips the whole block.
				isFirstChanged++;
			}
		}
	}
	@Override
	public void onGpsStatusChanged(int event) {
		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
			// Passing null asks LocationManager for a new GpsStatus object on every satellite
			// event.
			mGpsStatus = lm.getGpsStatus(null);
		}
		
	}

}

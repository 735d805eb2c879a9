/*
 * An instance can be registered both for location updates and for GPS status events. Every
 * callback returns at once, so a plain instance receives events and discards them. The deprecation
 * warning is suppressed because GpsStatus.Listener is deprecated in the Android API.
 */
package com.alnorix.bestjoy.geo;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Base of the GPS dialog listeners: a LocationListener and GpsStatus.Listener whose callbacks do
 * nothing, so that a subclass overrides only the ones it needs.
 */
@SuppressWarnings("deprecation")
public class GPSHandler implements LocationListener, GpsStatus.Listener {

	public GPSHandler() {
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onGpsStatusChanged(int event) {
	}
}

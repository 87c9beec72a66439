package com.teldezo.tpms.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last known location of a provider.
 */
public class AppLocationService {

	private LocationManager mLocationManager;

	public AppLocationService(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * null when the provider is off or has no fix yet.
	 */
	@SuppressLint("MissingPermission")
	public Location getLocation(String provider) {
		if (!mLocationManager.isProviderEnabled(provider)) {
			return null;
		}
		return mLocationManager.getLastKnownLocation(provider);
	}
}

/*
 * Starts and stops device location updates and passes each new fix to registered listeners.
 * startGPS either calls requestUpdates at once, when fine location is already granted, or goes
 * through PermissionsHelper and calls it from the result callback. requestUpdates registers one
 * static LocationListener on every enabled provider, and stopGPS unregisters it and clears the
 * field so a later start registers again. The listener list and the updates field are static,
 * shared by all callers.
 */
package com.pelnobex.campusm.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.map.OnLocationPermissionGrantedListener;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

import java.util.ArrayList;

/**
 * Keeps cmApp.currentLocation current from the device's location providers while started, and
 * tells the registered listeners of each new location.
 */
public class LocationHelper {
	private static final String TAG = "LocationHelper";
	private static final String PREF_KEY = "_shouldCheckLocation";
	private static final ArrayList<cmGPSListener> listeners = new ArrayList<cmGPSListener>();
	private static LocationListener updates;

	/**
	 * Starts the updates when the location permission is held. Otherwise asks for it (with the
	 * rationale first when showRationale) and starts them once granted; the listener hears of a grant
	 * made now, or of a refusal.
	 */
	public static void startGPS(final Activity activity, final OnLocationPermissionGrantedListener listener, boolean showRationale) {
		if (PermissionsHelper.checkPermissionsNoPrompt(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
			requestUpdates(activity);
			return;
		}
		boolean asking = SharedPreferencesHelper.getBoolean(activity, PREF_KEY);
		PermissionsHelper.checkPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION, PREF_KEY,
				showRationale ? activity.getString(R.string.location_default_permission_rationale) : null,
				new OnPermissionRequestListener() {
					@Override
					public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
						// Any result, grant or refusal, sets the stored flag back to false.
						SharedPreferencesHelper.saveBoolean(activity, PREF_KEY, false);
						if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							requestUpdates(activity);
							listener.onRequestGranted();
						} else {
							listener.onPermissionDenied();
						}
					}
				});
		if (!asking) {
			listener.onPermissionDenied();
		}
	}

	private static synchronized void requestUpdates(Context context) {
		// Only one LocationListener is registered at a time, so repeated starts never add a second
		// set of updates.
		if (updates != null) {
			return;
		}
		final cmApp app = (cmApp) context.getApplicationContext();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		updates = new LocationListener() {
			public void onLocationChanged(Location location) {
				cmApp.currentLocation = location;
				// Iterates over a copy so a listener may add or remove listeners during its
				// callback without a ConcurrentModificationException.
				for (cmGPSListener gpsListener : new ArrayList<cmGPSListener>(listeners)) {
					gpsListener.onLocationChange(location);
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		try {
			app.updateCurrentLocation();
			for (String provider : manager.getProviders(true)) {
				// Asks for updates at least 5000 ms and 5 metres apart, delivered on the main
				// thread.
				manager.requestLocationUpdates(provider, 5000, 5, updates, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Dbg.e(TAG, "requestUpdates: " + e);
		}
	}

	public static synchronized void stopGPS(Activity activity) {
		if (updates != null) {
			((LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
			// Clearing the field lets the next requestUpdates register again.
			updates = null;
		}
	}

	public static void addcmGPSListener(cmGPSListener listener) {
		// A listener already in the list is not added twice, so it hears each location once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removecmGPSListener(cmGPSListener listener) {
		listeners.remove(listener);
	}
}

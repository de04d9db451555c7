package com.pelnobex.campusm.fragment.map;

/** The answer to LocationHelper.startGPS's request for the location permission. */
public interface OnLocationPermissionGrantedListener {
	/**
	 * Called when the location permission is refused; onRequestGranted is called when it is given.
	 */
	void onPermissionDenied();

	void onRequestGranted();
}

package com.google.android.gms.maps;

/** STAND-IN for Google Play services (Maps): the map's control settings, kept. */
public class UiSettings {
	private boolean myLocationButtonEnabled = true;
	private boolean allGesturesEnabled = true;
	private boolean zoomControlsEnabled = true;

	/**
	 * Values are only stored; the plain map view shows no controls.
	 */
	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}

package com.google.android.gms.location;

/** STAND-IN for Google Play services (location), which cannot run here: names its API. */
public class LocationServices {
	/**
	 * A plain Object here, not an Api as in Play services.
	 */
	public static final Object API = new Object();
}

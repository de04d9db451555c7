package com.pelnobex.councilm.object;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;

import java.io.IOException;
import java.util.HashMap;

/**
 * Postcodes of places.
 */
public class LocationHelper {
	private static final String TAG = "LocationHelper";

	/** A place by its latitude and longitude. */
	public static class LatLong {
		public final double lat;
		public final double lon;

		public LatLong(double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
		}
	}

	/**
	 * The postcode at the place: the device's geocoder's, else the council's (the app's server);
	 * null when neither knows one. Blocking.
	 */
	public static String getPostcodeFromLocation(double lat, double lon, Activity activity) {
		if (Geocoder.isPresent()) {
			try {
				// This asks for at most one result. A result without a postcode, or no result,
				// falls through to the server.
				for (Address address : new Geocoder(activity).getFromLocation(lat, lon, 1)) {
					if (address.getPostalCode() != null && !address.getPostalCode().isEmpty()) {
						return address.getPostalCode();
					}
				}
			} catch (IOException e) {
				// Only I/O failures fall back to the server. The geocoder's
				// IllegalArgumentException for an out-of-range latitude or longitude is passed on.
				Dbg.e(TAG, "geocoder: " + e);
			}
		}
		// This blocking call is also made when no geocoder is present. The coordinates go as plain
		// decimal strings, 51.5 becoming "51.5".
		HashMap<String, Object> response = ((cmApp) activity.getApplication()).callCouncilService(null, null, null,
				"getPostcodeFromLocation", "lat", String.valueOf(lat), "lon", String.valueOf(lon));
		return response == null ? null : (String) response.get("postcode");
	}
}

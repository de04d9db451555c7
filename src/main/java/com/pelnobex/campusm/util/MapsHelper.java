package com.pelnobex.campusm.util;

import android.location.Location;

import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Ordering rules for the maps a profile offers.
 */
public class MapsHelper {
	/**
	 * The profile's maps in the order they are offered: the default map first, then the nearest to
	 * the device's last known location (by the centre of each map's corners). Without a location the
	 * maps keep their order.
	 */
	public static ArrayList sortMapsByLocation(ArrayList maps, cmApp app) {
		final String defaultMapCode = app.startupData.get("defaultMapCode");
		final Location here = cmApp.currentLocation;
		// Sorts a copy, so the caller's list keeps its order.
		ArrayList sorted = new ArrayList(maps);
		Collections.sort(sorted, new Comparator<Object>() {
			public int compare(Object a, Object b) {
				boolean aDefault = ((HashMap) a).get("code").equals(defaultMapCode);
				boolean bDefault = ((HashMap) b).get("code").equals(defaultMapCode);
				if (aDefault != bDefault) {
					// The default map goes before every other map, whatever the distances.
					return aDefault ? -1 : 1;
				}
				// Without a location every other pair ties, and Collections.sort is stable, so
				// those maps keep their input order.
				return here == null ? 0 : Float.compare(distance(here, (HashMap) a), distance(here, (HashMap) b));
			}
		});
		return sorted;
	}

	/** Metres from the location to the centre of the map's corners. */
	static float distance(Location here, HashMap map) {
		// Corners are stored as strings. A tlLat of 51.0 and a brLat of 50.0 give a centre
		// latitude of 50.5.
		double lat = (Double.parseDouble((String) map.get("tlLat")) + Double.parseDouble((String) map.get("brLat"))) / 2;
		double lng = (Double.parseDouble((String) map.get("tlLong")) + Double.parseDouble((String) map.get("brLong"))) / 2;
		float[] result = new float[1];
		// distanceBetween writes the distance in metres into result[0].
		Location.distanceBetween(here.getLatitude(), here.getLongitude(), lat, lng, result);
		return result[0];
	}
}

package com.pelnobex.campusm.util;

import android.location.Location;

/** Hears of each new location of the device while LocationHelper's updates run. */
public interface cmGPSListener {
	void onLocationChange(Location location);
}

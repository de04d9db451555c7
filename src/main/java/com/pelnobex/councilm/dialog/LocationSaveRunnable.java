/*
 * Saves a latitude and longitude in the school dialog's shared preferences under "_LAT" and
 * "_LON", narrowing both to float; apply() writes to disk asynchronously, so run() returns without
 * waiting.
 */
package com.pelnobex.councilm.dialog;

import android.content.SharedPreferences;

import com.pelnobex.councilm.object.LocationHelper;

class LocationSaveRunnable implements Runnable {
    final LocationHelper.LatLong location;
    final SchoolDialog.LocationCallback owner;

    LocationSaveRunnable(SchoolDialog.LocationCallback owner, LocationHelper.LatLong location) {
        this.owner = owner;
        this.location = location;
    }

    public void run() {
        SharedPreferences.Editor editor = owner.schoolDialog.preferences.edit();
        editor.putFloat("_LAT", (float) location.lat);
        editor.putFloat("_LON", (float) location.lon);
        editor.apply();
    }
}

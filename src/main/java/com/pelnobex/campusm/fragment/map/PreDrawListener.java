package com.pelnobex.campusm.fragment.map;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.pelnobex.campusm.Dbg;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Once the Google map's view is about to be drawn (so it has its size), moves the camera onto the
 * pins: close in on a single one, else fitting them all. Runs once.
 */
class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	private final GoogleMapFragment fragment;
	private final ArrayList<HashMap> locations;

	PreDrawListener(GoogleMapFragment fragment, ArrayList<HashMap> locations) {
		this.fragment = fragment;
		this.locations = locations;
	}

	public boolean onPreDraw() {
		View view = fragment.mapFragment.getView();
		if (view != null) {
			// Removed first so the camera moves only once.
			view.getViewTreeObserver().removeOnPreDrawListener(this);
		}
		if (fragment.googleMap != null && locations.size() > 0) {
			try {
				if (fragment.singleLatLng != null) {
					fragment.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fragment.singleLatLng, 16));
				} else {
					// newLatLngBounds needs the map to have a size and throws
					// IllegalStateException otherwise; the camera is then left as it is. 40 is the
					// padding in pixels.
					fragment.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(fragment.bounds, 40));
				}
			} catch (IllegalStateException e) {
				Dbg.e("PreDrawListener", "camera: " + e);
			}
		}
		// Returning true lets this draw go ahead.
		return true;
	}
}

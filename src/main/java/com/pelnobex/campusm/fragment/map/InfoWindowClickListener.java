/*
 * Finds the tapped marker's row in the location list by its coordinates. It then opens that
 * position with the row's posCode and the fragment's map code.
 */
package com.pelnobex.campusm.fragment.map;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelnobex.campusm.activity.FragmentHolder;

import java.util.ArrayList;
import java.util.HashMap;

/** A tap on a pin's info window opens the position (22) whose pin it is. */
class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
	private final GoogleMapFragment fragment;
	private final ArrayList<HashMap> locations;

	InfoWindowClickListener(GoogleMapFragment fragment, ArrayList<HashMap> locations) {
		this.fragment = fragment;
		this.locations = locations;
	}

	public void onInfoWindowClick(Marker marker) {
		for (HashMap location : locations) {
			// Both the stored text and the marker's double are compared as floats, so only float
			// precision has to agree. The first matching row wins, and a tap that matches no row
			// does nothing.
			if (Float.parseFloat((String) location.get("latitude")) == (float) marker.getPosition().latitude
					&& Float.parseFloat((String) location.get("longitude")) == (float) marker.getPosition().longitude) {
				Bundle b = new Bundle();
				b.putString("posCode", (String) location.get("posCode"));
				b.putString("mapCode", fragment.mapCode);
				((FragmentHolder) fragment.getActivity()).navigate(22, b);
				return;
			}
		}
	}
}

package com.google.android.gms.maps;

/** STAND-IN for Google Play services (Maps): is handed the map once it can be used. */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}

package com.pelnobex.campusm.fragment;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.pelnobex.campusm.Dbg;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address at the picker's crosshair (the camera's target) with the platform's Geocoder,
 * off the UI thread, and shows it under the map. The picked address always holds the crosshair's
 * point; where the Geocoder knows no address it has no lines and the point is shown.
 */
class AddressLookupTask implements Runnable {
	private final LocationPicker picker;

	AddressLookupTask(LocationPicker picker) {
		this.picker = picker;
	}

	public void run() {
		// A detached fragment, or a map without a target yet, gives no lookup.
		Activity activity = picker.getActivity();
		LatLng target = picker.cameraTarget;
		if (activity == null || target == null) {
			return;
		}
		Address found = new Address(Locale.getDefault());
		try {
			// At most one address is asked for. An IOException leaves the empty address, which is
			// still shown.
			List<Address> addresses = new Geocoder(activity).getFromLocation(target.latitude, target.longitude, 1);
			if (addresses != null && !addresses.isEmpty()) {
				found = addresses.get(0);
			}
		} catch (IOException e) {
			Dbg.e("AddressLookupTask", "getFromLocation: " + e);
		}
		// This is set after the lookup, so even a found address holds the crosshair's exact point.
		found.setLatitude(target.latitude);
		found.setLongitude(target.longitude);
		final Address address = found;
		// The picker's fields change only on the handler's thread.
		picker.handler.post(new Runnable() {
			public void run() {
				picker.address = address;
				picker.addressText.setText(textOf(address));
			}
		});
	}

	/** The address as the picker shows it: its lines, or its point where it has none. */
	static String textOf(Address address) {
		StringBuilder text = new StringBuilder();
		// The maximum index is -1 for an address with no lines, so the loop doesn't run.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			text.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
		}
		if (text.length() == 0) {
			// Locale.US keeps the decimal point a dot: 51.5 and -0.12 give "51.50000, -0.12000".
			text.append(String.format(Locale.US, "%.5f, %.5f", address.getLatitude(), address.getLongitude()));
		}
		return text.toString();
	}
}

package com.pelnobex.campusm.GUIElement;

import android.location.Address;
import android.os.Parcelable;

/**
 * Is told of the location picked in LocationPicker, or that the picking was cancelled. It travels to
 * the picker in its arguments, so it is Parcelable. params is what the opener passed with it.
 */
public interface ILocationPickupListener extends Parcelable {
	void onPickupLocation(Address address, String params);

	void onCancelLocationPickup(String params);
}

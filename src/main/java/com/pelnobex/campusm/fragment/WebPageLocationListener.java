package com.pelnobex.campusm.fragment;

import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.pelnobex.campusm.GUIElement.ILocationPickupListener;

/**
 * Answers the web page that opened LocationPicker (campusm://locationpicker): the browser's page address, when the
 * browser shows again, becomes that page with the query address=the picked place's address (as the picker shows it)
 * and params=what the page gave; a cancel gives the params alone. The page's own query is left off: params carry
 * what the page keeps. It lives in this process only, so nothing of it is written to a parcel.
 */
public class WebPageLocationListener implements ILocationPickupListener {
	private final Bundle browserArgs;
	private final String page;

	/** browserArgs: the arguments of the Browser showing the page; page: the page's address. */
	public WebPageLocationListener(Bundle browserArgs, String page) {
		this.browserArgs = browserArgs;
		this.page = page;
	}

	public void onPickupLocation(Address address, String params) {
		answer(address == null ? null : AddressLookupTask.textOf(address), params);
	}

	public void onCancelLocationPickup(String params) {
		answer(null, params);
	}

	private void answer(String address, String params) {
		// clearQuery drops the page's own query; only params carry the page's state back.
		Uri.Builder answer = Uri.parse(page).buildUpon().clearQuery();
		if (address != null) {
			// appendQueryParameter encodes the value, so spaces or & in the address do not split
			// the query.
			answer.appendQueryParameter("address", address);
		}
		if (params != null) {
			answer.appendQueryParameter("params", params);
		}
		// Only the Browser's arguments change here; nothing is loaded until the browser shows
		// again.
		browserArgs.putString(Browser.ARG_URL, answer.build().toString());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	}
}

/*
 * A tap hands the item's telNo value to the detail's manageCall. The value is read from the map
 * given at construction each time the view is tapped.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

import java.util.HashMap;

/** A phone number: the dialler with the number. */
class DirectoryPhoneClickListener implements View.OnClickListener {
	private final DirectoryDetail detail;
	private final HashMap<String, Object> item;

	DirectoryPhoneClickListener(DirectoryDetail detail, HashMap<String, Object> item) {
		this.detail = detail;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// A missing key gives null, which the cast passes on unchanged.
		detail.manageCall((String) item.get("telNo"));
	}
}

/*
 * A tap hands the item's emailAddress value to the detail's manageSendEmail. The value is read
 * from the map given at construction each time the view is tapped.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

import java.util.HashMap;

/** An e-mail address: a message to it. */
class DirectoryEmailClickListener implements View.OnClickListener {
	private final DirectoryDetail detail;
	private final HashMap<String, Object> item;

	DirectoryEmailClickListener(DirectoryDetail detail, HashMap<String, Object> item) {
		this.detail = detail;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// A missing key gives null, which the cast passes on unchanged.
		detail.manageSendEmail((String) item.get("emailAddress"));
	}
}

/*
 * Keeps a title and message until it runs, then shows them in an alert whose single OK button only
 * closes it.
 */
package com.pelnobex.campusm.fragment.map;

import androidx.appcompat.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

/** Shows a message over the campus map; run on the UI thread. */
class AlertMessageRunnable implements Runnable {
	private final CampusMapFragment fragment;
	private final String title;
	private final String message;

	AlertMessageRunnable(CampusMapFragment fragment, String title, String message) {
		this.fragment = fragment;
		this.title = title;
		this.message = message;
	}

	public void run() {
		// Skipped once the fragment is detached, because the dialog needs the activity as its
		// context.
		if (fragment.getActivity() != null) {
			new AlertDialog.Builder(fragment.getActivity()).setTitle(title).setMessage(message)
					.setPositiveButton(DataHelper.getDatabaseString(fragment.getString(R.string.lp_OK)), null).show();
		}
	}
}

/*
 * Dismisses the dialog whose button was clicked, whichever button it was.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

/** Closes the touch points' help. */
class DialogOkListener implements DialogInterface.OnClickListener {
	DialogOkListener(TouchPoints touchPoints) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

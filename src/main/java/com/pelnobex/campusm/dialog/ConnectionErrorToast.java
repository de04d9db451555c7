/*
 * Runnable that shows a long toast saying the server could not be reached, using the feedback
 * dialog's activity as its context.
 */
package com.pelnobex.campusm.dialog;

import android.widget.Toast;

class ConnectionErrorToast implements Runnable {

	final FeedbackDialog dialog;


	ConnectionErrorToast(FeedbackDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		Toast.makeText(dialog.getActivity(), "Could not connect to server. Please try again later.", Toast.LENGTH_LONG).show();
	}
}

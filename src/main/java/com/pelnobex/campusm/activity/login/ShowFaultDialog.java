/*
 * Shows the server reply's faultstring as sent, not looked up through getDatabaseString, on the
 * credentials screen, with an OK button that only closes it.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

/** The server's fault, as its faultstring tells it. Runs on the UI thread. */
class ShowFaultDialog implements Runnable {
	final HomeViewSetupUniversityCredentials credentials;
	/**
	 * faultstring must be a String or absent, or the cast fails.
	 */
	final HashMap reply;

	ShowFaultDialog(HomeViewSetupUniversityCredentials credentials, HashMap reply) {
		this.credentials = credentials;
		this.reply = reply;
	}

	@Override
	public void run() {
		new AlertDialog.Builder(credentials)
		.setMessage((String) reply.get("faultstring"))
		.setPositiveButton(DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK)), null)
		.show();
	}
}

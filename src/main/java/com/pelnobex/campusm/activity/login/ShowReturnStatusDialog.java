package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

/** An error status of the server other than not authorised, as its desc tells it. Runs on the UI thread. */
class ShowReturnStatusDialog implements Runnable {
	final HomeViewSetupUniversityCredentials credentials;
	final HashMap reply;

	ShowReturnStatusDialog(HomeViewSetupUniversityCredentials credentials, HashMap reply) {
		this.credentials = credentials;
		this.reply = reply;
	}

	@Override
	public void run() {
		// The reply must hold a returnStatus map, or the cast fails. Its desc is shown as sent.
		new AlertDialog.Builder(credentials)
		.setMessage((String) ((HashMap) reply.get("returnStatus")).get("desc"))
		.setPositiveButton(DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK)), null)
		.show();
	}
}

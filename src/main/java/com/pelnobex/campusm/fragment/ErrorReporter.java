package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

/**
 * Posted to the UI thread when updatePerson answered with a fault, or failed (the connection
 * error): shows its faultstring.
 */
class ErrorReporter implements Runnable {
	final SettingsProfile profile;
	final HashMap reply;

	ErrorReporter(SettingsProfile profile, HashMap reply) {
		this.profile = profile;
		this.reply = reply;
	}

	@Override
	public void run() {
		// Builds a dialog, so it must run on the UI thread. A reply without faultstring shows the
		// text null.
		new AlertDialog.Builder(profile.getActivity())
				.setMessage(String.valueOf(reply.get("faultstring")))
				.setPositiveButton(DataHelper.getDatabaseString(profile.getString(R.string.lp_OK)), null)
				.show();
	}
}

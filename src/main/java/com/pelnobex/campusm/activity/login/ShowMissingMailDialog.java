package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

/** The login gave no e-mail address, which the app's set-up needs. Runs on the UI thread. */
class ShowMissingMailDialog implements Runnable {
	final HomeViewSetupUniversityCredentials credentials;

	ShowMissingMailDialog(HomeViewSetupUniversityCredentials credentials) {
		this.credentials = credentials;
	}

	@Override
	public void run() {
		// The dialog uses the activity as its context; the OK button has no listener and only
		// dismisses.
		new AlertDialog.Builder(credentials)
		.setMessage(DataHelper.getDatabaseString(credentials.getString(R.string.lp_login_missing_mail)))
		.setPositiveButton(DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK)), null)
		.show();
	}
}

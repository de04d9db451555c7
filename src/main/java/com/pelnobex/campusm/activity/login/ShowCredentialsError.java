package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

/** The saved username and password could not be read back for the login. Runs on the UI thread. */
class ShowCredentialsError implements Runnable {
	final HomeViewSetupUniversityCredentials credentials;

	ShowCredentialsError(HomeViewSetupUniversityCredentials credentials) {
		this.credentials = credentials;
	}

	@Override
	public void run() {
		// The dialog is built on the activity, so it must still be showing. The OK button only
		// dismisses it (null listener).
		new AlertDialog.Builder(credentials)
		.setMessage(DataHelper.getDatabaseString(credentials.getString(R.string.lp_login_credentials_error)))
		.setPositiveButton(DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK)), null)
		.show();
	}
}

package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

/** The server did not accept the username and password. Runs on the UI thread. */
class ShowNotAuthorisedDialog implements Runnable {
	final HomeViewSetupUniversityCredentials credentials;

	ShowNotAuthorisedDialog(HomeViewSetupUniversityCredentials credentials) {
		this.credentials = credentials;
	}

	@Override
	public void run() {
		// The dialog uses the activity as its context; the OK button has no listener and only
		// dismisses.
		new AlertDialog.Builder(credentials)
		.setMessage(DataHelper.getDatabaseString(credentials.getString(R.string.lp_login_not_authorised)))
		.setPositiveButton(DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK)), null)
		.show();
	}
}

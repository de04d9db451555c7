package com.pelnobex.campusm.fragment;

/**
 * Posted to the UI thread after every updatePerson call: closes the progress dialog.
 */
class HideProgressTask implements Runnable {
	final SettingsProfile profile;

	HideProgressTask(SettingsProfile profile) {
		this.profile = profile;
	}

	@Override
	public void run() {
		// The null check lets this run again, or after the dialog is already gone, without
		// failing.
		if (profile.progressDialog != null) {
			profile.progressDialog.dismiss();
			SettingsProfile.clearProgressDialog(profile, null);
		}
	}
}

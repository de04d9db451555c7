package com.pelnobex.campusm.activity.login;

import android.view.View;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

/**
 * Runs on a worker thread once SetupTask has set the person up for the chosen profile: downloads
 * the profile's data, then doPreSeed fills the progress bar with the menu images and opens home.
 * When the download fails, the login form comes back and the chosen profile is dropped from the
 * recents.
 */
class ProfileSwitchTask implements Runnable {
	final ProfileChooser profileChooser;
	final cmApp app;

	ProfileSwitchTask(ProfileChooser profileChooser, cmApp app) {
		this.profileChooser = profileChooser;
		this.app = app;
	}

	@Override
	public void run() {
		final HomeViewSetupUniversityCredentials credentials = profileChooser.credentials;
		// doStartup runs on this worker thread. A false result means the download failed, so the
		// UI changes go through runOnUiThread.
		if (app.doStartup(credentials, true, true)) {
			credentials.doPreSeed();
		} else {
			credentials.runOnUiThread(new Runnable() {
				public void run() {
					// Hiding the splash and showing the action bar brings the login form back.
					credentials.findViewById(R.id.rlSplashContainer).setVisibility(View.GONE);
					credentials.getSupportActionBar().show();
					profileChooser.selectProfile(app, app.profileId);
				}
			});
		}
	}
}

/*
 * Runs the application's setup for the single chosen profile off the UI thread, then starts the
 * profile switch or undoes it. doInBackground passes the activity's stored first name, last name,
 * mail, randompassword and rolesLoadFailed values to cmApp.doSetup and records the result;
 * onPostExecute, on the UI thread, shows the splash and a non-cancellable progress dialog and
 * starts ProfileSwitchTask on a new thread, or calls selectProfile with the previous id when setup
 * failed.
 */
package com.pelnobex.campusm.activity.login;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

class SetupTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Written in doInBackground and read in onPostExecute.
	 */
	boolean setupSucceeded = false;
	final ProfileChooser profileChooser;
	final cmApp app;
	final String previousProfileId;

	SetupTask(ProfileChooser profileChooser, cmApp app, String previousProfileId) {
		super();
		this.profileChooser = profileChooser;
		this.app = app;
		this.previousProfileId = previousProfileId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		setupSucceeded = app.doSetup(profileChooser.credentials, profileChooser.credentials.userAttributes.get("first_name"),
				profileChooser.credentials.userAttributes.get("last_name"), profileChooser.credentials.userAttributes.get("mail"),
				profileChooser.credentials.userAttributes.get("randompassword"), true, Boolean.valueOf(profileChooser.credentials.userAttributes.get("rolesLoadFailed")));

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		//lets run the profileSwitchTask
		if(setupSucceeded) {
			HomeViewSetupUniversityCredentials credentials = profileChooser.credentials;
			// The login dialog is closed and replaced with a horizontal one starting at 0.
			if(credentials.progressDialog != null){
				try{
					credentials.progressDialog.dismiss();
					credentials.progressDialog = null;
				} catch(Exception e){} //Do nothing	
			}
			credentials.runOnUiThread(credentials.showSplashRunnable);
			credentials.progressDialog = new ProgressDialog(credentials);
			credentials.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			credentials.progressDialog.setTitle(DataHelper.getDatabaseString(credentials.getString(R.string.lp_pleaseWait)));
			credentials.progressDialog.setMessage(DataHelper.getDatabaseString(credentials.getString(R.string.lp_configuring_app)));
			credentials.progressDialog.setCancelable(false);
			credentials.progressDialog.setProgress(0);
			credentials.progressDialog.show();
			new Thread(new ProfileSwitchTask(profileChooser, app)).start();
		} else
			profileChooser.selectProfile(app, previousProfileId);
	}
}

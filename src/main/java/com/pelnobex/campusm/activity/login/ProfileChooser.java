/*
 * Runs on the UI thread after a login reply with a mail value, chooses which profiles of the group
 * the user may open and acts on how many remain. For an AUTHGROUP group a profile is kept when it
 * lists no matching roles or shares one with the user's roles; other group types keep every
 * profile. No match shows an error, one match switches the application to that profile and starts
 * SetupTask when online, and several open HomeViewProfileAvailableProfile with the user's details.
 * selectProfile puts back an earlier profile id when a switch cannot go ahead.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import app.helpers.text.TextAndDataHelpers;

class ProfileChooser implements Runnable{
	final HomeViewSetupUniversityCredentials credentials;

	ProfileChooser(HomeViewSetupUniversityCredentials homeViewSetupUniversityCredentials) {
		credentials = homeViewSetupUniversityCredentials;
	}

	/**
	 * Called with the previous profile id: removes the recent entry of the current profileId,
	 * restores the old id, reloads its startup data and language pack, warns when offline and
	 * closes any dialog.
	 */
	final void selectProfile(cmApp app, String profileId){
		app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
		app.profileId = profileId;

		app.startupData = app.dh.getStartupData(profileId);

		app.switchLanguagePack();	
		// The warning is posted with runOnUiThread so this also works when called off the UI
		// thread.
		if (!NetworkHelper.isNetworkConnected(credentials)){	
			credentials.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					new AlertDialog.Builder(credentials)
					.setMessage(DataHelper.getDatabaseString(credentials.getString(R.string.lp_mustBeOnline_toProfile_thisProfile)))
					.setPositiveButton(DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK)), null)
					.show();
				}

			});
		}

		if(credentials.progressDialog != null){
			try{
				credentials.progressDialog.dismiss();
				credentials.progressDialog = null;
			} catch(Exception e){} //Do nothing	
		}

	}
	@Override
	public void run() {
		cmApp app= (cmApp)credentials.getApplication();
		ArrayList profiles;
		// profiles may be a list or a map whose values are used; for a map the order follows
		// HashMap iteration.
		if (credentials.profileGroup.get("profiles") instanceof ArrayList){
			profiles = (ArrayList)credentials.profileGroup.get("profiles");	
		} else {
			profiles = new ArrayList();
			profiles.addAll(((HashMap)credentials.profileGroup.get("profiles")).values());
		}
		ArrayList profileSubset = new ArrayList();
		if (((String)credentials.profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP")){
			for (int i=0; i< profiles.size(); i++){
				HashMap profile = (HashMap)profiles.get(i);
				ArrayList matchingRoles= new ArrayList();
				// matchingRoles may be a list or a single map with one roleName; a missing entry
				// leaves the list empty, so the profile is kept.
				if (profile.containsKey("matchingRoles")){
					if (profile.get("matchingRoles") instanceof ArrayList){
						matchingRoles = (ArrayList) profile.get("matchingRoles");	
					} else {
						matchingRoles = new ArrayList();
						if (profile.get("matchingRoles") instanceof HashMap){
							matchingRoles.add(((HashMap)profile.get("matchingRoles")).get("roleName"));
						} 
					}
				}
				if (matchingRoles.size() > 0){
					boolean foundIt = false;
					// Both loops stop at the first shared role, so a profile is added once; user
					// roles [staff, student] against profile roles [student] add it once.
					for (String userRole :(ArrayList<String>)credentials.userRoles){
						for (String profileRole :(ArrayList<String>)matchingRoles){
							if (userRole.equals(profileRole)){
								profileSubset.add(profile);
								foundIt = true;
								break;
							} 	
						}
						if(foundIt == true) break;
					}
				} else {
					profileSubset.add(profile);
				}
			}	
		} else {
			//Just make a copy
			profileSubset = new ArrayList(profiles);
		}
		// A copy of the roles is kept on the application.
		app.userAppRoles = new ArrayList<String>(credentials.userRoles);
		// loginBusy is cleared here rather than through dismissProgressRunnable.
		credentials.loginBusy = false;
		if (profileSubset.size() < 1) {
			if(credentials.progressDialog != null){
				try{
					credentials.progressDialog.dismiss();
					credentials.progressDialog = null;
				} catch(Exception e){} //Do nothing	
			}
			// A non-null showError other than "Y" shows nothing; a null one shows the group's
			// authFailureMessage.
			if (credentials.showError!= null){
				if(credentials.showError.equalsIgnoreCase("Y")){
					new AlertDialog.Builder(credentials)
					.setMessage(credentials.errorMessage)
					.setPositiveButton(DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK)), null)
					.show();
				}
			} else {
				new AlertDialog.Builder(credentials)
				.setMessage((String)credentials.authAccess.get("authFailureMessage"))
				.setPositiveButton(DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK)), null)
				.show();
			}
		} else if (profileSubset.size() == 1){
			//Don't ask them which one, just set up profile
			app.hasUsedLDAPProfile = true;

			// Kept so SetupTask, or the offline branch, can go back to it.
			String origProfileId = app.profileId;
			app.profileId = (String)((HashMap)profileSubset.get(0)).get("profileId");

			// Adds a recent entry for the new id; selectProfile removes it again if the switch is
			// undone.
			RecentProfile recentProfile = new RecentProfile();	
			TextAndDataHelpers.setProfileIdAndDate(recentProfile, app.profileId);
			recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
			app.getRecentManager().insertRecentProfile(recentProfile);

			String splashURL = app.getSplashURLByProfileID(app.profileId);
			// The splash image is loaded into the splash view, which showSplashRunnable reveals
			// later.
			if (splashURL != null && !splashURL.equals("")){
				ImageLoader imageLoader= new ImageLoader(credentials,320);
				ImageView splashImg= credentials.findViewById(R.id.splash);
				splashImg.setTag(splashURL);
				imageLoader.DisplayImage(splashURL, credentials, splashImg);
				splashImg.requestLayout();
			}

			app.startupData = app.dh.getStartupData(app.profileId);

			app.switchLanguagePack();
			// Feed list and its timestamp are reset for the new profile.
			app.availableFeeds= null;
			app.availableFeedsLUD= 0;
			if (NetworkHelper.isNetworkConnected(credentials)){
				new SetupTask(ProfileChooser.this, app, origProfileId).execute();
			} else {
				// Offline, the switch is undone at once.
				selectProfile(app, origProfileId);
			}

		} else {
			if(credentials.progressDialog != null){
				try{
					credentials.progressDialog.dismiss();
					credentials.progressDialog = null;
				} catch(Exception e){} //Do nothing	
			}
			Intent intent = new Intent(credentials, HomeViewProfileAvailableProfile.class);
			// The group's index lets the next screen find the group the same way onCreate does.
			intent.putExtra("profileGroupIndex", app.profileGroups.indexOf(credentials.profileGroup));
			intent.putExtra("email", (String)credentials.userAttributes.get("mail"));
			intent.putExtra("firstname", (String)credentials.userAttributes.get("first_name"));
			intent.putExtra("lastname", (String)credentials.userAttributes.get("last_name"));
			intent.putExtra("password", (String)credentials.userAttributes.get("randompassword"));
			// rolesLoadFailed was stored as a string and is sent as a boolean.
			intent.putExtra("rolesLoadFailed", Boolean.valueOf((String)credentials.userAttributes.get("rolesLoadFailed")));
			credentials.startActivity(intent);
		}
	}

}

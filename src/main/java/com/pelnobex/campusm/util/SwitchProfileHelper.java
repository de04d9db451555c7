package com.pelnobex.campusm.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.recent.RecentProfile;

import java.util.HashMap;

import app.helpers.text.TextAndDataHelpers;

/**
 * Switches the app to another profile. Online, the person is set up for it (a profile used before
 * keeps its person) and its data downloads under a progress dialog (SwitchProfileLoginTask, then
 * StartupRunnable), then home opens; when
 * that fails, the previous profile comes back. Offline, only a profile whose data was downloaded
 * before can be opened, from that data.
 */
public class SwitchProfileHelper {
	private static final String TAG = "SwitchProfileHelper";

	/** The person the profile is set up for; without an e-mail address the person is anonymous. */
	public static class Profile {
		public String firstName;
		public String surname;
		public String email;
		/** The app password; unset, the app's current one. */
		public String password;
	}

	public Context context;
	public Activity activity;
	public ProgressDialog dialog;
	public final Profile profile = new Profile();
	final cmApp app;
	private String previousProfileId;

	public SwitchProfileHelper(Activity activity) {
		this.activity = activity;
		this.context = activity;
		this.app = (cmApp) activity.getApplication();
	}

	/** The index of the current profile's group when that group is of the type, else -1. */
	public int isCurrentProfile(String groupType) {
		HashMap<String, Object> group = app.getProfileGroupByProfileID(app.profileId);
		// The index is into app.profileGroups, so it is only good while that list is unchanged.
		return group != null && groupType.equalsIgnoreCase((String) group.get("type")) ? app.profileGroups.indexOf(group) : -1;
	}

	/**
	 * Switches to the profile for the person in {@link #profile}. Without an e-mail address there, a
	 * profile used before keeps the person kept for it, as Recents does, and only its data downloads.
	 */
	public void switchProfile(String profileId) {
		// An e-mail address in profile always means a login. Otherwise a profile that finished
		// start-up before skips login and only downloads.
		if (profile.email == null && app.profileDoneStartup.containsKey(profileId)) {
			switchProfile(profileId, new Runnable() {
				public void run() {
					// This runs on the switch thread, so the download blocks there and not on the
					// UI thread.
					app.refreshState();
					new StartupRunnable(SwitchProfileHelper.this, app).run();
				}
			});
		} else {
			switchProfile(profileId, new SwitchProfileLoginTask(this));
		}
	}

	/**
	 * Switches to the profile; online, login runs on a worker thread and sets the person up through
	 * switchToProfile.
	 */
	public void switchProfile(String profileId, Runnable login) {
		boolean online = NetworkHelper.isNetworkConnected(context);
		// Offline, a profile with no stored start-up data cannot open. The dialog shows and
		// nothing else changes.
		if (!online && !app.profileDoneStartup.containsKey(profileId)) {
			activity.runOnUiThread(new InternetRequiredDialogTask(this));
			return;
		}
		// Kept before app.profileId changes, so onStartupFailed can switch back to it.
		previousProfileId = app.profileId;
		app.profileId = profileId;
		RecentProfile recentProfile = new RecentProfile();
		TextAndDataHelpers.setProfileIdAndDate(recentProfile, profileId);
		recentProfile.setDesc(app.getProfileDescriptionByProfileID(profileId));
		// The recent entry goes in before the download. onStartupFailed takes it out again.
		app.getRecentManager().insertRecentProfile(recentProfile);
		if (online) {
			if (profile.password == null) {
				// An unset password falls back to the app's current one.
				profile.password = app.password;
			}
			// The dialog is shown before the thread starts, because switchToProfile and doPreSeed
			// dismiss it from that thread's work.
			dialog = ProgressDialog.show(activity, DataHelper.getDatabaseString(context.getString(R.string.lp_pleaseWait)),
					DataHelper.getDatabaseString(context.getString(R.string.lp_configuring_app)), true);
			new Thread(login, "switchProfile").start();
		} else {
			// The offline order is: state, then the stored start-up data, then the language pack
			// from that data, then save, then home.
			app.refreshState();
			app.startupData = app.dh.getStartupData(profileId);
			app.switchLanguagePack();
			app.saveState();
			openHome();
		}
	}

	/** Sets the person up for the current profile, then downloads its data. Blocking. */
	public static void switchToProfile(final SwitchProfileHelper helper, String firstName, String surname, String email,
			String password, boolean rolesLoadFailed) {
		if (helper.app.doSetup(helper.activity, firstName, surname, email, password, false, rolesLoadFailed)) {
			new StartupRunnable(helper, helper.app).run();
		} else {
			// A failed setup is rolled back on the UI thread, because that is where the dialog is
			// dismissed.
			helper.activity.runOnUiThread(new Runnable() {
				public void run() {
					helper.dialog.dismiss();
					helper.onStartupFailed(null);
				}
			});
		}
	}

	/** The profile's data is in: its menu images are fetched, then home opens. Blocking. */
	public void doPreSeed() {
		// This blocks on the image fetch, so it must run off the UI thread. Home opens only after
		// the fetch.
		app.doPreSeedImages(activity, dialog);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
				openHome();
			}
		});
	}

	/** The switch failed: the previous profile is current again, and the person is told. */
	public void onStartupFailed(Exception e) {
		Dbg.e(TAG, "switch to " + app.profileId + " failed: " + e);
		// If the switch was to the profile that was already current, its recent entry stays.
		if (!app.profileId.equals(previousProfileId)) {
			app.getRecentManager().deleteRecentProfileAndMenuItem(app.profileId);
		}
		app.profileId = previousProfileId;
		app.refreshState();
		// The previous profile's start-up data is reloaded before its language pack, which is
		// taken from it.
		app.startupData = app.dh.getStartupData(previousProfileId);
		app.switchLanguagePack();
		new InternetRequiredDialogFromContextTask(this).run();
	}

	private void openHome() {
		Intent intent = new Intent(activity, FragmentHolder.class);
		// CLEAR_TOP and NEW_TASK, followed by finish(), mean Back does not return to the switching
		// screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}

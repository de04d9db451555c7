package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.helpers.text.TextAndDataHelpers;

/**
 * The choice of profile group. A group without authAccess goes straight to its profile (a choice
 * when it has several): the person is set up, the profile's data downloads, and home opens.
 */
public class HomeViewProfileGroups extends AppCompatActivity {
	private cmApp app;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_groups);
		app = (cmApp) getApplication();
		setTitle(DataHelper.getDatabaseString(getString(R.string.lp_choose_profile)));
		List<String> names = new ArrayList<String>();
		for (Object group : app.profileGroups) {
			names.add((String) ((HashMap<String, Object>) group).get("description"));
		}
		ListView list = (ListView) findViewById(R.id.lvGroups);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooseGroup(position);
			}
		});
	}

	private void chooseGroup(int index) {
		HashMap<String, Object> group = (HashMap<String, Object>) app.profileGroups.get(index);
		if (group.get("authAccess") instanceof HashMap) {
			return;
		}
		final List<HashMap<String, Object>> profiles = DataHelper.rows(group.get("profiles"));
		if (profiles.size() == 1) {
			chooseProfile((String) profiles.get(0).get("profileId"));
		} else if (profiles.size() > 1) {
			String[] names = new String[profiles.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = (String) profiles.get(i).get("description");
			}
			new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					chooseProfile((String) profiles.get(which).get("profileId"));
				}
			}).show();
		}
	}

	/** Sets the person up for the profile and downloads its data; home opens when both succeed. */
	void chooseProfile(String profileId) {
		final String previousProfileId = app.profileId;
		app.profileId = profileId;
		app.refreshState();
		RecentProfile recentProfile = new RecentProfile();
		TextAndDataHelpers.setProfileIdAndDate(recentProfile, profileId);
		recentProfile.setDesc(app.getProfileDescriptionByProfileID(profileId));
		app.getRecentManager().insertRecentProfile(recentProfile);
		progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),
				DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)), true);
		new Thread(new Runnable() {
			public void run() {
				final boolean ready = app.doSetup(HomeViewProfileGroups.this, "", "", "", app.password, true, false)
						&& app.doStartup(HomeViewProfileGroups.this, true, true);
				if (ready) {
					app.doPreSeedImages(HomeViewProfileGroups.this, progressDialog);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						if (ready) {
							Intent intent = new Intent(HomeViewProfileGroups.this, FragmentHolder.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							finish();
						} else {
							app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
							app.profileId = previousProfileId;
							app.refreshState();
							new AlertDialog.Builder(HomeViewProfileGroups.this)
									.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBeOnline_toProfile_thisProfile)))
									.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
									.show();
						}
					}
				});
			}
		}, "profileSetup").start();
	}
}

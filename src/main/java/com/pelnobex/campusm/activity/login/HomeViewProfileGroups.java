package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The choice of profile group. A group with authAccess asks for a login first; one without goes
 * straight to its profile (a choice when it has several): the person is set up, the profile's data
 * downloads, and home opens.
 */
public class HomeViewProfileGroups extends AppCompatActivity {
	private cmApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_groups);
		app = (cmApp) getApplication();
		setTitle(DataHelper.getDatabaseString(getString(R.string.lp_choose_profile)));
		List<String> names = new ArrayList<String>();
		// Names are added in the order of app.profileGroups, so a clicked position is also the
		// group's index.
		for (Object group : app.profileGroups) {
			names.add((String) ((HashMap<String, Object>) group).get("description"));
		}
		ListView list = findViewById(R.id.lvGroups);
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
		// Only a map under authAccess asks for a login. The index goes with it so the login screen
		// finds the same group.
		if (group.get("authAccess") instanceof HashMap) {
			Intent intent = new Intent(this, HomeViewSetupUniversityCredentials.class);
			// The login screen reads this index to find the group again.
			intent.putExtra("profileGroupIndex", index);
			startActivity(intent);
			return;
		}
		final List<HashMap<String, Object>> profiles = DataHelper.rows(group.get("profiles"));
		// A group with no profiles does nothing on a tap.
		if (profiles.size() == 1) {
			chooseProfile((String) profiles.get(0).get("profileId"));
		} else if (profiles.size() > 1) {
			String[] names = new String[profiles.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = (String) profiles.get(i).get("description");
			}
			// Dialog items follow the order of profiles, so which is the profile's index.
			new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					chooseProfile((String) profiles.get(which).get("profileId"));
				}
			}).show();
		}
	}

	/** Switches to the profile: the person is set up, its data downloads, and home opens. */
	void chooseProfile(String profileId) {
		new SwitchProfileHelper(this).switchProfile(profileId);
	}
}

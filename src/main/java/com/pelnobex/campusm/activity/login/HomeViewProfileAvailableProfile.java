/*
 * Lists the profiles of one profile group that the logged-in person's roles allow, and switches to
 * the one tapped. The group is picked from the app's profileGroups by the index in the intent.
 * Each profile is kept when it has no matchingRoles or shares a role with the user's roles.
 * profiles and names are filled in step, so a list position picks the same profile in both. A tap
 * switches to that profile with a callback that hands the person's names, e-mail, password and
 * rolesLoadFailed flag from the same extras to switchToProfile.
 */
package com.pelnobex.campusm.activity.login;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The choice among the profiles of a group that the logged-in person's roles match (ProfileChooser
 * opens it when there are several). The chosen profile is set up for the person of the login.
 */
public class HomeViewProfileAvailableProfile extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_groups);
		setTitle(DataHelper.getDatabaseString(getString(R.string.lp_choose_profile)));
		final cmApp app = (cmApp) getApplication();
		final Bundle extras = getIntent().getExtras();
		// The extras are read with no null check, so the intent must carry them; getInt gives 0
		// when profileGroupIndex is absent, which picks the first group.
		HashMap<String, Object> group = (HashMap<String, Object>) app.profileGroups.get(extras.getInt("profileGroupIndex"));
		// As in ProfileChooser: a profile without matchingRoles is open to everyone.
		final List<HashMap<String, Object>> profiles = new ArrayList<HashMap<String, Object>>();
		List<String> names = new ArrayList<String>();
		for (HashMap<String, Object> profile : DataHelper.rows(group.get("profiles"))) {
			Object roles = profile.get("matchingRoles");
			// matchingRoles comes in three shapes. A list is used as it is. A single map is one
			// role, so its roleName becomes a one-item list: {roleName: "staff"} gives ["staff"].
			// Anything else, null included, gives an empty list.
			List<?> matchingRoles = roles instanceof ArrayList ? (ArrayList<?>) roles
					: roles instanceof HashMap ? Arrays.asList(((HashMap<?, ?>) roles).get("roleName")) : Collections.emptyList();
			// A profile is kept on any shared role: roles ["staff", "student"] against user roles
			// ["student"] keep it, and an empty list keeps it for everyone.
			if (matchingRoles.isEmpty() || !Collections.disjoint(matchingRoles, app.userAppRoles)) {
				profiles.add(profile);
				// Added at the same index as its profile, so the adapter position at the tap finds
				// the right entry in profiles.
				names.add((String) profile.get("description"));
			}
		}
		ListView list = findViewById(R.id.lvGroups);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Set before the switch starts.
				app.hasUsedLDAPProfile = true;
				final SwitchProfileHelper helper = new SwitchProfileHelper(HomeViewProfileAvailableProfile.this);
				helper.switchProfile((String) profiles.get(position).get("profileId"), new Runnable() {
					public void run() {
						// The extras are those captured at creation; a missing string extra gives
						// null and a missing boolean gives false.
						SwitchProfileHelper.switchToProfile(helper, extras.getString("firstname"), extras.getString("lastname"),
								extras.getString("email"), extras.getString("password"), extras.getBoolean("rolesLoadFailed"));
					}
				});
			}
		});
	}
}

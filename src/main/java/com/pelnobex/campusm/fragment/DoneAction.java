package com.pelnobex.campusm.fragment;

import android.view.View;

/**
 * The action bar's Done on the personal details: sends the changes.
 */
class DoneAction implements View.OnClickListener {
	final SettingsProfile profile;

	DoneAction(SettingsProfile profile) {
		this.profile = profile;
	}

	@Override
	public void onClick(View v) {
		// The profile reads the fields and sends them; nothing is read here.
		profile.submitUpdate();
	}
}

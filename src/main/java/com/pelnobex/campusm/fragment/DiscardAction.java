package com.pelnobex.campusm.fragment;

import android.view.View;

/**
 * The action bar's Discard on the personal details: leaves the screen without sending anything.
 */
class DiscardAction implements View.OnClickListener {
	final SettingsProfile profile;

	DiscardAction(SettingsProfile profile) {
		this.profile = profile;
	}

	@Override
	public void onClick(View v) {
		// Same as the back key: the edited fields are not submitted here.
		profile.getActivity().onBackPressed();
	}
}

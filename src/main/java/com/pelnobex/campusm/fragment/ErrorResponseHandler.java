package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

/**
 * Posted to the UI thread when updatePerson refused the update (returnStatus of type E): shows the
 * status's description.
 */
class ErrorResponseHandler implements Runnable {
	final SettingsProfile profile;
	final HashMap reply;

	ErrorResponseHandler(SettingsProfile profile, HashMap reply) {
		this.profile = profile;
		this.reply = reply;
	}

	@Override
	public void run() {
		// returnStatus must be present and a HashMap, or this throws. A missing desc shows the
		// text null.
		new AlertDialog.Builder(profile.getActivity())
				.setMessage(String.valueOf(((HashMap) reply.get("returnStatus")).get("desc")))
				.setPositiveButton(DataHelper.getDatabaseString(profile.getString(R.string.lp_OK)), null)
				.show();
	}
}

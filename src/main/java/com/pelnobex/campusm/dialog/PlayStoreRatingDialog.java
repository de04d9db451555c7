package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Shown after feedback was sent: asks the person to rate the app, and opens the app's page in the
 * store when they agree. No store is called from the app itself.
 */
public class PlayStoreRatingDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_rate_app_title)))
				.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_rate_app_message)))
				.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_rate_now)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
					}
				})
				.setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_not_now)), null)
				.create();
	}
}

package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

/**
 * Shows the server's faultstring, or the connection error when the call failed, in an alert. It
 * must run on the UI thread with the dialog still attached.
 */
class ErrorAlertRunnable implements Runnable {

	final FeedbackDialog dialog;
	final HashMap faultData;
	
	ErrorAlertRunnable(FeedbackDialog dialog, HashMap faultData) {
		this.dialog = dialog;
		this.faultData = faultData;
	}

	@Override
	public void run() {
		dialog.showLoading(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getActivity());
		// A null listener on the OK button means pressing it just closes the alert.
		builder.setMessage((String) faultData.get("faultstring")).setPositiveButton(DataHelper.getDatabaseString(dialog.getString(R.string.lp_OK)), null).show();
	}
}

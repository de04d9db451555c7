/*
 * Shows an alert, built on the helper's activity, telling the user they must be online to switch
 * to a profile not used before. Each title, message and button label is a string resource passed
 * through DataHelper.getDatabaseString. The OK button has no listener, so pressing it only closes
 * the dialog.
 */
package com.pelnobex.campusm.util;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;

class InternetRequiredDialogFromContextTask implements Runnable {
    final SwitchProfileHelper helper;

    InternetRequiredDialogFromContextTask(SwitchProfileHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(helper.activity)
                .setTitle(DataHelper.getDatabaseString(helper.context.getString(R.string.lp_not_connected)))
                .setMessage(DataHelper.getDatabaseString(helper.context.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before)))
                .setPositiveButton(DataHelper.getDatabaseString(helper.context.getString(R.string.lp_OK)), null)
                .show();
    }
}

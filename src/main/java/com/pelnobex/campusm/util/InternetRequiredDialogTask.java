/*
 * Shows the same online-required alert as the activity-based task, but builds it on the helper's
 * context instead of its activity. Each string resource is passed through
 * DataHelper.getDatabaseString, and the OK button only closes the dialog.
 */
package com.pelnobex.campusm.util;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;

class InternetRequiredDialogTask implements Runnable {
    final SwitchProfileHelper helper;

    InternetRequiredDialogTask(SwitchProfileHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(helper.context)
                .setTitle(DataHelper.getDatabaseString(helper.context.getString(R.string.lp_not_connected)))
                .setMessage(DataHelper.getDatabaseString(helper.context.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before)))
                .setPositiveButton(DataHelper.getDatabaseString(helper.context.getString(R.string.lp_OK)), null)
                .show();
    }
}

/*
 * Settings button of the dialog AudioPermissionListener shows after a denial; it reaches the
 * activity through that listener's chrome client, opens app settings, then closes the dialog.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

class AudioRationaleSettingsListener implements DialogInterface.OnClickListener {
    private final AudioPermissionListener listener;

    AudioRationaleSettingsListener(AudioPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((FragmentHolder) listener.chromeClient.webApp.getActivity()).launchAppSettingsIntent();
        dialog.dismiss();
    }

}

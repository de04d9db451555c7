/*
 * Settings button of the dialog LocationPermissionListener shows on denial; it opens app settings
 * through the listener's fragment and closes the dialog, leaving the geolocation callback
 * unanswered.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

class LocationRationaleSettingsListener implements DialogInterface.OnClickListener {
    private final LocationPermissionListener listener;

    LocationRationaleSettingsListener(LocationPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((FragmentHolder) listener.fragment.getActivity()).launchAppSettingsIntent();
        dialog.dismiss();
    }

}

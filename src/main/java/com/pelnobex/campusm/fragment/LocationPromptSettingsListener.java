/*
 * Settings button of the location denied dialog shown by WebAppChromeClient; it asks the
 * fragment's activity, cast to FragmentHolder, to open app settings, then dismisses.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;

class LocationPromptSettingsListener implements DialogInterface.OnClickListener {
    final Fragment fragment;

    LocationPromptSettingsListener(Fragment webFragment){
        fragment = webFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((FragmentHolder) fragment.getActivity()).launchAppSettingsIntent();
        dialog.dismiss();
    }

}

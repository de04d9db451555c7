package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * Opens the app settings from the prompt shown when asking again is turned off.
 */
class LocationPromptSettingsListener implements DialogInterface.OnClickListener {
    final WebAppChromeClient chromeClient;

    LocationPromptSettingsListener(WebAppChromeClient webAppChromeClient){
        chromeClient = webAppChromeClient;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((FragmentHolder) chromeClient.webApp.getActivity()).launchAppSettingsIntent();
        dialog.dismiss();
    }

}

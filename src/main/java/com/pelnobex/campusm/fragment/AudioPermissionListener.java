/*
 * Receives the runtime RECORD_AUDIO result for a page's WebView PermissionRequest, which
 * WebAppChromeClient.onPermissionRequest hands over together with this listener. It first clears
 * the stored "_shouldCheckAudio" flag. It then grants the request's audio capture when the
 * permission was granted and is held, or, on a denial or cancel, shows a denied dialog whose
 * Settings button opens the app settings through AudioRationaleSettingsListener.
 */
package com.pelnobex.campusm.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

class AudioPermissionListener extends OnPermissionRequestListener {
    final WebAppChromeClient chromeClient;
    /**
     * The page's request, answered here only by a grant; every other path, the dialog's buttons
     * included, leaves it pending.
     */
    final PermissionRequest permissionRequest;

    AudioPermissionListener(WebAppChromeClient webAppChromeClient, PermissionRequest request){
        chromeClient = webAppChromeClient;
        permissionRequest = request;
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {

        // Cleared before either branch; onPermissionRequest shows its own denied dialog for an
        // ungranted audio request only while this flag reads false.
        SharedPreferencesHelper.saveBoolean(chromeClient.webApp.getActivity(), "_shouldCheckAudio", false);

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // The audio capture of the original request is granted only if record audio is really
            // held. Otherwise the request is left unanswered.
            if (ContextCompat.checkSelfPermission(chromeClient.webApp.getActivity(), Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED){

                // Only audio capture is granted, even when the request also named other resources.
                permissionRequest.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});

            }
        } else {

            // Permission has been denied - App Prompts to enable audio access
            new AlertDialog.Builder(chromeClient.webApp.getActivity())
                    .setTitle(chromeClient.webApp.getString(R.string.permission_denied))
                    .setMessage(chromeClient.webApp.getString(R.string.permissions_audio_failure))
                    .setPositiveButton(chromeClient.webApp.getString(R.string.permissions_settings),
                            new AudioRationaleSettingsListener(this))
                    .setNegativeButton(chromeClient.webApp.getString(R.string.generic_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .show();

        }
    }

}

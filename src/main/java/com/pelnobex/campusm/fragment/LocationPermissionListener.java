/*
 * Receives the runtime ACCESS_FINE_LOCATION result for a page's geolocation prompt and answers the
 * WebView's GeolocationPermissions.Callback for the stored origin. It clears
 * "_shouldCheckLocation" first. On a grant it rechecks the permission and allows or refuses; on a
 * denial or cancel it shows a dialog whose Settings button opens app settings and whose Cancel
 * button refuses the origin.
 */
package com.pelnobex.campusm.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

class LocationPermissionListener extends OnPermissionRequestListener {
    final Fragment fragment;
    final GeolocationPermissions.Callback callback;
    final String origin;

    /**
     * WebAppChromeClient passes its WebApp as the fragment; the rationale listeners read all three
     * fields.
     */
    LocationPermissionListener(Fragment webFragment, GeolocationPermissions.Callback _callback, String _origin){
        fragment = webFragment;
        callback = _callback;
        origin = _origin;
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {

        // Read by onGeolocationPermissionsShowPrompt to decide whether to show its own denied
        // dialog.
        SharedPreferencesHelper.saveBoolean(fragment.getActivity(), "_shouldCheckLocation", false);

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED){

                // invoke(origin, allow, retain): retain is false in every call here, so the
                // WebView asks again on the origin's next request.
                callback.invoke(origin, false, false);

            } else {
                callback.invoke(origin, true, false);

            }
        } else {

            // Permission has been denied - App Prompts to enable location access
            new AlertDialog.Builder(fragment.getActivity())
                    .setTitle(fragment.getString(R.string.permission_denied))
                    .setMessage(fragment.getString(R.string.permissions_location_failure))
                    .setPositiveButton(fragment.getString(R.string.permissions_settings),
                            new LocationRationaleSettingsListener(this))
                    .setNegativeButton(fragment.getString(R.string.generic_cancel),
                            new LocationRationaleCancelListener(this))
                    .show();

        }
    }

}

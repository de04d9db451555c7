/*
 * Answers what the WebApp fragment's WebView asks of the app: geolocation prompts, JavaScript
 * alerts, and permission requests, of which only audio capture is handled. For location and audio
 * it grants at once when the Android permission is held. Otherwise it calls
 * PermissionsHelper.checkPermissions with a preference key, a rationale and a listener that
 * handles the runtime result. When that returns false and the key's stored flag is false, it shows
 * a denied dialog that links to app settings. The listeners clear the same flags whenever a result
 * arrives.
 */
package com.pelnobex.campusm.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

class WebAppChromeClient extends WebChromeClient {

    /**
     * Package-visible so the permission and settings listeners can reach the activity through it.
     */
    final WebApp webApp;

    WebAppChromeClient(WebApp webApp){
        this.webApp = webApp;
    }

    /* Location access */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {

        // Below API 23 the permission check is not made. The answer is not retained, so the
        // WebView prompts again next time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(webApp.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){

            // Permission is automatically granted on sdk<23 upon installation
            callback.invoke(origin, true, false);

        }else {

            // The WebApp is passed as the fragment whose activity LocationPermissionListener uses.
            OnPermissionRequestListener listener = new  LocationPermissionListener(webApp, callback, origin);

            boolean permissionGranted = PermissionsHelper.checkPermissions(webApp.getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION, "_shouldCheckLocation", webApp.getString(R.string.location_webview_permission_rationale), listener);

            // When this is false and no dialog follows, the callback is still pending;
            // LocationPermissionListener.onRequestPermissionsResult is the code that answers it.
            if(permissionGranted){

                callback.invoke(origin, true, false);

            }else if(!SharedPreferencesHelper.getBoolean(webApp.getActivity(), "_shouldCheckLocation")){

                // Its Cancel button only dismisses; unlike LocationRationaleCancelListener it does
                // not refuse the origin, so the callback is not answered here.
                new AlertDialog.Builder(webApp.getActivity())
                        .setTitle(webApp.getString(R.string.permission_denied))
                        .setMessage(webApp.getString(R.string.permissions_location_failure))
                        .setPositiveButton(webApp.getString(R.string.permissions_settings),
                                new LocationPromptSettingsListener(webApp))
                        .setNegativeButton(webApp.getString(R.string.generic_cancel),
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

    /* Used for JS alert messages*/
    @Override
    public boolean onJsAlert(WebView view, String url, String msg, final JsResult result) {
        // Exact, case-sensitive match: "NOBACK" runs the fragment's back handling and shows no
        // dialog.
        if (msg.equals("NOBACK")) {
            webApp.performBackPress();
        } else {
            new AlertDialog.Builder(view.getContext())
                    .setMessage(msg)
                    .setCancelable(true)
                    .show();
        }
        // The result is confirmed at once, so the page's script does not wait for the dialog;
        // returning true keeps the WebView from showing its own alert.
        result.confirm();
        return true;
    }

    /* Permission requests will only be handled for record audio */
    @Override
    public void onPermissionRequest(final PermissionRequest request) {

        // Only audio capture is handled. Other resources are never granted or denied, and of a
        // request made of several resources only the audio capture is granted.
        for (final String requestedResource : request.getResources()) {
            // Resources other than audio capture match no case and are skipped.
            switch(requestedResource) {
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:

                    // A new listener is built for each audio capture entry, holding the whole
                    // request.
                    OnPermissionRequestListener listener = new AudioPermissionListener(this, request);

                    boolean permissionGranted = PermissionsHelper.checkPermissions(webApp.getActivity(),
                            Manifest.permission.RECORD_AUDIO, "_shouldCheckAudio", webApp.getString(R.string.permissions_audio_rationale), listener);

                    if(permissionGranted){

                        request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});

                    }else if(!SharedPreferencesHelper.getBoolean(webApp.getActivity(), "_shouldCheckAudio")) {

                        new AlertDialog.Builder(webApp.getActivity())
                                .setTitle(webApp.getString(R.string.permission_denied))
                                .setMessage(webApp.getString(R.string.permissions_audio_failure))
                                .setPositiveButton(webApp.getString(R.string.permissions_settings),
                                        new AudioPromptSettingsListener(this))
                                .setNegativeButton(webApp.getString(R.string.generic_cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .show();
                    }
                    // Leaves the switch only; the loop goes on to the next resource.
                    break;
            }
        }
    }

}

/*
 * Handles the page prompts that Browser.setupWebView routes to it: geolocation requests,
 * JavaScript alerts and file-upload requests. It shares state with the owning Browser fragment
 * through its package-visible filePathCallback and activityResultListener fields, which are
 * replaced on each file chooser request and cleared again in Browser.onDestroy. Alerts that start
 * with TITLEBACK::, which Browser.onPageFinished injects after every page load, set the activity
 * title instead of showing a dialog.
 */
package com.pelnobex.campusm.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;

class BrowserChromeClient extends WebChromeClient {

    /**
     * The owning fragment supplies the activity, the string resources and the shared upload state.
     */
    final Browser browser;

    BrowserChromeClient(Browser browser) {
        this.browser = browser;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        FragmentActivity ctx = browser.getActivity();
        // Runtime location permission exists only from API 23 (M), so older devices go straight to
        // the grant at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Ask the user for Location permission if it is required
            if (ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Built before the check so PermissionsHelper receives it together with the
                // "_shouldCheckLocation" preference key and the rationale text.
                LocationPermissionListener locationPermissionListener = new LocationPermissionListener(browser, callback, origin);
                if (PermissionsHelper.checkPermissions(ctx, Manifest.permission.ACCESS_FINE_LOCATION, "_shouldCheckLocation", browser.getString(R
                        .string.location_webview_permission_rationale),
                        locationPermissionListener)) {
                    // A true result grants the origin at once; in invoke(origin, allow, retain),
                    // the final false means the grant is not remembered for later requests.
                    callback.invoke(origin, true, false);
                } else if (!SharedPreferencesHelper.getBoolean(ctx, "_shouldCheckLocation")) {
                    // Reached only when the helper returns false and the "_shouldCheckLocation"
                    // preference reads false; the positive button is handled by
                    // LocationPromptSettingsListener.
                    new AlertDialog.Builder(ctx)
                            .setTitle(browser.getString(R.string.permission_denied))
                            .setMessage(browser.getString(R.string.permissions_location_failure))
                            .setPositiveButton(browser.getString(R.string.permissions_settings), new LocationPromptSettingsListener(browser))
                            .setNegativeButton(browser.getString(R.string.generic_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }
                // Both denied branches return without invoking the callback, so the page gets no
                // answer from this method.
                return;
            }
        }
        // Location permission is granted or not required at runtime
        callback.invoke(origin, true, false);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Catching everything keeps result.confirm reachable, so the page's alert call is released
        // even if setting the title or building the dialog throws. Eleven is the length of
        // "TITLEBACK::", so "TITLEBACK::Home" gives the title "Home".
        try {
            //check if the message is starting with TITLEBACK::
            if (message.startsWith("TITLEBACK::"))
                //get the string after the :: and use it as the title
                browser.getActivity().setTitle(message.substring(11));
            else
                new android.app.AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setCancelable(true).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Confirming straight away lets page script continue without waiting for the user to close
        // the dialog.
        result.confirm();
        // True tells the WebView this alert was handled, so it shows no default dialog of its own.
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        //clean the file path callback.
        if (browser.filePathCallback != null) {
            // An earlier request that is still pending is answered with null, which cancels it
            // before its slot is reused.
            browser.filePathCallback.onReceiveValue(null);
            browser.filePathCallback = null;
        }
        //save the new callback variable
        browser.filePathCallback = filePathCallback;
        // Intent to launch the file chooser
        Intent intent = fileChooserParams.createIntent();
        // Only one result listener is kept on the FragmentHolder. The old one is removed before a
        // FileChooserResultListener is added, and the chooser reply comes back under
        // Browser.FILE_CHOOSER_SELECT_FILE.
        try {
            //clean any previous assigned listener.
            if (browser.activityResultListener != null) {
                ((FragmentHolder) browser.getActivity()).removeOnActivityResultListener(browser.activityResultListener);
                browser.activityResultListener = null;
            }
            //create new intent result listener and add it
            browser.activityResultListener = new FileChooserResultListener(this);
            ((FragmentHolder) browser.getActivity()).addOnActivityResultListener(browser.activityResultListener);
            //start the file chooser
            browser.getActivity().startActivityForResult(intent, Browser.FILE_CHOOSER_SELECT_FILE);
            // True means the request is now owned here and will be answered through
            // filePathCallback.
            return true;
        } catch (ActivityNotFoundException e) {
            // With no app able to pick files, the saved callback and listener are dropped, and
            // returning false marks the request as not handled.
            browser.filePathCallback = null;
            ((FragmentHolder) browser.getActivity()).removeOnActivityResultListener(browser.activityResultListener);
            browser.activityResultListener = null;
            Toast.makeText(browser.getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            return false;
        }
    }
}

/*
 * Builds the logout dialog. While cmApp reports a background download, it only tells the user to
 * wait; otherwise it asks for confirmation. Confirming loads an empty page at the app's web host
 * in a web view from the dialog's layout. Once that page has loaded, it clears the page's local
 * storage, cache, form data and history and then calls doLogout. Declining hands over to the app's
 * createPasswordPromptForStartupNotAuthorising with the current activity.
 */
package com.pelnobex.councilm.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

/**********************
* Name      : LogoutDialog
* Purpose   : Logout dialog
**/
public class LogoutDialog extends DialogFragment
{
  /**
   * Kept so the page-load callback, which runs later, can pass it to doLogout.
   */
  Activity activity;
  cmApp app;
  AlertDialog logoutDialog;

  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    app = (cmApp)getActivity().getApplication();
    LayoutInflater inflater = getActivity().getLayoutInflater();
    activity = getActivity();

    // This notice has only an OK button with no listener, so nothing is logged out from it.
    if (cmApp.isDownloadingInBackground()) { // Data is still being downloaded in the background.
      logoutDialog = new AlertDialog.Builder(getActivity())
          .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_logout)))
          .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_cannotLogout_waitTillAppLoadsData)))
          .setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.ok)), null).show();
    } else {
      // The inflated layout holds the hidden web view that the Yes handler looks up by id.
      logoutDialog = new AlertDialog.Builder(getActivity())
          .setView(inflater.inflate(R.layout.dialog_logoutdialog, null))
          .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_are_you_sure)))
          .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_areYouSure_youWantto_logoutofApp)))
          .setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.yes)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              /*
                * Clear all data/cache from the WebView, then log out.
                * */

              final WebView tempWebview = (WebView) logoutDialog.findViewById(R.id.hiddenwebview);
              tempWebview.setVisibility(View.VISIBLE);
              // JavaScript and DOM storage must be on for the javascript: URL in onPageFinished to
              // reach and clear localStorage.
              tempWebview.getSettings().setJavaScriptEnabled(true);
              tempWebview.getSettings().setDomStorageEnabled(true);
              tempWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
              CookieManager.getInstance().setAcceptThirdPartyCookies(tempWebview,true);

              tempWebview.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                  // Runs only after the empty page has loaded, so the clearing acts on the web
                  // host's origin; doLogout is called last.
                  view.loadUrl("javascript:localStorage.clear();");
                  view.clearCache(true);
                  view.clearFormData();
                  view.clearHistory();

                  app.doLogout(activity);
                }
              });

              // Using the startupData webHost value as base URL puts the empty page on that
              // origin, so its localStorage is the one that gets cleared.
              String startupURL = app.startupData.get("webHost");
              tempWebview.loadDataWithBaseURL(startupURL, "<html></html>", "text/html", "utf-8", null);
            }
          })
          .setNegativeButton(DataHelper.getDatabaseString(getString(android.R.string.no)), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                ((cmApp) getActivity().getApplication()).createPasswordPromptForStartupNotAuthorising(getActivity());
              }
          }).show();
    }

    return logoutDialog;
  }
}

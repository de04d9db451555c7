/*
 * Dialog fragment without a title that shows the terms-of-use page in a web view and closes when
 * its done button is pressed. The page address is the app's termsOfUse default with the
 * organisation code appended. A progress bar is shown while a page loads and hidden when loading
 * finishes. Links tapped inside the page open in another app rather than in the web view.
 */
package com.pelnobex.campusm.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

public class TermsOfUseDialog extends DialogFragment{

    private View contentView;
    private cmApp app;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The no-title feature is requested before the content view is inflated and returned,
        // because window features have to be set before the dialog's content is shown.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = inflater.inflate(R.layout.dialog_terms, null);

        app = ((cmApp) getActivity().getApplication());
        progressBar = contentView.findViewById(R.id.pbLoading);
        WebView web = contentView.findViewById(R.id.webview);
        // Compatibility mode lets the page load some non-HTTPS content even when the page itself
        // is served over HTTPS.
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager manager = CookieManager.getInstance();
        // Third-party cookies are accepted for this web view, so content that the terms page
        // embeds from other domains can set cookies.
        manager.setAcceptThirdPartyCookies(web, true);

        // The address is a plain concatenation with no separator, so the termsOfUse default has to
        // end where the organisation code can follow.
        web.loadUrl(app.defaults.getProperty("termsOfUse")+cmApp.getOrgCode(app));
        web.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url){
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from loading the link itself, and the link is
                // handed to whatever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        });

        Button okButton = contentView.findViewById(R.id.btnOK);
        okButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_done)));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Records a page hit named Terms of Use each time the dialog's view is created.
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Terms of Use");
        return contentView;
    }
}

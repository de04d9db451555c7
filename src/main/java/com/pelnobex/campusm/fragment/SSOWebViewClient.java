/*
 * Drives the sign-in WebView of SSOAuthoriseWebFragment. Each finished page hides the fragment's
 * progress bar and flushes cookies, and a navigation to the fragment's requestUrl ends the flow by
 * telling its listener and going back instead of loading that page.
 */
package com.pelnobex.campusm.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.helpers.text.TextAndDataHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;

class SSOWebViewClient extends WebViewClient {

	private final SSOAuthoriseWebFragment f;

	SSOWebViewClient(SSOAuthoriseWebFragment fragment){
		f = fragment;
	}

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {

		Dbg.d("SSO", "Finished loading:  " + url);

		f.progressBar.setVisibility(View.GONE);

		// Writes cookies set by the sign-in pages to persistent storage.
		CookieManager.getInstance().flush();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Dbg.v("SSO", TextAndDataHelpers.newBuilderTwoStrings(url, "  ===   ")
                .append(f.requestUrl).toString());
        // Matches the whole URL ignoring case only; an extra slash or query string does not end
        // the flow.
        if(url.equalsIgnoreCase(f.requestUrl)){


            // notify that the page has finishing interacting with the user
            if (f.listener != null) {
                f.listener.finishedWebPageAuthorising();
            }

            // now go back
            ((FragmentHolder) f.getActivity()).onBackPressed();

            return true;
        }

        return false;
    }

}

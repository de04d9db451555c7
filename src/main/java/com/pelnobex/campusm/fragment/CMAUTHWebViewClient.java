package com.pelnobex.campusm.fragment;

import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;

/**
 * Watches the CMAUTH sign-in page. When it sends the web view to an address carrying the token
 * (token and expiryDate in its query), the token is saved for the service access and the fragment
 * closes.
 */
class CMAUTHWebViewClient extends WebViewClient {

	private final CMAUTHAuthoriseWebFragment f;

	CMAUTHWebViewClient(CMAUTHAuthoriseWebFragment fragment) {
		f = fragment;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Dbg.d("CMAUTH", "Finished loading:  " + url);
		f.progressBar.setVisibility(View.GONE);
		// This writes the sign-in page's cookies to storage, so they outlast the process.
		CookieManager.getInstance().flush();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String token = uri.getQueryParameter("token");
		// An address without a token loads as usual.
		if (token == null) {
			return false;
		}
		((cmApp) f.getActivity().getApplication()).setCMAUTHToken(f.serviceAccessId, token, uri.getQueryParameter("expiryDate"));
		if (f.listener != null) {
			f.listener.finishedWebPageAuthorising();
		}
		((FragmentHolder) f.getActivity()).onBackPressed();
		return true;
	}
}

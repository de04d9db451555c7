/*
 * Hosts a web page for single sign-on authorisation. NavigateToSSOReauth packs the authorise URL
 * and request URL into the fragment arguments, attaches the listener and navigates the
 * FragmentHolder to the fragment. onCreateView reads those arguments, shows the progress bar and
 * installs an SSOWebViewClient that receives the fragment itself. It then enables JavaScript,
 * third-party cookies and mixed-content compatibility before loading the authorise URL.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.helpers.text.TextAndDataHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;

public class SSOAuthoriseWebFragment extends Fragment {
	public static final String ARG_URL 		= "inURL";
	public static final String REQUEST_URL 	= "requestURL";
	public static final String SSOLISTENER 	= "listener";

	private View rootView;
	private WebView webView;
	private String authoriseUrl;
	String requestUrl;
	/**
	 * Set only through setWebServiceListener; it does not come from the arguments Bundle.
	 */
	AuthorizingFragmentListener listener;
	ProgressBar progressBar;

	/**
	 * The listener is attached before navigate is called, so it is already in place when the
	 * fragment's view is created.
	 */
	public static void NavigateToSSOReauth(FragmentHolder holder,String iAuthoriseUrl,String requestUrl,AuthorizingFragmentListener webCallListener){

		Bundle args = TextAndDataHelpers.bundleOfTwoPairs(ARG_URL, iAuthoriseUrl, REQUEST_URL, requestUrl);

		SSOAuthoriseWebFragment ssoFragment = new SSOAuthoriseWebFragment();
		ssoFragment.setWebServiceListener(webCallListener);
		holder.navigate(32, ssoFragment, args);
    }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.sso_authorise_web_fragment, null);
	
		// Without arguments, both URLs stay null and loadUrl receives a null authoriseUrl.
		if (getArguments() != null) {
			authoriseUrl =  getArguments().getString(ARG_URL);
			requestUrl =  getArguments().getString(REQUEST_URL);
		}

		CookieManager.getInstance().flush();
		// Find the WebView control
		webView = rootView.findViewById(R.id.webView);

		CookieManager.getInstance().flush();
		progressBar = rootView.findViewById(R.id.progress);
		progressBar.setVisibility(View.VISIBLE);

		// The client is given the fragment itself rather than separate values.
		webView.setWebViewClient(new SSOWebViewClient(this));

		WebSettings settings = webView.getSettings();
		// Compatibility mode allows some insecure content on secure pages, while JavaScript and
		// third-party cookies are switched on for this WebView only.
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		settings.setJavaScriptEnabled(true);
		webView.loadUrl(authoriseUrl);

		return rootView;
	}
		
	public void setWebServiceListener(AuthorizingFragmentListener webCallListener) {
		this.listener = webCallListener;
	}
}

/*
 * Shows a WebView that loads an authorisation URL taken from the fragment arguments, with page
 * handling passed to a CMAUTHWebViewClient built around this fragment. NavigateToCMAUTHReauth puts
 * the URL and service access id into the arguments, sets the listener directly on the new instance
 * and passes the fragment to FragmentHolder.navigate with id 55. onCreateView reads these values
 * back and falls back to a listener stored under "listener" in the arguments when none was set on
 * the instance.
 */
package com.pelnobex.campusm.fragment;

import android.content.Context;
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

public class CMAUTHAuthoriseWebFragment extends Fragment{
	//CMAUTHAuthoriseWebFragment -- Where the auth happens
	String serviceAccessId;
	AuthorizingFragmentListener listener;
	private WebView webView;
	private View rootView;
	public static final String ARG_URL ="inURL";
	public static final String SERVICEACCESSID = "serviceAccessId";
	public static final String  CMAUTHLISTENER ="listener";
	ProgressBar progressBar;
	private String url;
	
	public static void NavigateToCMAUTHReauth(FragmentHolder fragmentHolder, String url, String serviceAccessId, AuthorizingFragmentListener listener){

		// These keys must match the getString reads in onCreateView.
		Bundle args = TextAndDataHelpers.bundleOfTwoPairs(ARG_URL, url, SERVICEACCESSID, serviceAccessId);
		CMAUTHAuthoriseWebFragment fragment = new CMAUTHAuthoriseWebFragment();
		fragment.listener = listener;
		
		//create the fragment based on the Id we've been given
		fragmentHolder.navigate(55, fragment, args);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
		rootView = inflater.inflate(R.layout.sso_authorise_web_fragment, null);
		
		// This needs arguments to be set, as NavigateToCMAUTHReauth does; there is no null check
		// before the reads.
		this.url = getArguments().getString(ARG_URL);
		this.serviceAccessId = getArguments().getString(SERVICEACCESSID);
		
		if (this.listener == null)
			this.listener = (AuthorizingFragmentListener)getArguments().get(CMAUTHLISTENER);
		
		CookieManager.getInstance().flush();

		webView = rootView.findViewById(R.id.webView);

		CookieManager.getInstance().flush();
		//add progress bar
		progressBar = rootView.findViewById(R.id.progress);
		progressBar.setVisibility(View.VISIBLE);

		webView.setWebViewClient(new CMAUTHWebViewClient(this));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Web database storage goes to the app-private "databases" directory.
		webSettings.setDatabasePath(getActivity().getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath());
		webSettings.setDomStorageEnabled(true);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		
		// The page loads only after the client and all settings are in place, so the first request
		// already uses them.
		webView.loadUrl(this.url);
				
		return rootView;
	}
}

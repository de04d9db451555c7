/*
 * Shows one tutorial page in a WebView, taken from the Serializable "data" argument as
 * TutorialPage.TutorialData. When getEmptyHtml() is 1 the content string is loaded as a URL;
 * otherwise it is loaded as HTML text against the app's web host. The WebView is destroyed with
 * the fragment.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.startup.TutorialPage;

/*
 * View fragment
 */
public class Tutorial extends Fragment {
	
	private View rootView;

	private WebView webView;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
			
		rootView = inflater.inflate(R.layout.fragment_tutorial, null);

		// Without arguments or data no WebView is set up and the inflated layout is returned as
		// is; onDestroy's null check covers this.
		TutorialPage.TutorialData data = null;

		if(getArguments()!=null){
			data = (TutorialPage.TutorialData) this.getArguments().getSerializable("data");
		}

		if(data != null){
			String htmlContent = data.getHtmlContent();
            Long emptyHtml = data.getEmptyHtml();
            
			webView = rootView.findViewById(R.id.webView);
			
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
			
			// The Long is unboxed for this comparison, so a null from getEmptyHtml throws.
			if(emptyHtml == 1){
                webView.loadUrl(htmlContent);
            }else{
                cmApp app = (cmApp)getActivity().getApplication();
                webView.loadDataWithBaseURL(cmApp.getWebHost(app), htmlContent, "text/html", "utf-8", null );
            }
		}
		
		return rootView;
	}
	
	@Override
    public void onDestroy(){
		super.onDestroy();

		// A failure while destroying is printed and not rethrown.
		try{
			if(webView!=null){
				webView.destroy();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

package com.pelnobex.campusm.fragment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.object.ActionBroker;

/** Opens the link of an alert's message as the app's action for it. */
class AlertWebViewClient extends WebViewClient {
	private final AlertsDetail detail;

	AlertWebViewClient(AlertsDetail detail) {
		this.detail = detail;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The activity must be a FragmentHolder.
		FragmentHolder holder = (FragmentHolder) detail.getActivity();
		holder.performAction(new ActionBroker(holder).parseUrlAction(url));
		// Returning true means the web view never loads the link; the message stays shown.
		return true;
	}
}

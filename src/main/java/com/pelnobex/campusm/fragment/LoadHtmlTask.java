/*
 * Runnable that logs the no-content case and loads the owning WebApp's not-connected message into
 * its WebView as HTML, resolved against the WebApp's base URL.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.Dbg;

class LoadHtmlTask implements Runnable {

	private final WebApp owner;

	LoadHtmlTask(WebApp parent){
		owner = parent;
	}

	@Override
	public void run(){

		Dbg.v("WEBAPP", "LoadHTML - No Content - serviceResults are null");

		owner.webView.loadDataWithBaseURL(owner.baseUrl,owner.getNotConnectedMessage(), "text/html", "utf-8", "");
	}

}

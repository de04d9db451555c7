package com.pelnobex.campusm.fragment;

import android.content.Intent;
import android.webkit.WebChromeClient;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * Hands the files picked in the file chooser to the page that asked for them, then forgets the
 * page's callback.
 */
class FileChooserResultListener implements FragmentHolder.OnActivityResultListener {

	private final BrowserChromeClient chromeClient;

	FileChooserResultListener(BrowserChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}

	@Override
	public void onActiviyResult(int requestCode, int resultCode, Intent data) {
		Browser browser = chromeClient.browser;
		if (requestCode == Browser.FILE_CHOOSER_SELECT_FILE && browser.filePathCallback != null) {
			browser.filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			browser.filePathCallback = null;
		}
	}
}

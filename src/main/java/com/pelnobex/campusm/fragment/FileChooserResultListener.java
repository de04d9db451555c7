package com.pelnobex.campusm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * Hands the file picked in the file chooser (none when the chooser was left) to the page that
 * asked for it, then forgets the page's callback.
 */
class FileChooserResultListener implements FragmentHolder.OnActivityResultListener {

	private final BrowserChromeClient chromeClient;

	FileChooserResultListener(BrowserChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Browser browser = chromeClient.browser;
		// Other request codes belong to other results. With no callback, no page is waiting for a
		// file.
		if (requestCode == Browser.FILE_CHOOSER_SELECT_FILE && browser.filePathCallback != null) {
			// A cancelled chooser, or one returning no data, gives null, which tells the page that
			// no file was chosen.
			Uri file = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
			browser.filePathCallback.onReceiveValue(file == null ? null : new Uri[] {file});
			// Cleared so the page is answered only once.
			browser.filePathCallback = null;
		}
	}
}

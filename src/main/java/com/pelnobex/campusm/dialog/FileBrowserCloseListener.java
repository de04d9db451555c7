/*
 * Click handler that closes the file browser dialog by dismissing it.
 */
package com.pelnobex.campusm.dialog;

import android.view.View;

class FileBrowserCloseListener implements View.OnClickListener {

	final FileBrowserDialog dialog;

	FileBrowserCloseListener(FileBrowserDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}

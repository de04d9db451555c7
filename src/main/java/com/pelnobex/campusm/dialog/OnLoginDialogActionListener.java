package com.pelnobex.campusm.dialog;

/**
 * Told when the user cancels the HTTP login dialog.
 */
public interface OnLoginDialogActionListener {
	/**
	 * This is called after the page's request was refused by the cancel button.
	 */
	void onCancel();
}

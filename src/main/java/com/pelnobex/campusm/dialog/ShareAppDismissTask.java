/*
 * Runnable that dismisses the share dialog, posted after the app-share chooser has been launched.
 */
package com.pelnobex.campusm.dialog;

class ShareAppDismissTask implements Runnable {
    final ShareDialog shareDialog;

    ShareAppDismissTask(ShareDialog shareDialog) {
        this.shareDialog = shareDialog;
    }

    @Override
    public void run() {
        shareDialog.dismiss();
    }
}

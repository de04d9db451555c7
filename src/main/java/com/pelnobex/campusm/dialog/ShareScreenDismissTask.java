/*
 * Runnable that dismisses the share dialog, posted once a screenshot share attempt ends, whether
 * it worked or failed.
 */
package com.pelnobex.campusm.dialog;

class ShareScreenDismissTask implements Runnable {
    final ShareDialog shareDialog;

    ShareScreenDismissTask(ShareDialog shareDialog) {
        this.shareDialog = shareDialog;
    }

    @Override
    public void run() {
        shareDialog.dismiss();
    }
}

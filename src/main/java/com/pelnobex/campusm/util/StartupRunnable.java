/*
 * Runs app startup for the helper's activity and, when it succeeds, continues with the helper's
 * pre-seed step. When startup fails and a progress dialog exists, it dismisses the dialog and
 * calls the helper's failure callback on the UI thread. Each of those two steps is guarded
 * separately, so a failure in one does not stop the other.
 */
package com.pelnobex.campusm.util;

import com.pelnobex.campusm.cmApp;

class StartupRunnable implements Runnable {
    final SwitchProfileHelper helper;
    final cmApp app;

    StartupRunnable(SwitchProfileHelper helper, cmApp app) {
        this.helper = helper;
        this.app = app;
    }

    @Override
    public void run() {
        boolean ok = app.doStartup(helper.activity, true, true);
        if (ok) {
            helper.doPreSeed();
        } else {
            // With no dialog, a failed startup is not reported to the helper at all.
            if (helper.dialog != null) {
                // Posted to the activity's UI thread because Android dialogs must be dismissed
                // there.
                helper.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Any exception is swallowed; onStartupFailed is called even if dismiss
                        // throws.
                        try {
                            helper.dialog.dismiss();
                        } catch (Exception e) { }
                        try {
                            helper.onStartupFailed(null);
                        } catch (Exception e) { }
                    }
                });
            }
        }
    }
}

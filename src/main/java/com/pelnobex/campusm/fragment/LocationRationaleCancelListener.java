/*
 * Cancel button of the dialog LocationPermissionListener shows on denial: it refuses the pending
 * geolocation request for that listener's origin, without retaining the answer.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

class LocationRationaleCancelListener implements DialogInterface.OnClickListener {
    private final LocationPermissionListener listener;

    LocationRationaleCancelListener(LocationPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.callback.invoke(listener.origin, false, false);
    }

}

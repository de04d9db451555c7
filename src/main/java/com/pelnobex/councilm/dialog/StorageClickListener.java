/*
 * Handles a tap on the gallery option of a PhotoInputDialog. When PermissionsHelper reports
 * storage access, it starts the system image picker for a result with request code 0. When it does
 * not and the "_shouldCheckStorage" preference reads false, it shows a denied dialog whose
 * positive button opens the app settings. The chooser dialog is dismissed afterwards on every
 * path.
 */
package com.pelnobex.councilm.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

class StorageClickListener implements View.OnClickListener {


    final PhotoInputDialog dialog;

    final OnPermissionRequestListener listener;

    StorageClickListener(PhotoInputDialog dialog, final OnPermissionRequestListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    public void onClick(View v) {
        if (PermissionsHelper.checkPermissions(dialog.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE", "_shouldCheckStorage", dialog.getString(R.string.file_default_permission_rationale), listener)) {
            // The fragment starts the intent, so the picked image comes back to the
            // PhotoInputDialog's own onActivityResult with request code 0.
            dialog.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
        } else if (!SharedPreferencesHelper.getBoolean(dialog.getActivity(), "_shouldCheckStorage")) {
            (new AlertDialog.Builder(dialog.getActivity())).setTitle(dialog.getString(R.string.permission_denied)).setMessage(dialog.getString(R.string.permissions_file_failure)).setPositiveButton(dialog.getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                // Inside this callback the name dialog means the alert, so the photo dialog is
                // reached via StorageClickListener.this; the hosting activity must be a
                // FragmentHolder.
                public void onClick(DialogInterface dialog, int which) {
                    ((FragmentHolder) StorageClickListener.this.dialog.getActivity()).launchAppSettingsIntent();
                    dialog.dismiss();
                }
            }).setNegativeButton(dialog.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }

        dialog.cameraDialog.dismiss();
    }

}

/*
 * Handles a tap on the camera option of a PhotoInputDialog. It asks PermissionsHelper to check
 * camera and storage access together. When both are granted it launches the camera. When they are
 * not and the "_shouldCheckCameraAndStorage" preference reads false, it shows a denied dialog
 * whose positive button opens the app settings. The chooser dialog is dismissed on every path, so
 * it never stays open after a tap.
 */
package com.pelnobex.councilm.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

class CameraStorageClickListener implements View.OnClickListener {

    final PhotoInputDialog dialog;
    final OnPermissionRequestListener listener;

    CameraStorageClickListener(PhotoInputDialog dialog, final OnPermissionRequestListener listener) {
        this.dialog = dialog;
        this.listener = listener;

    }

    public void onClick(View v) {
        String[] permissions = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // Both permissions share one preference key and one rationale string; a true result
        // launches the camera at once and a false one falls through to the preference check.
        if (PermissionsHelper.checkMultiplePermissions(dialog.getActivity(), permissions, "_shouldCheckCameraAndStorage", dialog.getString(R.string.camera_and_storage_default_permission_rationale), listener)) {
            PhotoInputDialog.launchCamera(dialog);

        }
        else if (!SharedPreferencesHelper.getBoolean(dialog.getActivity(), "_shouldCheckCameraAndStorage")) {
            (new AlertDialog.Builder(dialog.getActivity())).setTitle(dialog.getString(R.string.permission_denied)).setMessage(dialog.getString(R.string.permission_camera__failure)).setPositiveButton(dialog.getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                // The parameter named dialog shadows the field, so the PhotoInputDialog is reached
                // through CameraStorageClickListener.this; the cast requires the hosting activity
                // to be a FragmentHolder.
                public void onClick(DialogInterface dialog, int which) {
                    ((FragmentHolder)CameraStorageClickListener.this.dialog.getActivity()).launchAppSettingsIntent();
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

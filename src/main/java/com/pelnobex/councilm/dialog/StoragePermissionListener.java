/*
 * Receives the outcome of a storage permission request made for a PhotoInputDialog. It first
 * clears the "_shouldCheckStorage" preference, which StorageClickListener reads when access is
 * missing. A grant that ContextCompat confirms then opens the image picker with request code 0,
 * the same code StorageClickListener uses, so both paths return to the same result handling. A
 * denial shows the dialog offering the app settings.
 */
package com.pelnobex.councilm.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

class StoragePermissionListener extends OnPermissionRequestListener {

    final PhotoInputDialog dialog;

    StoragePermissionListener(PhotoInputDialog dialog) {
        this.dialog = dialog;
    }

    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {

        // Cleared on every result, granted or not, so a later tap in StorageClickListener that
        // finds access missing shows the settings dialog.
        SharedPreferencesHelper.saveBoolean(dialog.getActivity(), "_shouldCheckStorage", false);

        // Only the first result is read, so the request must put storage first; an empty result
        // array would throw here.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The grant is checked again against the live permission state before the picker is
            // started.
            if (ContextCompat.checkSelfPermission(dialog.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                dialog.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
            }
        } else {
            (new AlertDialog.Builder(this.dialog.getActivity())).setTitle(this.dialog.getString(R.string.permission_denied)).setMessage(this.dialog.getString(R.string.permissions_file_failure)).setPositiveButton(this.dialog.getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((FragmentHolder)StoragePermissionListener.this.dialog.getActivity()).launchAppSettingsIntent();
                    dialog.dismiss();
                }
            }).setNegativeButton(this.dialog.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }

    }
}

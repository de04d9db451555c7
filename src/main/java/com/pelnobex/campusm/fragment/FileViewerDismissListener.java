/*
 * Dialog button handler whose onClick runs no code, leaving the click to the dialog's default
 * handling.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

class FileViewerDismissListener implements DialogInterface.OnClickListener {

    FileViewerDismissListener(FileViewer fileViewer){}

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

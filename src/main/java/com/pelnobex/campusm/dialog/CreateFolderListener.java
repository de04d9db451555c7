/*
 * Dialog button handler that creates a folder named by the typed text under the importer's current
 * path. It then reloads that path's subfolders into the dialog's list, refreshes the adapter and
 * updates the path view, so the new folder appears straight away.
 */
package com.pelnobex.campusm.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.filemanager.FolderData;

import java.util.ArrayList;

class CreateFolderListener implements DialogInterface.OnClickListener {

	final FileImporterDialog dialog;
	final EditText input;

	CreateFolderListener(FileImporterDialog dialog, EditText input) {
		this.dialog = dialog;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialog.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "FMCreateFolder");
		// The new folder's path is the current path, a slash and the typed text; the current path
		// is passed as its parent.
		dialog.app.getFileManager().createFolder(dialog.currentPath + "/" + input.getText().toString(), dialog.currentPath, false);
		dialog.folders.clear();
		ArrayList<FolderData> subFolders = dialog.app.getFileManager().getAllFolderByPath(dialog.currentPath, null);
		// A null result leaves the cleared list empty instead of failing.
		if (subFolders != null) {
			dialog.folders.addAll(subFolders);
		}
		dialog.adapter.notifyDataSetChanged();
		dialog.updatePathView();
	}
}

/*
 * OK button handler that calls the importer's startCopy first and only then dismisses the dialog.
 */
package com.pelnobex.campusm.dialog;

import android.view.View;

class FileImporterOkListener implements View.OnClickListener {

	final FileImporterDialog dialog;

	FileImporterOkListener(FileImporterDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.startCopy();
		dialog.dismiss();
	}
}

/*
 * Dialog button handler whose click does nothing; the constructor ignores the dialog it is given.
 */
package com.pelnobex.campusm.dialog;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {
	EmptyClickListener(FileImporterDialog dialog) {
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {

	}
}

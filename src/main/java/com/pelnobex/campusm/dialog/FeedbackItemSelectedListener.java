/*
 * Spinner listener that takes the feedback option at the selected position in the type adapter and
 * refills the problem spinner from that option's integer value; clearing the selection does
 * nothing.
 */
package com.pelnobex.campusm.dialog;

import android.view.View;
import android.widget.AdapterView;

class FeedbackItemSelectedListener implements AdapterView.OnItemSelectedListener {

	final FeedbackDialog dialog;

	FeedbackItemSelectedListener(FeedbackDialog dialog) {
		this.dialog = dialog;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		FeedbackDialog.FeedbackOption selectedOption = dialog.typeAdapter.options.get(position);
		dialog.setProblemAdapter(selectedOption.getIntValue());
	}

	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}

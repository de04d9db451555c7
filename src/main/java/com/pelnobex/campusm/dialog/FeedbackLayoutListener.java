/*
 * One-shot layout listener that waits for the feedback dialog's view to be laid out and then
 * attaches the type spinner's selection handler. That handler refills the problem spinner from the
 * integer value of the option chosen in the type adapter.
 */
package com.pelnobex.campusm.dialog;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

class FeedbackLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final FeedbackDialog dialog;

	FeedbackLayoutListener(FeedbackDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onGlobalLayout() {
		// Removing itself first keeps later layout passes from running this again and attaching
		// another handler.
		dialog.dialogView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		dialog.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				FeedbackDialog.FeedbackOption selectedOption = dialog.typeAdapter.options.get(position);
				dialog.setProblemAdapter(selectedOption.getIntValue());
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
}

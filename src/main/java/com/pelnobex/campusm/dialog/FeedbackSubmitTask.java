/*
 * Task that submits the feedback type, page title, comments, rating and the positions selected in
 * both spinners. Only when submitFeedback returns true does it post to the dialog's handler, which
 * shows the store-rating dialog and closes the feedback dialog.
 */
package com.pelnobex.campusm.dialog;

import com.pelnobex.campusm.activity.FragmentHolder;

class FeedbackSubmitTask implements Runnable {

	final FeedbackDialog dialog;
	final String pageTitle;
	final String comments;
	final int rating;

	FeedbackSubmitTask(FeedbackDialog dialog, String pageTitle, String comments, int rating) {
		this.dialog = dialog;
		this.pageTitle = pageTitle;
		this.comments = comments;
		this.rating = rating;
	}

	@Override
	public void run() {
		if (FeedbackDialog.submitFeedback(dialog, dialog.feedbackType, pageTitle, comments, rating, dialog.typeSpinner.getSelectedItemPosition(), dialog.problemSpinner
				.getSelectedItemPosition())) {
			dialog.handler.post(new Runnable() {

				@Override
				public void run() {
					// The activity may be gone by the time the post runs; then neither the rating
					// dialog is shown nor the feedback dialog dismissed.
					if(dialog.getActivity()!=null) {
						PlayStoreRatingDialog sd = new PlayStoreRatingDialog();
						sd.show(((FragmentHolder) dialog.getActivity()).getSupportFragmentManager(), "_PLAYSTORENAG");
						dialog.getDialog().dismiss();
					}
				}

			});

		}
	}
}

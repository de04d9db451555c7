package com.pelnobex.campusm.blendedcalendar;

import android.view.View;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Shows an event's description, first cut to COLLAPSED_LINES lines; "Show more" is offered when it
 * has more lines than that.
 */
class DescriptionSetter implements Runnable {
	static final int COLLAPSED_LINES = 8;

	private final CombiCalendarDetailsFragment f;
	private final String text;

	DescriptionSetter(CombiCalendarDetailsFragment f, String text) {
		this.f = f;
		this.text = text;
	}

	@Override
	public void run() {
		// The text is set before the line limit.
		f.descriptionView.setText(text);
		f.descriptionView.setMaxLines(COLLAPSED_LINES);
		f.showMoreView.setText(DataHelper.getDatabaseString(f.getString(R.string.lp_showMore)));
		// getLineCount is 0 until the view has a layout. Running this as a Runnable lets it be
		// posted after layout.
		f.showMoreView.setVisibility(f.descriptionView.getLineCount() > COLLAPSED_LINES ? View.VISIBLE : View.GONE);
	}
}

/*
 * Each click flips the details fragment's description between DescriptionSetter.COLLAPSED_LINES
 * lines and no line limit, then labels the show-more view with the opposite choice.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.view.View;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

/** Shows the whole description, or cuts it again, and names the other choice. */
class ShowMoreClickListener implements View.OnClickListener {
	private final CombiCalendarDetailsFragment f;

	ShowMoreClickListener(CombiCalendarDetailsFragment f) {
		this.f = f;
	}

	@Override
	public void onClick(View v) {
		// Any max-lines value other than COLLAPSED_LINES counts as expanded, so the click
		// collapses it.
		boolean collapsed = f.descriptionView.getMaxLines() == DescriptionSetter.COLLAPSED_LINES;
		f.descriptionView.setMaxLines(collapsed ? Integer.MAX_VALUE : DescriptionSetter.COLLAPSED_LINES);
		f.showMoreView.setText(DataHelper.getDatabaseString(f.getString(collapsed ? R.string.lp_showLess : R.string.lp_showMore)));
	}
}

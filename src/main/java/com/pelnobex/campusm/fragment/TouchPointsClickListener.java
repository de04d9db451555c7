package com.pelnobex.campusm.fragment;

import android.view.View;

/** The Touch points tab of the under-menu. */
class TouchPointsClickListener implements View.OnClickListener {
	private final UnderMenu underMenu;

	TouchPointsClickListener(UnderMenu underMenu) {
		this.underMenu = underMenu;
	}

	@Override
	public void onClick(View v) {
		// Page 1 is Touch points. PageChangeListener marks the tab.
		underMenu.viewPager.setCurrentItem(1);
	}
}

/*
 * Marks one under-menu tab as selected to match the pager page. Scroll callbacks are ignored.
 */
package com.pelnobex.campusm.fragment;

import androidx.viewpager.widget.ViewPager;

/** Marks the under-menu's tab of the page shown. */
class PageChangeListener implements ViewPager.OnPageChangeListener {
	private final UnderMenu underMenu;

	PageChangeListener(UnderMenu underMenu) {
		this.underMenu = underMenu;
	}

	@Override
	public void onPageSelected(int position) {
		// Page 0 selects the profiles button and page 1 the touch points button. Any other page
		// selects neither.
		underMenu.profilesButton.setSelected(position == 0);
		underMenu.touchPointsButton.setSelected(position == 1);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

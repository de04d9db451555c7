/*
 * A tap moves the under-menu's pager to its first page.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

/** The Recents tab of the under-menu. */
class ProfilesClickListener implements View.OnClickListener {
	private final UnderMenu underMenu;

	ProfilesClickListener(UnderMenu underMenu) {
		this.underMenu = underMenu;
	}

	@Override
	public void onClick(View v) {
		underMenu.viewPager.setCurrentItem(0);
	}
}

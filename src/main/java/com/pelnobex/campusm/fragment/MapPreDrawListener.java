package com.pelnobex.campusm.fragment;

import android.view.View;
import android.view.ViewTreeObserver;

/** Sizes the picker's crosshair to its map view once that view has been measured; runs once. */
class MapPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	private final LocationPicker picker;

	MapPreDrawListener(LocationPicker picker) {
		this.picker = picker;
	}

	public boolean onPreDraw() {
		View view = picker.mapFragment.getView();
		// Not measured yet: wait for a later pass. Returning true still lets this frame draw.
		if (view == null || view.getMeasuredHeight() == 0) {
			return true;
		}
		// Removed first, so the crosses are laid out only once.
		view.getViewTreeObserver().removeOnPreDrawListener(this);
		LocationPicker.layoutCrosses(picker, view.getMeasuredHeight(), view.getMeasuredWidth());
		return true;
	}
}

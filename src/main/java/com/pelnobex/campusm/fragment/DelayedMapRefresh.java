package com.pelnobex.campusm.fragment;

import android.view.View;

/** Lays the picker's map view out again after it was first shown, so it is drawn at its size. */
class DelayedMapRefresh implements Runnable {
	private final LocationPicker picker;

	DelayedMapRefresh(LocationPicker picker) {
		this.picker = picker;
	}

	public void run() {
		// The view is null before the map is created or after it is destroyed, and then nothing is
		// done.
		View view = picker.mapFragment.getView();
		if (view != null) {
			view.requestLayout();
			view.invalidate();
		}
	}
}

package com.pelnobex.campusm.fragment.map;

/** Asks the position's Google map preview for its map, once the map fragment is in place. */
class MapSetupRunnable implements Runnable {
	private final PositionDetailFragment fragment;

	MapSetupRunnable(PositionDetailFragment fragment) {
		this.fragment = fragment;
	}

	public void run() {
		// By the time this runs, the fragment may have left or may have no map preview; then no
		// map is asked for.
		if (fragment.isAdded() && fragment.supportMapFragment != null) {
			fragment.supportMapFragment.getMapAsync(fragment);
		}
	}
}

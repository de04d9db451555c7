package com.pelnobex.campusm.fragment.map;

/** Adds the shown position to the person's favourites on the server (it is already in the app's list). */
class AddFavouriteRunnable implements Runnable {
	private final PositionDetailFragment fragment;

	AddFavouriteRunnable(PositionDetailFragment fragment) {
		this.fragment = fragment;
	}

	public void run() {
		// The server call runs on the thread that runs this.
		FavouriteUpdate.send(fragment, "addFavourite");
	}
}

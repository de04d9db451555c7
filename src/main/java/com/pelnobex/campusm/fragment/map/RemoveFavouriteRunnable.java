package com.pelnobex.campusm.fragment.map;

/** Removes the shown position from the person's favourites on the server (it has left the app's list). */
class RemoveFavouriteRunnable implements Runnable {
	private final PositionDetailFragment fragment;

	RemoveFavouriteRunnable(PositionDetailFragment fragment) {
		this.fragment = fragment;
	}

	public void run() {
		FavouriteUpdate.send(fragment, "removeFavourite");
		// The listener is told on this thread once the server call has returned.
		if (fragment.deleteFavListener != null) {
			fragment.deleteFavListener.deleteFav(fragment.getArguments().getString("posCode"));
		}
	}
}

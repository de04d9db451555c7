package com.pelnobex.campusm.fragment.map;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

/**
 * The favourite runnables' shared work: while the server call runs no other change is taken; then
 * the app's state (with its favourites) is saved and the favourite row shows the next action.
 */
class FavouriteUpdate {
	static void send(final PositionDetailFragment fragment, String operation) {
		fragment.updatingFavourite = true;
		try {
			fragment.app.updateFavourite(operation, fragment.getArguments().getString("posCode"), fragment.getArguments().getString("mapCode"));
			fragment.app.saveState();
		} finally {
			// Cleared in finally, so a failing server call does not leave the fragment refusing
			// further changes.
			fragment.updatingFavourite = false;
		}
		Activity activity = fragment.getActivity();
		if (activity != null) {
			// The label is changed on the UI thread, and only while the fragment is still added.
			// Row 0 is the favourite row.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (fragment.isAdded()) {
						fragment.actionLabels.set(0, DataHelper.getDatabaseString(fragment.getString(
								fragment.isFavourite() ? R.string.lp_removeFavorite : R.string.lp_addToFavourites)));
						((ArrayAdapter<?>) fragment.actionList.getAdapter()).notifyDataSetChanged();
					}
				}
			});
		}
	}
}

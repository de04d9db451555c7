package com.pelnobex.campusm.fragment.map;

import android.graphics.Matrix;

/** Hears of each new matrix of the campus map viewer, so what is drawn over the map can follow it. */
public interface ICampusMapClickListener {
	/**
	 * Receives the viewer's matrix each time it changes; overlays are placed with it.
	 */
	void adjustPan(Matrix mapMatrix);
}

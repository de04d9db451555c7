/*
 * A LinearLayoutManager that adds nothing; its constructor passes context, orientation and reverse
 * flag to the parent.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** Lays out the blended calendar's lists. */
public class CombiLinearLayoutManager extends LinearLayoutManager {

	public CombiLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}
}

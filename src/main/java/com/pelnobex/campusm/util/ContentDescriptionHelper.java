package com.pelnobex.campusm.util;

import android.view.View;

import com.pelnobex.campusm.cmApp;

/** Gives views the descriptions that accessibility services read out. */
public class ContentDescriptionHelper {
	public ContentDescriptionHelper(cmApp app) {
	}

	/** Sets the view's description: the text in the current language, followed by the suffix when there is one. */
	public void setContentDescriptionValue(View view, String text, String suffix) {
		String description = DataHelper.getDatabaseString(text);
		// The suffix follows a space, untranslated: "Map" and "2 of 5" give "Map 2 of 5"; a null
		// suffix adds nothing.
		view.setContentDescription(suffix == null ? description : description + " " + suffix);
	}
}

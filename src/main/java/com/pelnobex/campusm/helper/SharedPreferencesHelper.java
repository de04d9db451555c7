package com.pelnobex.campusm.helper;

import android.content.Context;

/**
 * Boolean flags of the app. A flag that was never saved reads true, so a permission is asked the
 * first time and the settings dialog is offered once the user has refused.
 */
public class SharedPreferencesHelper {
	private static final String PREFS = "cmFlags";

	public static boolean getBoolean(Context context, String key) {
		// This true default is what lets PermissionsHelper make the first request.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, true);
	}

	public static void saveBoolean(Context context, String key, boolean value) {
		// apply writes in the background; a read right after sees the new value.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}
}

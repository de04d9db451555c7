package com.pelnobex.campusm.iaap;

import android.content.Context;

/**
 * Keeps the LMS (Moodle) token that the Moodle sign-in page hands back in a campusm://token= link.
 */
public class TokenManager {
	static final String PREFS = "cmTokens";
	static final String MOODLE_TOKEN = "moodleToken";
	private static final String TOKEN_LINK = "campusm://token=";

	/** Stores the token of the link (the text after campusm://token=). */
	public void saveMoodleToken(Context context, String url) {
		String token = url.substring(url.indexOf(TOKEN_LINK) + TOKEN_LINK.length());
		// A new token replaces the stored one.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(MOODLE_TOKEN, token).apply();
	}
}

package app.helpers.text;

import android.os.Bundle;
import android.widget.EditText;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.recent.RecentProfile;

/**
 * Small text, bundle and logging helpers shared by the screens.
 */
public class TextAndDataHelpers {

	public static StringBuilder newBuilderOf(String text) {
		return new StringBuilder(text);
	}

	public static StringBuilder newBuilderTwoStrings(String first, String second) {
		return new StringBuilder(first).append(second);
	}

	public static String concatTwoStrings(String first, String second) {
		return first + second;
	}

	public static String concatThree(String first, String second, String third) {
		return first + second + third;
	}

	public static Bundle bundleOfString(String key, String value) {
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		return bundle;
	}

	public static Bundle bundleOfTwoPairs(String key1, String value1, String key2, String value2) {
		Bundle bundle = bundleOfString(key1, value1);
		bundle.putString(key2, value2);
		return bundle;
	}

	/** Logs the exception's message after the builder's text and the given prefix. */
	public static void logExceptionMessage(Exception e, StringBuilder builder, String prefix) {
		Dbg.e("TextAndDataHelpers", builder.append(prefix).append(e.getMessage()).toString());
	}

	/** Marks the recent profile as the given profile, used now. */
	public static void setProfileIdAndDate(RecentProfile profile, String profileId) {
		profile.setProfileID(profileId);
		profile.setDate(System.currentTimeMillis());
	}

	public static boolean textEquals(EditText editText, String text) {
		return editText.getText().toString().equals(text);
	}
}

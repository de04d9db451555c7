package com.pelnobex.councilm.object;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Files behind content Uris.
 */
public class UriHelper {
	/** The file of a media Uri (its MediaStore data column), or null when its provider names none. */
	public static String getRealPathFromURI(Activity activity, Uri uri) {
		Cursor cursor;
		try {
			cursor = activity.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		} catch (RuntimeException e) {
			return null;
		}
		if (cursor == null) {
			return null;
		}
		try {
			// Only the first row is read. The finally closes the cursor on every path after a
			// successful query.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}

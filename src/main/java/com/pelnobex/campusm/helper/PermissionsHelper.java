package com.pelnobex.campusm.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.listener.OnPermissionRequestListener;

import java.util.HashMap;

/**
 * Checks the app's runtime permissions and asks for them. A request is made while the caller's
 * preference flag is true (the flag is cleared by the listener once the user has answered); the
 * answer reaches the listener through FragmentHolder.onRequestPermissionsResult.
 */
public class PermissionsHelper {
	private static final HashMap<Integer, OnPermissionRequestListener> listeners = new HashMap<Integer, OnPermissionRequestListener>();
	/**
	 * Each request gets its own code, counting up from 100, so an answer reaches the listener that
	 * asked.
	 */
	private static int nextRequestCode = 100;

	/** True when the permission is held; else asks for it, after the rationale, while the flag allows. */
	public static boolean checkPermissions(Context context, String permission, String prefKey, String rationale,
			OnPermissionRequestListener listener) {
		return checkMultiplePermissions((Activity) context, new String[] {permission}, prefKey, rationale, listener);
	}

	public static boolean checkMultiplePermissions(final Activity activity, final String[] permissions, String prefKey,
			String rationale, final OnPermissionRequestListener listener) {
		boolean held = true;
		boolean explain = false;
		for (String permission : permissions) {
			if (!checkPermissionsNoPrompt(activity, permission)) {
				held = false;
				// The rationale is shown when any of the missing permissions calls for one.
				explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
			}
		}
		// When all are held, or the flag has been cleared, no request is made and the result is
		// whether all are held.
		if (held || !SharedPreferencesHelper.getBoolean(activity, prefKey)) {
			return held;
		}
		// A null rationale skips the dialog and asks straight away.
		if (explain && rationale != null) {
			new AlertDialog.Builder(activity).setMessage(rationale)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							request(activity, permissions, listener);
						}
					}).show();
		} else {
			request(activity, permissions, listener);
		}
		// false even while a request is under way: the answer comes to the listener later.
		return false;
	}

	public static boolean checkPermissionsNoPrompt(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Runs the task once storage may be written, asking for the permission first when needed. */
	public static void checkStorageWrite(Activity activity, Runnable task) {
		runWith(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, task);
	}

	public static void checkStorageRead(Activity activity, Runnable task) {
		runWith(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE, task);
	}

	private static void runWith(Activity activity, String permission, final Runnable task) {
		if (checkPermissionsNoPrompt(activity, permission)) {
			task.run();
		} else {
			request(activity, new String[] {permission}, new OnPermissionRequestListener() {
				@Override
				public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
					// Only the first result counts. An empty result, from a cancelled request,
					// runs nothing.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						task.run();
					}
				}
			});
		}
	}

	private static synchronized void request(Activity activity, String[] permissions, OnPermissionRequestListener listener) {
		// Synchronized with onRequestPermissionsResult, so each code is used once and its listener
		// is in the map before the answer can arrive.
		int requestCode = nextRequestCode++;
		listeners.put(requestCode, listener);
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	/** Hands the answer to a request to the listener that asked. */
	public static synchronized void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Removed, so each listener hears once; an unknown or repeated code is ignored.
		OnPermissionRequestListener listener = listeners.remove(requestCode);
		if (listener != null) {
			listener.onRequestPermissionsResult(permissions, grantResults);
		}
	}
}

package com.pelnobex.campusm.object;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.pelnobex.campusm.fragment.LocationPicker;

/**
 * Reads the app's links into actions that FragmentHolder.performAction carries out:
 * campusm://menu?menucode=X (open a menu item), campusm://pocketguide?pg_code=X (a pocket-guide page),
 * campusm://uniloc?posCode=X[&amp;mapCode=Y] (a position), campusm://locationpicker[?lat=X&amp;lng=Y][&amp;params=Z]
 * (a place picked on a map for the web page that asks) and openURL:address or an http(s) address (a web page; after
 * openURL: an address of the app's own form is read as its action). The legacy form puts the code in the path:
 * campusm://uniloc/X.
 */
public class ActionBroker {
	public static final String ACTION_MENU = "menu";
	public static final String ACTION_POCKET_GUIDE = "pocketguide";
	public static final String ACTION_POSITION = "uniloc";
	public static final String ACTION_URL = "url";
	public static final String ACTION_LOCATION_PICKER = "locationpicker";
	/** The menu item code of attendance. */
	public static final String MENU_OPTION_ATTENDANCE = "AM";
	/** Argument of a web page: "true" loads it with a wide view port. */
	public static final String SET_USE_WIDE_VIEW_PORT = "setUseWideViewPort";

	private static final String OPEN_URL = "openURL:";
	private static final String SCHEME = "campusm://";

	/** One action: its type and its arguments. */
	public static class ActionInstance {
		public String type;
		public Bundle args = new Bundle();
		/** The screen opens as the first one, with nothing to go back to. */
		public boolean clearHistory;
	}

	public ActionBroker(Activity activity) {
	}

	public ActionInstance parseUrlAction(String url) {
		return parseUrlAction(url, false);
	}

	/** The link's action, or null when the link is none of the app's forms. */
	public ActionInstance parseUrlAction(String url, boolean clearHistory) {
		if (url == null) {
			return null;
		}
		if (url.startsWith(OPEN_URL + SCHEME)) {
			return parseUrlAction(url.substring(OPEN_URL.length()), clearHistory);
		}
		ActionInstance action = new ActionInstance();
		action.clearHistory = clearHistory;
		if (url.startsWith(OPEN_URL) || url.startsWith("http://") || url.startsWith("https://")) {
			String address = url.startsWith(OPEN_URL) ? url.substring(OPEN_URL.length()) : url;
			action.type = ACTION_URL;
			action.args.putString("url", address);
			// Only the exact value "true" in the address's own query sets the wide view port.
			if ("true".equals(Uri.parse(address).getQueryParameter(SET_USE_WIDE_VIEW_PORT))) {
				action.args.putString(SET_USE_WIDE_VIEW_PORT, "true");
			}
			return action;
		}
		// Any other link outside the campusm scheme is no action.
		if (!url.startsWith(SCHEME)) {
			return null;
		}
		Uri uri = Uri.parse(url);
		String type = uri.getHost();
		if (ACTION_LOCATION_PICKER.equals(type)) {
			action.type = type;
			// params is null when the link has none.
			action.args.putString(LocationPicker.TAG_EXTRA_PARAMS, uri.getQueryParameter("params"));
			try {
				action.args.putDouble(LocationPicker.TAG_EXTRA_LOCATION_LAT, Double.parseDouble(uri.getQueryParameter("lat")));
				action.args.putDouble(LocationPicker.TAG_EXTRA_LOCATION_LNG, Double.parseDouble(uri.getQueryParameter("lng")));
			} catch (NullPointerException | NumberFormatException e) {
				// The start point is optional: without both numbers the picker opens where the device is.
			}
			return action;
		}
		String key = type == null ? null : keyOf(type);
		String code = key == null ? null : uri.getQueryParameter(key);
		// An unknown type, a missing code or an empty code all give null.
		if (code == null || code.isEmpty()) {
			return null;
		}
		action.type = type;
		action.args.putString(key, code);
		// type cannot be null here, as a code was found for it; mapCode is passed on only for
		// positions.
		if (type.equals(ACTION_POSITION) && uri.getQueryParameter("mapCode") != null) {
			action.args.putString("mapCode", uri.getQueryParameter("mapCode"));
		}
		return action;
	}

	/** The legacy form campusm://type/code, or null. */
	public ActionInstance parseUrlActionLegacy(String url) {
		Uri uri = Uri.parse(url);
		String type = uri.getHost();
		String key = type == null ? null : keyOf(type);
		if (!url.startsWith(SCHEME) || key == null || uri.getPathSegments().isEmpty()) {
			return null;
		}
		return parseUrlAction(SCHEME + type + "?" + key + "=" + Uri.encode(uri.getPathSegments().get(0)));
	}

	/** The argument that carries the code of an action type, or null for an unknown type. */
	private static String keyOf(String type) {
		// menu takes menucode, pocketguide takes pg_code and uniloc takes posCode.
		if (type.equals(ACTION_MENU)) {
			return "menucode";
		}
		if (type.equals(ACTION_POCKET_GUIDE)) {
			return "pg_code";
		}
		if (type.equals(ACTION_POSITION)) {
			return "posCode";
		}
		return null;
	}
}

/*
 * Builds dom4j request elements and tells whether the device has a connected network. The element
 * helper puts each child in its parent's namespace.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.dom4j.Element;
import org.dom4j.QName;

public class NetworkHelper {
	/** Adds a child element, in the parent's namespace, holding the text (none when null). */
	public static Element createdom4jElementWithContent(Element parent, String name, String text) {
		// Taking the parent's namespace keeps the child from being written with an empty default
		// namespace under a namespaced root.
		Element child = parent.addElement(new QName(name, parent.getNamespace()));
		if (text != null) {
			child.setText(text);
		}
		return child;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}

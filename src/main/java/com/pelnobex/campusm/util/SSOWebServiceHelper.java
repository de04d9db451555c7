package com.pelnobex.campusm.util;

import android.webkit.CookieManager;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.timetable.services.TTServiceListenerInterface;

/**
 * Calls a service that an SSO sign-in protects. The session that the sign-in page left in the web
 * view's cookies goes with each call; without a good one the service answers with its sign-in page.
 */
public class SSOWebServiceHelper extends WebServiceHelper {

	public SSOWebServiceHelper(TTServiceListenerInterface listener, cmApp app) {
		super(listener, app);
	}

	private String session(String serviceName, String operation) {
		// The cookie is looked up for the operation's own address. With none there, the value is
		// null and the session element goes out empty.
		return CookieManager.getInstance().getCookie(url(serviceName, operation));
	}

	public void callSSOGetCalendar(String serviceName) {
		call(serviceName, null, "calendarViews", "session", session(serviceName, "calendarViews"));
	}

	public void callSSORetrieveCalendarOnThread(String serviceName, String calType, String start, String end, int status) {
		// The session element comes first, then calType, start and end, in this order.
		call(serviceName, null, "retrieveCalendar", "session", session(serviceName, "retrieveCalendar"),
				"calType", calType, "start", start, "end", end);
	}
}

package com.pelnobex.campusm.util;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.timetable.services.TTServiceListenerInterface;

/** Calls a service with an OAuth token; a token the service refuses asks for a sign-in. */
public class OAuthWebServiceHelper extends WebServiceHelper {

	public OAuthWebServiceHelper(TTServiceListenerInterface listener, cmApp app) {
		super(listener, app);
	}

	public void callOAuthGetCalendar(String serviceName, String token) {
		// No service access id is passed, so a refused token reaches the listener's
		// oAuthReauthRequired with null.
		call(serviceName, null, "calendarViews", "token", token);
	}

	public void callOAuthRetrieveCalendar(String serviceName, String calType, String start, String end, int status, String token) {
		// The token element comes first, then calType, start and end, in this order.
		call(serviceName, null, "retrieveCalendar", "token", token, "calType", calType, "start", start, "end", end);
	}
}

package com.pelnobex.campusm.util;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.timetable.services.TTServiceListenerInterface;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Calls a service that a CMAUTH sign-in protects, with the token saved for the service's access
 * (cmApp.getCMAUTHToken). Without a token, or with one the service refuses, the listener is told to
 * sign in to that service access.
 */
public class CMAUTHWebServiceHelper extends WebServiceHelper {

	public CMAUTHWebServiceHelper(TTServiceListenerInterface listener, cmApp app) {
		super(listener, app);
	}

	private void callWithToken(String serviceName, String operation, String... namesAndValues) {
		// The service's serviceAccessId keys both the saved token and the sign-in request.
		String serviceAccessId = app.getDetailsForService(serviceName).get("serviceAccessId");
		HashMap<String, String> token = app.getCMAUTHToken(serviceAccessId);
		// No call is made without a token; the listener is asked to sign in for that access.
		if (token == null) {
			listener.oAuthReauthRequired(serviceAccessId);
		} else {
			// The token is sent as the "token" parameter, ahead of the caller's name/value pairs.
			call(serviceName, serviceAccessId, operation, "token", token.get("token"), namesAndValues);
		}
	}

	public void callCMAUTHGetCalendar(String serviceName) {
		callWithToken(serviceName, "calendarViews");
	}

	public void callCMAUTHRetrieveCalendarOnThread(String calType, Calendar start, Calendar end, int status) {
		// calType serves as both the service name and the calType parameter.
		callWithToken(calType, "retrieveCalendar", "calType", calType, "start", TTCalendarUtilKt.toServiceString(start),
				"end", TTCalendarUtilKt.toServiceString(end));
	}
}

package com.pelnobex.campusm.util;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.timetable.services.TTServiceListenerInterface;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import java.util.HashMap;

/**
 * What the calls of the signed-in timetable services (SSO, OAuth, CMAUTH) share: the request in the
 * timetable's namespace, posted to the service's serviceURL (else the app's server) and the
 * operation, with the proof of sign-in; and the reply told to the listener. The calls block.
 */
abstract class WebServiceHelper {
	private static final String NAMESPACE = "http://service.example/timetable";

	final TTServiceListenerInterface listener;
	final cmApp app;

	WebServiceHelper(TTServiceListenerInterface listener, cmApp app) {
		this.listener = listener;
		this.app = app;
	}

	/** The address of a service's operation. */
	String url(String serviceName, String operation) {
		String serviceURL = app.getDetailsForService(serviceName).get("serviceURL");
		// A missing or empty serviceURL falls back to the base URL. For example, a serviceURL "S"
		// and operation "retrieveCalendar" give "S/retrieveCalendar".
		return (serviceURL == null || serviceURL.isEmpty() ? cmApp.getBaseUrl(app) : serviceURL) + "/" + operation;
	}

	/**
	 * Posts the operation with the sign-in's element and the other text children, then tells the
	 * listener: no reply, a fault or an error status as an error, "Not authorised" as a sign-in
	 * needed for the service access, an ssoURL as the sign-in page, else the reply.
	 */
	void call(String serviceName, String serviceAccessId, String operation, String signInName, String signInValue,
			String... namesAndValues) {
		Document doc = DocumentHelper.createDocument();
		// The root element is named after the operation and sits in the timetable namespace as the
		// default namespace, with no prefix.
		Element root = doc.addElement(new QName(operation, new Namespace("", NAMESPACE)));
		// The sign-in element is always the root's first child.
		NetworkHelper.createdom4jElementWithContent(root, signInName, signInValue);
		// namesAndValues must hold name, value pairs. An odd count throws on the last name.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			NetworkHelper.createdom4jElementWithContent(root, namesAndValues[i], namesAndValues[i + 1]);
		}
		ServiceConnect sc = new ServiceConnect(app, url(serviceName, operation));
		sc.dom4jpayload = doc;
		HashMap<String, Object> reply = sc.callService();
		// The checks run in this order: no reply, then faultstring, then ssoURL, then
		// returnStatus. A reply carrying both a fault and an ssoURL is therefore reported as the
		// fault.
		if (reply == null) {
			listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_connectionError)), null);
		} else if (reply.get("faultstring") != null) {
			listener.handleError((String) reply.get("faultstring"), null);
		} else if (reply.get("ssoURL") != null) {
			listener.receiveRedirectURL((String) reply.get("ssoURL"));
		} else if (reply.get("returnStatus") instanceof HashMap) {
			String desc = (String) ((HashMap<?, ?>) reply.get("returnStatus")).get("desc");
			// The match ignores case. Any other returnStatus desc is reported as an error.
			if ("Not authorised".equalsIgnoreCase(desc)) {
				listener.oAuthReauthRequired(serviceAccessId);
			} else {
				listener.handleError(DataHelper.getDatabaseString(desc), null);
			}
		} else {
			listener.finishedParsingData(reply);
		}
	}
}

/*
 * Builds the XML body of a check-in problem report. The root element is checkInProblem in the
 * default namespace. Under it come the account fields, read from cmApp when generatePayload runs,
 * then the seven answers kept by the constructor, then a beacons element holding one beacon child
 * for each detected beacon. The constructor only stores values, so app fields that change before
 * the call appear in the document.
 */
package com.pelnobex.campusm.fragment.beacons.report;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import java.util.ArrayList;

/** The check-in problem report that AttendanceReportTextInputFragment posts to the addon server's checkInProblem. */
public class AttendanceReportPayloadHelper {
	private static final String NAMESPACE = "http://campusm.gw.com/campusm";

	private final cmApp app;
	private final String[] namesAndValues;
	private final ArrayList<String> beacons;

	public AttendanceReportPayloadHelper(cmApp app, String currentProblem, String source, String problemCategory, String place,
			String prefilledPlace, String eventName, String detail, ArrayList<String> beacons) {
		this.app = app;
		// Names and values alternate: each even index is an element name and the next index holds
		// its value. The loop in generatePayload depends on this pairing and keeps its order, so
		// any new field goes in as a name followed by its value.
		this.namesAndValues = new String[] {"currentProblem", currentProblem, "source", source, "problemCategory", problemCategory,
				"place", place, "prefilledPlace", prefilledPlace, "eventName", eventName, "detail", detail};
		this.beacons = beacons;
	}

	/** The person, the profile, the answers and the beacons detected. */
	public Document generatePayload() {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement(new QName("checkInProblem", new Namespace("", NAMESPACE)));
		NetworkHelper.createdom4jElementWithContent(root, "orgCode", cmApp.getOrgCode(app));
		NetworkHelper.createdom4jElementWithContent(root, "personId", app.personId);
		NetworkHelper.createdom4jElementWithContent(root, "password", app.password);
		NetworkHelper.createdom4jElementWithContent(root, "profileId", app.profileId);
		NetworkHelper.createdom4jElementWithContent(root, "platform", app.defaults.getProperty("platform"));
		// Steps by two through the 14 entries. For example, i = 0 writes currentProblem with entry
		// 1, and i = 12 writes detail with entry 13.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			NetworkHelper.createdom4jElementWithContent(root, namesAndValues[i], namesAndValues[i + 1]);
		}
		// Added in every case. With a null or empty list it has no beacon children.
		Element detected = NetworkHelper.createdom4jElementWithContent(root, "beacons", null);
		if (beacons != null) {
			for (String beacon : beacons) {
				NetworkHelper.createdom4jElementWithContent(detected, "beacon", beacon);
			}
		}
		return doc;
	}
}

package standin;

import org.dom4j.Element;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import standin.StandInServer.Request;

/**
 * STAND-IN server calls of the council services: the council's addresses of a postcode, the
 * postcode of a place (the nearest address's), the schools of a school flow service (its HTTP user
 * and password checked) and the push notifications of a flow per person.
 */
public class CouncilArea {
	/** A place farther than this from every address has no postcode here. */
	static final double POSTCODE_RANGE_KM = 2.0;

	private final StandInServer server;

	public CouncilArea(StandInServer server) {
		this.server = server;
	}

	/** A postcode as compared: capitals, no spaces. */
	static String normalise(String postcode) {
		return postcode == null ? "" : postcode.replace(" ", "").toUpperCase(Locale.ROOT);
	}

	public Element getAddressesForPostcode(Request request) {
		Element reply = StandInServer.reply();
		Element addresses = reply.addElement("getAddressesForPostcodeResponse").addElement("addresses");
		String postcode = normalise(request.get("postcode"));
		for (Element address : server.findAll("/organisation/councilAddresses/councilAddress")) {
			if (!postcode.isEmpty() && normalise(address.attributeValue("postcode")).equals(postcode)) {
				addresses.addElement("address")
						.addAttribute("address", address.attributeValue("address"))
						.addAttribute("postcode", address.attributeValue("postcode"));
			}
		}
		return reply;
	}

	public Element getPostcodeFromLocation(Request request) {
		double lat = Double.parseDouble(request.get("lat"));
		double lon = Double.parseDouble(request.get("lon"));
		Element nearest = null;
		for (Element address : server.findAll("/organisation/councilAddresses/councilAddress")) {
			if (distanceKm(address, lat, lon) <= POSTCODE_RANGE_KM
					&& (nearest == null || distanceKm(address, lat, lon) < distanceKm(nearest, lat, lon))) {
				nearest = address;
			}
		}
		if (nearest == null) {
			return StandInServer.status("E", "No postcode here");
		}
		Element reply = StandInServer.reply();
		reply.addElement("getPostcodeFromLocationResponse").addElement("postcode").setText(nearest.attributeValue("postcode"));
		return reply;
	}

	/**
	 * The schools whose name holds the search text, nearest the given place first (in the data's
	 * order without one), for the user and password of a flow service.
	 */
	public Element searchSchools(Request request) {
		if (request.user == null || server.find("//flowServices/flowService[@httpUsername=" + StandInServer.literal(request.user)
				+ " and @httpPassword=" + StandInServer.literal(request.password) + "]") == null) {
			return StandInServer.status("E", "Not authorised");
		}
		String search = request.get("search") == null ? "" : request.get("search").toLowerCase(Locale.ROOT);
		List<Element> schools = new ArrayList<>();
		for (Element school : server.findAll("/organisation/schools/school")) {
			if (school.attributeValue("name").toLowerCase(Locale.ROOT).contains(search)) {
				schools.add(school);
			}
		}
		String lat = request.get("lat");
		String lon = request.get("lon");
		if (lat != null && !lat.isEmpty() && lon != null && !lon.isEmpty()) {
			double latitude = Double.parseDouble(lat);
			double longitude = Double.parseDouble(lon);
			schools.sort(Comparator.comparingDouble(school -> distanceKm(school, latitude, longitude)));
		}
		Element reply = StandInServer.reply();
		Element list = reply.addElement("searchSchoolsResponse").addElement("schools");
		for (Element school : schools) {
			list.addElement("school").addAttribute("id", school.attributeValue("id")).addAttribute("name", school.attributeValue("name"));
		}
		return reply;
	}

	/** Turns a person's notifications of a flow on (with the e-mail address they go to) or off. */
	public Element setFlowPush(Request request) {
		Element person = server.person(request);
		if (person == null) {
			return StandInServer.status("E", "Not authorised");
		}
		Element subscriptions = server.find("/organisation/flowSubscriptions");
		if (subscriptions == null) {
			subscriptions = server.data.getRootElement().addElement("flowSubscriptions");
		}
		String flowId = request.get("flowId");
		Element subscription = server.find("/organisation/flowSubscriptions/flowSubscription[@personId="
				+ StandInServer.literal(person.attributeValue("personId")) + " and @flowId=" + StandInServer.literal(flowId) + "]");
		if (subscription == null) {
			subscription = subscriptions.addElement("flowSubscription")
					.addAttribute("personId", person.attributeValue("personId")).addAttribute("flowId", flowId);
		}
		subscription.addAttribute("enabled", "Y".equals(request.get("enabled")) ? "Y" : "N");
		for (String name : new String[] {"component", "email"}) {
			String value = request.get(name);
			if (value != null && !value.isEmpty()) {
				subscription.addAttribute(name, value);
			}
		}
		Element reply = StandInServer.reply();
		reply.addElement("setFlowPushResponse").addElement("enabled").setText(subscription.attributeValue("enabled"));
		return reply;
	}

	/** The distance on the earth's surface between a data element's lat and lon and a place. */
	static double distanceKm(Element element, double lat, double lon) {
		double lat1 = Math.toRadians(Double.parseDouble(element.attributeValue("lat")));
		double lat2 = Math.toRadians(lat);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(lon - Double.parseDouble(element.attributeValue("lon")));
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}

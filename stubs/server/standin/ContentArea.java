package standin;

import org.dom4j.Element;

import standin.StandInServer.Request;

/**
 * STAND-IN server calls of the content screens: news feed items, a person's alerts (list, read,
 * delete), the person's chosen news feeds and the directory search.
 */
public class ContentArea {
	private final StandInServer server;

	public ContentArea(StandInServer server) {
		this.server = server;
	}

	/** The items of a profile's feed. */
	public Element getFeedItems(Request request) {
		Element feed = server.find("/organisation/newsItems/feed[@profileId=" + StandInServer.literal(request.get("profileId"))
				+ " and @code=" + StandInServer.literal(request.get("feedCode")) + "]");
		if (feed == null) {
			return StandInServer.status("E", "Unknown feed");
		}
		Element reply = StandInServer.reply();
		Element items = reply.addElement("getFeedItemsResponse").addElement("items");
		for (Element item : feed.elements("item")) {
			items.add(item.createCopy());
		}
		return reply;
	}

	/** The alerts of the person's profile that the person has not deleted, each marked read or not. */
	public Element getAlerts(Request request) {
		Element person = server.person(request);
		if (person == null) {
			return StandInServer.status("E", "Not authorised");
		}
		Element reply = StandInServer.reply();
		Element alerts = reply.addElement("getAlertsResponse").addElement("alerts");
		for (Element alert : server.findAll("/organisation/alertMessages/alert[@profileId="
				+ StandInServer.literal(person.attributeValue("profileId")) + "]")) {
			Element state = alertState(person, alert.attributeValue("code"));
			if (state == null || !"Y".equals(state.attributeValue("deleted"))) {
				alerts.add(alert.createCopy().addAttribute("read", state == null ? "N" : state.attributeValue("read", "N")));
			}
		}
		return reply;
	}

	public Element readAlert(Request request) {
		return changeAlert(request, "read");
	}

	public Element deleteAlert(Request request) {
		return changeAlert(request, "deleted");
	}

	/** Sets the flag on the person's state of the alert of the request's code. */
	private Element changeAlert(Request request, String flag) {
		Element person = server.person(request);
		if (person == null) {
			return StandInServer.status("E", "Not authorised");
		}
		if (server.find("/organisation/alertMessages/alert[@code=" + StandInServer.literal(request.get("code"))
				+ " and @profileId=" + StandInServer.literal(person.attributeValue("profileId")) + "]") == null) {
			return StandInServer.status("E", "Unknown alert");
		}
		Element state = alertState(person, request.get("code"));
		if (state == null) {
			state = person.addElement("alertState").addAttribute("code", request.get("code"));
		}
		state.addAttribute(flag, "Y");
		Element reply = StandInServer.reply();
		reply.addElement(request.operation + "Response").addElement("code").setText(request.get("code"));
		return reply;
	}

	/** The person's state of an alert (its flags read and deleted), or null. */
	private static Element alertState(Element person, String code) {
		for (Element state : person.elements("alertState")) {
			if (state.attributeValue("code").equals(code)) {
				return state;
			}
		}
		return null;
	}

	/** Keeps the codes of the news feeds the person shows in a profile, in their order. */
	public Element saveFeeds(Request request) {
		Element person = server.person(request);
		if (person == null) {
			return StandInServer.status("E", "Not authorised");
		}
		person.addAttribute("feeds." + request.get("profileId"), request.get("feeds"));
		Element reply = StandInServer.reply();
		reply.addElement("saveFeedsResponse").addElement("feeds").setText(request.get("feeds"));
		return reply;
	}

	/** The directory's people whose first or last name starts with the text, ignoring case. */
	public Element searchDirectory(Request request) {
		if (server.person(request) == null) {
			return StandInServer.status("E", "Not authorised");
		}
		String text = request.get("search") == null ? "" : request.get("search").toLowerCase();
		Element reply = StandInServer.reply();
		Element people = reply.addElement("searchDirectoryResponse").addElement("people");
		for (Element person : server.findAll("/organisation/directory/person")) {
			if (person.attributeValue("firstName").toLowerCase().startsWith(text)
					|| person.attributeValue("lastName").toLowerCase().startsWith(text)) {
				people.add(person.createCopy());
			}
		}
		return reply;
	}
}

package standin;

import org.dom4j.Element;

import standin.StandInServer.Request;

/**
 * STAND-IN server calls of Settings: the update of a person's details, the feedback a person sends
 * (kept in the data under feedback), the organisation's terms of use page and the pocket-guide pages
 * that the app loads by their address.
 */
public class SettingsArea {
	private final StandInServer server;

	public SettingsArea(StandInServer server) {
		this.server = server;
	}

	/**
	 * Updates a person's details once currentPassword is their app password: the new app password,
	 * e-mail address and names that were sent.
	 */
	public Element updatePerson(Request request) {
		Element person = server.person(request.get("personId"), request.get("currentPassword"));
		if (person == null) {
			return StandInServer.status("E", "The current password is not right.");
		}
		String[][] fields = {{"newPassword", "appPassword"}, {"emailAddress", "email"}, {"firstName", "firstName"}, {"surname", "surname"}};
		for (String[] field : fields) {
			String value = request.get(field[0]);
			if (value != null && !value.isEmpty()) {
				person.addAttribute(field[1], value);
			}
		}
		return StandInServer.status("S", "Your details were updated.");
	}

	public Element submitUserFeedback(Request request) {
		return keep("feedback", request);
	}

	public Element submitUserProblem(Request request) {
		return keep("problem", request);
	}

	public Element submitUserIdea(Request request) {
		return keep("idea", request);
	}

	/** Keeps what a person sent (their personId and app password are checked) as an element of this kind. */
	private Element keep(String kind, Request request) {
		if (server.person(request) == null) {
			return StandInServer.fault("Not authorised");
		}
		Element feedback = server.find("/organisation/feedback");
		if (feedback == null) {
			feedback = server.data.getRootElement().addElement("feedback");
		}
		Element item = feedback.addElement(kind);
		for (Element field : request.xml.elements()) {
			if (!field.getName().equals("password")) {
				item.addAttribute(field.getName(), field.getText());
			}
		}
		Element reply = StandInServer.reply();
		reply.addElement(request.operation + "Response");
		return reply;
	}

	/** The terms of use of the organisation of ?orgCode=. */
	public String termsOfUse(Request request) {
		return page(server.find("/organisation/termsOfUse[@orgCode=" + StandInServer.literal(request.query.get("orgCode")) + "]"));
	}

	/** The pocket-guide page of ?itemNo= that the app loads by its address. */
	public String pocketGuidePage(Request request) {
		return page(server.find("/organisation/pocketGuidePages/pocketGuidePage[@itemNo=" + StandInServer.literal(request.query.get("itemNo")) + "]"));
	}

	/** A page of the data: its title and its body; null (not found) without one. */
	private static String page(Element page) {
		if (page == null) {
			return null;
		}
		StringBuilder html = new StringBuilder("<html><head><title>").append(page.attributeValue("title")).append("</title></head><body>");
		for (Element child : page.elements()) {
			html.append(child.asXML());
		}
		return html.append("</body></html>").toString();
	}
}

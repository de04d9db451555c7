package standin;

import org.dom4j.Element;

import standin.StandInServer.Request;

/**
 * STAND-IN server calls of the app's start: the profile groups, a person's set-up for a profile and
 * the start-up download of a profile's data.
 */
public class CoreArea {
	/** Anonymous people get a generated e-mail address in this domain (DataHelper.isAnonEmail). */
	static final String ANON_DOMAIN = "@anon.invalid";

	private final StandInServer server;

	public CoreArea(StandInServer server) {
		this.server = server;
	}

	public Element getProfileGroups(Request request) {
		if (!server.data.getRootElement().attributeValue("orgCode").equals(request.get("orgCode"))) {
			return StandInServer.status("E", "Unknown organisation");
		}
		Element reply = StandInServer.reply();
		Element groups = reply.addElement("getProfileGroupsResponse").addElement("profileGroups");
		for (Element group : server.findAll("/organisation/profileGroups/profileGroup")) {
			groups.add(group.createCopy());
		}
		return reply;
	}

	/**
	 * Sets a person up for a profile: the person with the given e-mail address, or a new one, gets
	 * the given app password and names.
	 */
	public Element setupPerson(Request request) {
		String profileId = request.get("profileId");
		if (server.find("//profileGroup/profiles/profile[@profileId=" + StandInServer.literal(profileId) + "]") == null) {
			return StandInServer.status("E", "Unknown profile");
		}
		String email = request.get("email");
		Element person = email == null || email.isEmpty() ? null
				: server.find("/organisation/people/person[@email=" + StandInServer.literal(email) + "]");
		if (person == null) {
			person = server.find("/organisation/people").addElement("person");
			person.addAttribute("personId", server.newId());
			person.addAttribute("email", email == null || email.isEmpty() ? person.attributeValue("personId") + ANON_DOMAIN : email);
		}
		person.addAttribute("appPassword", request.get("password"));
		for (String name : new String[] {"firstName", "surname"}) {
			String value = request.get(name);
			if (value != null && !value.isEmpty()) {
				person.addAttribute(name, value);
			}
		}
		person.addAttribute("profileId", profileId);
		Element reply = StandInServer.reply();
		Element response = reply.addElement("setupPersonResponse");
		for (String name : new String[] {"personId", "email", "firstName", "surname"}) {
			response.addElement(name).setText(person.attributeValue(name, ""));
		}
		return reply;
	}

	/**
	 * A profile's data for the person: every section of the profile's elements in the data files, and of
	 * those without an id, which hold every profile's (sections of one name merged), and the texts of the
	 * profile's language pack.
	 */
	public Element getStartup(Request request) {
		if (server.person(request) == null) {
			return StandInServer.status("E", "Not authorised");
		}
		String profileId = StandInServer.literal(request.get("profileId"));
		Element profile = server.find("//profileGroup/profiles/profile[@profileId=" + profileId + "]");
		if (profile == null) {
			return StandInServer.status("E", "Unknown profile");
		}
		Element reply = StandInServer.reply();
		Element response = reply.addElement("getStartupResponse");
		for (Element sections : server.findAll("/organisation/profile[@id=" + profileId + " or not(@id)]")) {
			for (Element section : sections.elements()) {
				Element merged = response.element(section.getName());
				if (merged == null) {
					response.add(section.createCopy());
				} else {
					for (Element row : section.elements()) {
						merged.add(row.createCopy());
					}
				}
			}
		}
		Element pack = response.addElement("languagePack");
		String languageId = profile.attributeValue("languageId", "");
		for (Element text : server.findAll("/organisation/languagePacks/languagePack[@languageId="
				+ StandInServer.literal(languageId) + "]/text")) {
			pack.add(text.createCopy().addAttribute("languageId", languageId));
		}
		return reply;
	}
}

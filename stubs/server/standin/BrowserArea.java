package standin;

import org.dom4j.Element;

import java.nio.charset.StandardCharsets;

import standin.StandInServer.Request;

/**
 * STAND-IN web server of the app's browser: the web pages and the web app page of the data
 * (webPages), a file to download (webFiles), the Moodle sign-in, which hands the app a new
 * token through a campusm://token= link, and a fault report that asks the app for a place.
 */
public class BrowserArea {
	private final StandInServer server;

	public BrowserArea(StandInServer server) {
		this.server = server;
	}

	public String library(Request request) {
		return page("library");
	}

	public String catalogue(Request request) {
		return page("catalogue");
	}

	public String guide(Request request) {
		return page("guide");
	}

	/** The fault report: its link asks for the place; what the app gives back (address, params) is shown. */
	public String fault(Request request) {
		return page("fault").replace("{address}", text(request.query.get("address"))).replace("{params}", text(request.query.get("params")));
	}

	/** A value of the request as the text of a page. */
	private static String text(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;");
	}

	/** The page after a Moodle sign-in: a new token, kept in the data (moodleTokens). */
	public String moodle(Request request) {
		String token = "mdl" + server.newId();
		Element tokens = server.find("/organisation/moodleTokens");
		if (tokens == null) {
			tokens = server.data.getRootElement().addElement("moodleTokens");
		}
		tokens.addElement("moodleToken").addAttribute("value", token);
		return page("moodle").replace("{token}", token);
	}

	public byte[] hours(Request request) {
		return server.find("/organisation/webFiles/webFile[@name='hours']").getText().getBytes(StandardCharsets.UTF_8);
	}

	/** The page of the data: its title and its body. */
	private String page(String name) {
		Element page = server.find("/organisation/webPages/webPage[@name=" + StandInServer.literal(name) + "]");
		StringBuilder html = new StringBuilder("<html><head><title>").append(page.attributeValue("title"))
				.append("</title></head><body>");
		for (Element child : page.elements()) {
			html.append(child.asXML());
		}
		return html.append("</body></html>").toString();
	}
}

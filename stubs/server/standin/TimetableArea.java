package standin;

import org.dom4j.Attribute;
import org.dom4j.Element;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import standin.StandInServer.Request;

/**
 * STAND-IN server calls of the timetable, from the data files' timetable element:
 * calendarViews (the calendars a person may see) and retrieveCalendar (a calendar's events that
 * start in the range asked for), and the sign-in pages of the services that need one. A CMAUTH
 * (or OAuth) sign-in gives a token in the address the page goes to next; an SSO sign-in leaves a
 * session in a cookie and goes back to the service's address.
 *
 * A call is made for the person of its token, of its SSO session (calls under /campusm/sso/), or
 * of its username and password (the app's personId and password, or a person's username and
 * password); otherwise it is not authorised, or an SSO call gets the sign-in page (ssoURL).
 *
 * Data: timetable/calendar[@calType, @desc, @profiles="101 201" and/or @people="1001"], each with
 * event[@eventRef, @days="Mon Wed" (weekly) or @date="yyyy-MM-dd", @start and @end ("HH:mm", in
 * this machine's time zone), and the item's other fields (desc1, locCode, ...)]. A calendar with
 * @statusType (and @statusDesc) answers retrieveCalendar with that returnStatus instead of its events.
 */
public class TimetableArea {
	private static final String SSO = "/campusm/sso/";
	private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
	private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ssXXX";

	private final StandInServer server;

	public TimetableArea(StandInServer server) {
		this.server = server;
	}

	// ---- The calendars ----

	public Element calendarViews(Request request) {
		Element person = person(request);
		if (person == null) {
			return notSignedIn(request);
		}
		Element reply = StandInServer.reply();
		Element views = reply.addElement("calendarViewsResponse").addElement("calViews");
		for (Element calendar : calendars(person)) {
			views.addElement("calView").addAttribute("calType", calendar.attributeValue("calType"))
					.addAttribute("desc", calendar.attributeValue("desc"));
		}
		return reply;
	}

	public Element retrieveCalendar(Request request) throws ParseException {
		Element person = person(request);
		if (person == null) {
			return notSignedIn(request);
		}
		Date start = new SimpleDateFormat(DATE_TIME, Locale.US).parse(request.get("start"));
		Date end = new SimpleDateFormat(DATE_TIME, Locale.US).parse(request.get("end"));
		Element reply = StandInServer.reply();
		Element items = reply.addElement("retrieveCalendarResponse").addElement("calendar");
		for (Element calendar : calendars(person)) {
			if (!calendar.attributeValue("calType").equals(request.get("calType"))) {
				continue;
			}
			if (calendar.attributeValue("statusType") != null) {
				return StandInServer.status(calendar.attributeValue("statusType"), calendar.attributeValue("statusDesc"));
			}
			for (Element event : calendar.elements("event")) {
				Calendar day = Calendar.getInstance();
				day.setTime(start);
				day.set(Calendar.HOUR_OF_DAY, 0);
				day.set(Calendar.MINUTE, 0);
				day.set(Calendar.SECOND, 0);
				day.set(Calendar.MILLISECOND, 0);
				for (; !day.getTime().after(end); day.add(Calendar.DAY_OF_MONTH, 1)) {
					String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
					String days = event.attributeValue("days", "");
					if (!date.equals(event.attributeValue("date"))
							&& !Arrays.asList(days.split(" ")).contains(DAYS[day.get(Calendar.DAY_OF_WEEK) - 1])) {
						continue;
					}
					Date from = at(date, event.attributeValue("start"));
					if (from.before(start) || from.after(end)) {
						continue;
					}
					Element item = items.addElement("calitem");
					for (Attribute attribute : event.attributes()) {
						item.addAttribute(attribute.getName(), attribute.getValue());
					}
					item.addAttribute("days", null).addAttribute("date", null)
							.addAttribute("eventRef", event.attributeValue("eventRef") + "-" + date.replace("-", ""))
							.addAttribute("start", new SimpleDateFormat(DATE_TIME, Locale.US).format(from))
							.addAttribute("end", new SimpleDateFormat(DATE_TIME, Locale.US).format(at(date, event.attributeValue("end"))));
				}
			}
		}
		return reply;
	}

	private static Date at(String date, String time) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date + " " + time);
	}

	/** The calendars of the person's profile and those naming the person. */
	private List<Element> calendars(Element person) {
		List<Element> found = new ArrayList<>();
		for (Element calendar : server.findAll("/organisation/timetable/calendar")) {
			if (listed(calendar.attributeValue("people"), person.attributeValue("personId"))
					|| listed(calendar.attributeValue("profiles"), person.attributeValue("profileId"))) {
				found.add(calendar);
			}
		}
		return found;
	}

	private static boolean listed(String list, String value) {
		return list != null && value != null && Arrays.asList(list.split(" ")).contains(value);
	}

	// ---- Who calls ----

	private Element person(Request request) {
		if (request.path.startsWith(SSO)) {
			String cookies = request.get("session") == null ? "" : request.get("session");
			for (String cookie : cookies.split(";")) {
				if (cookie.trim().startsWith("ssoSession=")) {
					return signedIn("session", cookie.trim().substring("ssoSession=".length()));
				}
			}
			return null;
		}
		if (request.get("token") != null) {
			return signedIn("token", request.get("token"));
		}
		Element person = server.person(request.get("username"), request.get("password"));
		return person != null ? person : byPassword(request.get("username"), request.get("password"));
	}

	private Element notSignedIn(Request request) {
		if (!request.path.startsWith(SSO)) {
			return StandInServer.status("E", "Not authorised");
		}
		Element reply = StandInServer.reply();
		reply.addElement("ssoURL").setText(server.base + "/campusm/ssoSignIn?return="
				+ encode(server.base + request.path.substring(0, request.path.lastIndexOf('/'))));
		return reply;
	}

	/** The person with this username and password, or null. */
	private Element byPassword(String username, String password) {
		Element person = server.find("/organisation/people/person[@username=" + StandInServer.literal(username) + "]");
		return person == null || password == null || !password.equals(person.attributeValue("password")) ? null : person;
	}

	/** The person of a token or session that has not expired, or null. */
	private Element signedIn(String kind, String value) {
		Element signIn = server.find("/organisation/timetableSignIns/signIn[@kind=" + StandInServer.literal(kind)
				+ " and @value=" + StandInServer.literal(value) + "]");
		if (signIn == null || Long.parseLong(signIn.attributeValue("expires")) < System.currentTimeMillis()) {
			return null;
		}
		return server.find("/organisation/people/person[@personId=" + StandInServer.literal(signIn.attributeValue("personId")) + "]");
	}

	/** A new token or session of the person, for a day. */
	private String signIn(String kind, Element person, long expires) {
		Element signIns = server.find("/organisation/timetableSignIns");
		if (signIns == null) {
			signIns = server.data.getRootElement().addElement("timetableSignIns");
		}
		String value = UUID.randomUUID().toString();
		signIns.addElement("signIn").addAttribute("kind", kind).addAttribute("value", value)
				.addAttribute("personId", person.attributeValue("personId")).addAttribute("expires", String.valueOf(expires));
		return value;
	}

	// ---- Sign-in pages ----

	public String cmauthSignIn(Request request) {
		return form("cmauthSignInSubmit", "serviceAccessId", request.query.get("serviceAccessId"), "");
	}

	/** A CMAUTH sign-in: the page goes to cmauthDone with the token and its expiry. */
	public String cmauthSignInSubmit(Request request) {
		Map<String, String> form = StandInServer.form(request.body);
		Element person = byPassword(form.get("username"), form.get("password"));
		if (person == null) {
			return form("cmauthSignInSubmit", "serviceAccessId", form.get("serviceAccessId"), "Wrong username or password.");
		}
		long expires = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
		String token = signIn("token", person, expires);
		return page("location.replace('" + server.base + "/campusm/cmauthDone?serviceAccessId=" + encode(form.get("serviceAccessId"))
				+ "&token=" + token + "&expiryDate=" + encode(new SimpleDateFormat(DATE_TIME, Locale.US).format(new Date(expires))) + "');");
	}

	public String cmauthDone(Request request) {
		return page("");
	}

	public String ssoSignIn(Request request) {
		return form("ssoSignInSubmit", "return", request.query.get("return"), "");
	}

	/** An SSO sign-in: the session goes in a cookie and the page goes back to the service's address. */
	public String ssoSignInSubmit(Request request) {
		Map<String, String> form = StandInServer.form(request.body);
		Element person = byPassword(form.get("username"), form.get("password"));
		if (person == null) {
			return form("ssoSignInSubmit", "return", form.get("return"), "Wrong username or password.");
		}
		String session = signIn("session", person, System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
		return page("document.cookie = 'ssoSession=" + session + "; path=/'; location.replace('"
				+ form.get("return").replace("'", "%27") + "');");
	}

	private String form(String action, String hiddenName, String hiddenValue, String message) {
		return "<html><body><p>" + message + "</p><form method=\"post\" action=\"" + server.base + "/campusm/" + action + "\">"
				+ "<input type=\"hidden\" name=\"" + hiddenName + "\" value=\"" + (hiddenValue == null ? "" : hiddenValue.replace("\"", "&quot;")) + "\">"
				+ "<input name=\"username\"><input name=\"password\" type=\"password\"><input type=\"submit\" value=\"Sign in\">"
				+ "</form></body></html>";
	}

	private static String page(String script) {
		return "<html><body><p>Signed in.</p><script>" + script + "</script></body></html>";
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

package standin;

import org.dom4j.Element;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer.Request;

/**
 * STAND-IN server calls of attendance, kept in the data while the server runs:
 * checkInProblem (a check-in problem report, under checkInProblems), registerAttendance (a queued
 * check-in posted as a form, signed with the person's app password: HMAC-SHA256 of the form, in hex,
 * as the address's hmac parameter; under attendance) and logEvents (the debug-event logger's JSON
 * {orgCode, personId, profileId, events: [{message, timestamp}]}, under debugLogs, answered with
 * {errorMsg, message, success}).
 */
public class AttendanceArea {
	private final StandInServer server;

	public AttendanceArea(StandInServer server) {
		this.server = server;
	}

	/** The report of the person (personId and password) with its answers; the detected beacons as beacon children. */
	public Element checkInProblem(Request request) {
		if (server.person(request) == null) {
			return StandInServer.status("E", "Not authorised");
		}
		Element report = container("checkInProblems").addElement("checkInProblem").addAttribute("id", server.newId());
		for (Element child : request.xml.elements()) {
			if (child.getName().equals("beacons")) {
				for (Element beacon : child.elements()) {
					report.addElement("beacon").setText(beacon.getText());
				}
			} else if (!child.getName().equals("password")) {
				report.addAttribute(child.getName(), child.getText());
			}
		}
		return StandInServer.status("S", "Thank you for your report.");
	}

	public Element registerAttendance(Request request) {
		Map<String, String> form = StandInServer.form(request.body);
		Element person = server.find("/organisation/people/person[@personId=" + StandInServer.literal(form.get("personId")) + "]");
		if (person == null || !sign(request.body, person.attributeValue("appPassword", "")).equals(request.query.get("hmac"))) {
			return StandInServer.status("E", "Not authorised");
		}
		Element checkIn = container("attendance").addElement("checkIn");
		for (Map.Entry<String, String> field : form.entrySet()) {
			checkIn.addAttribute(field.getKey(), field.getValue());
		}
		Element reply = StandInServer.reply();
		reply.addElement("registerAttendanceResponse").addElement("eventRef").setText(form.get("eventRef"));
		return reply;
	}

	public String logEvents(Request request) {
		Map<?, ?> log = (Map<?, ?>) new Json(request.body).value();
		Element person = server.find("/organisation/people/person[@personId=" + StandInServer.literal((String) log.get("personId")) + "]");
		if (!server.data.getRootElement().attributeValue("orgCode").equals(log.get("orgCode")) || person == null) {
			return result(false, "Unknown person", "");
		}
		List<?> events = (List<?>) log.get("events");
		Element logs = container("debugLogs");
		for (Object event : events) {
			logs.addElement("event").addAttribute("personId", (String) log.get("personId")).addAttribute("profileId", (String) log.get("profileId"))
					.addAttribute("message", (String) ((Map<?, ?>) event).get("message"))
					.addAttribute("timestamp", (String) ((Map<?, ?>) event).get("timestamp"));
		}
		return result(true, "", events.size() + " events logged");
	}

	private Element container(String name) {
		Element container = server.find("/organisation/" + name);
		return container != null ? container : server.data.getRootElement().addElement(name);
	}

	private static String result(boolean success, String errorMsg, String message) {
		return "{\"errorMsg\": \"" + errorMsg + "\", \"message\": \"" + message + "\", \"success\": " + success + "}";
	}

	private static String sign(String text, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A JSON text read into maps, lists, strings, numbers (as text), booleans and null. */
	static class Json {
		private final String text;
		private int at;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			skip();
			char c = text.charAt(at);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				at++;
				while (!next('}')) {
					String key = (String) value();
					skip();
					at++;
					map.put(key, value());
					next(',');
				}
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				at++;
				while (!next(']')) {
					list.add(value());
					next(',');
				}
				return list;
			}
			if (c == '"') {
				StringBuilder string = new StringBuilder();
				for (at++; text.charAt(at) != '"'; at++) {
					char ch = text.charAt(at);
					if (ch == '\\') {
						ch = text.charAt(++at);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
							at += 4;
						} else if ("bfnrt".indexOf(ch) >= 0) {
							ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
						}
					}
					string.append(ch);
				}
				at++;
				return string.toString();
			}
			int start = at;
			while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) {
				at++;
			}
			String word = text.substring(start, at);
			return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word;
		}

		/** Skips white space; true, past it, when the next character is c. */
		private boolean next(char c) {
			skip();
			if (at < text.length() && text.charAt(at) == c) {
				at++;
				return true;
			}
			return false;
		}

		private void skip() {
			while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
				at++;
			}
		}
	}
}

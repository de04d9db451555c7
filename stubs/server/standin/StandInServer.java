package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * STAND-IN for the app's server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the app's calls from one organisation's data (the XML files in stubs/server/data) and the
 * request; a call carrying the orgCode of another organisation of the universal app, or made under
 * that one's dcUrl, from that one's data (stubs/server/data/orgs/<orgCode>). Its port is the one in the app's defaults
 * (src/main/res/raw/defaults.properties, baseURL).
 *
 * A call is answered by the public method of one of the areas (see {@link #areas}) named as the
 * last segment of the URL's path less its extension, taking a {@link Request}. It returns an
 * Element (sent as the XML reply whose children the app reads), a String (JSON or HTML) or a byte
 * array (a file).
 * What is posted is kept in the data for as long as the server runs.
 *
 * Run on its own: see the README.
 */
public class StandInServer {
	public static final String DEFAULTS = "src/main/res/raw/defaults.properties";
	public static final String DATA_DIR = "stubs/server/data";

	private static StandInServer running;

	public final int port;
	public final String base;
	/** The organisation's data: the root children of every data file, merged. */
	public Document data;
	/** The data of the other organisations of the universal app (data/orgs/<orgCode>), by code. */
	private final Map<String, Document> otherOrgs = new HashMap<>();
	/** Every request the server took, newest last. */
	public final List<Request> requests = new ArrayList<>();
	private final List<Object> areas = new ArrayList<>();
	private HttpServer http;
	private int nextId = 5000;

	public StandInServer(int port) {
		this.port = port;
		this.base = "http://127.0.0.1:" + port;
		areas.add(new CoreArea(this));
		// Login and profiles
		areas.add(new LoginArea(this));

		// Settings
		areas.add(new SettingsArea(this));

		// News, alerts, recents and directory
		areas.add(new ContentArea(this));

		// Browser, web apps and file store
		areas.add(new BrowserArea(this));

		// Maps
		areas.add(new MapsArea(this));

		// Timetable
		areas.add(new TimetableArea(this));

		// Attendance
		areas.add(new AttendanceArea(this));

		// Council services
		areas.add(new CouncilArea(this));
	}

	/**
	 * Starts the server on the port of the app's defaults, once per JVM; later calls reset its data. A server that
	 * another class loader (a Robolectric sandbox of other settings) started is stopped first: the JVM's properties
	 * keep its stop.
	 */
	public static synchronized StandInServer start() throws IOException {
		if (running == null) {
			Object other = System.getProperties().get("standin.stop");
			if (other instanceof Runnable) {
				((Runnable) other).run();
			}
			System.getProperties().put("standin.stop", (Runnable) StandInServer::stop);
			StandInServer server = new StandInServer(portOfDefaults());
			server.reset();
			server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", server.port), 0);
			server.http.createContext("/", server::handle);
			server.http.start();
			running = server;
		} else {
			running.reset();
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running = null;
		}
	}

	public static int portOfDefaults() throws IOException {
		Properties defaults = new Properties();
		try (InputStream in = new FileInputStream(DEFAULTS)) {
			defaults.load(in);
		}
		return URI.create(defaults.getProperty("baseURL")).getPort();
	}

	/** Reloads the data files, forgetting what was posted. */
	public synchronized void reset() throws IOException {
		requests.clear();
		data = load(new File(DATA_DIR));
		otherOrgs.clear();
		for (File dir : new File(DATA_DIR, "orgs").listFiles(File::isDirectory)) {
			otherOrgs.put(dir.getName(), load(dir));
		}
	}

	/** The root children of every data file in the folder, merged. */
	private Document load(File folder) throws IOException {
		Document merged = DocumentHelper.createDocument();
		Element root = merged.addElement("organisation");
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
		Arrays.sort(files);
		for (File file : files) {
			try {
				Document doc = new SAXReader().read(file);
				for (Element child : doc.getRootElement().elements()) {
					root.add(child.createCopy());
				}
				for (Attribute attribute : doc.getRootElement().attributes()) {
					root.addAttribute(attribute.getName(), attribute.getValue());
				}
			} catch (Exception e) {
				throw new IOException(file + ": " + e.getMessage(), e);
			}
		}
		for (Node node : root.selectNodes("//@*|//text()")) {
			if (node.getText().contains("{server}")) {
				node.setText(node.getText().replace("{server}", base));
			}
		}
		return merged;
	}

	public synchronized String newId() {
		return String.valueOf(nextId++);
	}

	/** One call to the server. */
	public static class Request {
		public String method;
		public String path;
		public String operation;
		public Map<String, String> query = new HashMap<>();
		public String user;
		public String password;
		public String body;
		/** The posted XML's root element, or null. */
		public Element xml;

		/** The text of the posted child element, or null. */
		public String get(String name) {
			return xml == null ? null : xml.elementText(name);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.path = exchange.getRequestURI().getPath();
		request.operation = request.path.substring(request.path.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				request.query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			request.user = pair[0];
			request.password = pair.length > 1 ? pair[1] : "";
		}
		request.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		if (request.body.trim().startsWith("<")) {
			try {
				request.xml = DocumentHelper.parseText(request.body).getRootElement();
			} catch (Exception e) {
				request.xml = null;
			}
		}
		Object reply;
		int status = 200;
		synchronized (this) {
			requests.add(request);
			Document own = data;
			// A request carrying another organisation's code, or made under its dcUrl, is answered from that organisation's data.
			data = otherOrgs.getOrDefault(request.get("orgCode"), otherOrgs.getOrDefault(orgOfPath(request.path), own));
			try {
				reply = dispatch(request);
			} catch (Exception e) {
				reply = fault(e.toString());
				status = 500;
			} finally {
				data = own;
			}
		}
		byte[] bytes;
		String type;
		if (reply == null) {
			bytes = "Not found".getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
			status = 404;
		} else if (reply instanceof Element) {
			bytes = ((Element) reply).asXML().getBytes(StandardCharsets.UTF_8);
			type = "text/xml; charset=utf-8";
		} else if (reply instanceof byte[]) {
			bytes = (byte[]) reply;
			type = request.path.endsWith(".png") ? "image/png" : "application/octet-stream";
		} else {
			String text = reply.toString();
			bytes = text.getBytes(StandardCharsets.UTF_8);
			type = text.startsWith("{") ? "application/json" : "text/html; charset=utf-8";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The code of the organisation (data/login.xml) under whose dcUrl the path lies, or null. */
	private String orgOfPath(String path) {
		for (Element org : findAll("//organisations/organisation")) {
			if (path.startsWith(URI.create(org.attributeValue("dcUrl")).getPath() + "/")) {
				return org.attributeValue("orgCode");
			}
		}
		return null;
	}

	private Object dispatch(Request request) throws Exception {
		for (Object area : areas) {
			for (Method method : area.getClass().getMethods()) {
				if (method.getName().equals(request.operation) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0] == Request.class) {
					try {
						return method.invoke(area, request);
					} catch (InvocationTargetException e) {
						throw (Exception) e.getCause();
					}
				}
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	// ---- Helpers for the areas ----

	/** A reply: the app reads the root's children as the top-level keys. */
	public static Element reply() {
		return DocumentHelper.createElement("response");
	}

	public static Element fault(String text) {
		Element reply = reply();
		reply.addElement("faultstring").setText(text);
		return reply;
	}

	/** A reply holding only returnStatus{type, desc}. */
	public static Element status(String type, String desc) {
		Element reply = reply();
		Element status = reply.addElement("returnStatus");
		status.addElement("type").setText(type);
		status.addElement("desc").setText(desc);
		return reply;
	}

	/** The first element of the data matching the XPath expression, or null. */
	public synchronized Element find(String xpath) {
		return (Element) data.selectSingleNode(xpath);
	}

	public synchronized List<Element> findAll(String xpath) {
		List<Element> found = new ArrayList<>();
		for (Node node : data.selectNodes(xpath)) {
			found.add((Element) node);
		}
		return found;
	}

	/** The fields of a form-encoded text (a=1&b=2), decoded, in their order. */
	public static Map<String, String> form(String text) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return fields;
	}

	/** An XPath string literal for a value from a request. */
	public static String literal(String value) {
		if (value == null) {
			return "''";
		}
		if (!value.contains("'")) {
			return "'" + value + "'";
		}
		return "concat('" + value.replace("'", "', \"'\", '") + "')";
	}

	/** The person with this personId whose app password matches, or null. */
	public Element person(String personId, String password) {
		Element person = find("/organisation/people/person[@personId=" + literal(personId) + "]");
		if (person == null || password == null || !password.equals(person.attributeValue("appPassword"))) {
			return null;
		}
		return person;
	}

	/** The person a request names by its personId and password children, or null. */
	public Element person(Request request) {
		return person(request.get("personId"), request.get("password"));
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = start();
		System.out.println("Stand-in server on " + server.base + " (Ctrl-C stops it)");
	}
}

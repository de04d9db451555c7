package com.pelnobex.campusm.connection;

import android.content.Context;
import android.util.Base64;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Posts an XML payload to the server and reads its XML reply into maps and lists. The calls block,
 * so they are made off the UI thread.
 */
public class ServiceConnect {
	private static final String TAG = "ServiceConnect";
	/**
	 * The one timeout applies to connecting and to each read: 30000 ms is 30 s.
	 */
	private static final int TIMEOUT_MS = 30000;

	public cmApp app;
	public Document dom4jpayload;
	public String url;
	public String basicAuthUser;
	public String basicAuthPassword;
	/** The credential set the call is made for; sent to the server with the call. */
	public String serviceAccessId;
	/**
	 * The university's proxy (timetable services): with uniProxy and a proxyUrl, the call is posted
	 * to proxyUrl, naming proxyAddress and proxyKey in its headers, and the proxy passes it on.
	 */
	public String proxyAddress;
	public String proxyKey;
	public String proxyUrl;
	public boolean uniProxy;
	/** The signature of a form post (callService with parameters), sent as the address's hmac parameter. */
	public String hmac;

	public ServiceConnect() {
	}

	public ServiceConnect(cmApp app, String url) {
		this.app = app;
		this.url = url;
	}

	/**
	 * Posts dom4jpayload to url. The reply's root children become the map's keys (faultstring,
	 * returnStatus, the operation's response ...), each read by {@link #toValue}. A server that can't
	 * be reached gives a map whose faultstring holds the connection error, so the caller's fault
	 * branch runs. Null when the server's reply is empty or can't be read.
	 */
	public HashMap<String, Object> callService() {
		try {
			// This is the same test post() makes, so the body goes to proxyUrl exactly when the
			// proxy headers are sent. A null or empty proxyUrl uses url.
			boolean viaProxy = uniProxy && proxyUrl != null && !proxyUrl.isEmpty();
			String reply = post(viaProxy ? proxyUrl : url, dom4jpayload.asXML(), "text/xml; charset=utf-8");
			if (reply == null) {
				return null;
			}
			// If the reply's root reads as text or a list rather than a map, the result is an
			// empty map, not null.
			Object value = toValue(DocumentHelper.parseText(reply).getRootElement());
			return value instanceof HashMap ? (HashMap<String, Object>) value : new HashMap<String, Object>();
		} catch (IOException e) {
			Dbg.e(TAG, "callService " + url + ": " + e);
			return connectionErrorFault(app);
		} catch (Exception e) {
			Dbg.e(TAG, "callService " + url + ": " + e);
			return null;
		}
	}

	/** A fault map whose faultstring holds the connection error, as a call that can't reach the server answers. */
	public static HashMap<String, Object> connectionErrorFault(Context context) {
		HashMap<String, Object> fault = new HashMap<String, Object>();
		fault.put("faultstring", DataHelper.getDatabaseString(context, R.string.lp_connectionError));
		return fault;
	}

	/** Posts the form parameters (name=value&amp;...) to the end point, with hmac when set; the XML reply read as by callService(). */
	public HashMap<String, Object> callService(Context context, String endPoint, String urlParams) {
		// Unlike callService(), any failure here gives null, a connection error too.
		try {
			// The hmac is URL-encoded and joined with "&" when the end point already has a query:
			// "p?a=1" becomes "p?a=1&hmac=...", and "p" becomes "p?hmac=...".
			String address = hmac == null ? endPoint : endPoint + (endPoint.contains("?") ? "&" : "?") + "hmac=" + URLEncoder.encode(hmac, "UTF-8");
			String reply = post(address, urlParams, "application/x-www-form-urlencoded");
			if (reply == null) {
				return null;
			}
			Object value = toValue(DocumentHelper.parseText(reply).getRootElement());
			return value instanceof HashMap ? (HashMap<String, Object>) value : new HashMap<String, Object>();
		} catch (Exception e) {
			Dbg.e(TAG, "callService " + endPoint + ": " + e);
			return null;
		}
	}

	/** Posts the JSON object to url; the JSON reply. */
	public JSONObject callJSONService(JSONObject request) throws IOException, JSONException {
		// This always goes to url, never to proxyUrl, and carries no hmac. The headers set in
		// post() still apply.
		String reply = post(url, request.toString(), "application/json; charset=utf-8");
		if (reply == null) {
			// A reply with no body is an IOException here, not null.
			throw new IOException("no reply from " + url);
		}
		return new JSONObject(reply);
	}

	/**
	 * An element's value: its text when it has neither attributes nor child elements; a list of the
	 * children's values when it has several children of one name only; otherwise a map of its
	 * attributes and children by name, where a repeated name holds a list.
	 */
	public static Object toValue(Element element) {
		List<Element> children = element.elements();
		if (children.isEmpty() && element.attributeCount() == 0) {
			// The text is trimmed, and an empty element gives "".
			return element.getTextTrim();
		}
		// <l><i/><i/></l> gives a list of two. <a><b/><b/><c/></a> gives a map in which b holds a
		// list of two and c a single value. A single child always lands in a map.
		if (children.size() > 1 && element.attributeCount() == 0 && element.elements(children.get(0).getName()).size() == children.size()) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Element child : children) {
				list.add(toValue(child));
			}
			return list;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Attribute attribute : element.attributes()) {
			// Attributes go in first, so a child element with the same name replaces the
			// attribute's value.
			map.put(attribute.getName(), attribute.getValue());
		}
		for (Element child : children) {
			String name = child.getName();
			Object value = toValue(child);
			// A repeated name's list is made on its first child and filled in document order.
			if (element.elements(name).size() > 1) {
				if (!map.containsKey(name)) {
					map.put(name, new ArrayList<Object>());
				}
				((ArrayList<Object>) map.get(name)).add(value);
			} else {
				map.put(name, value);
			}
		}
		return map;
	}

	/** Posts the body; the reply's text, or null when the server gives none. */
	String post(String address, String body, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", contentType);
			if (basicAuthUser != null) {
				// A null password is sent as empty. NO_WRAP keeps the encoded value on one header
				// line.
				String pair = basicAuthUser + ":" + (basicAuthPassword == null ? "" : basicAuthPassword);
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			}
			if (serviceAccessId != null) {
				connection.setRequestProperty("X-Service-Access-Id", serviceAccessId);
			}
			if (uniProxy && proxyUrl != null && !proxyUrl.isEmpty()) {
				connection.setRequestProperty("X-Proxy-Address", proxyAddress);
				connection.setRequestProperty("X-Proxy-Key", proxyKey);
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// Codes of 400 and above are read from the error stream, so a server's error body
			// comes back like a successful one.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// A read of -1 at the end of the stream ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the reply names.
			return bytes.size() == 0 ? null : new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			// This runs on every path, after a timeout or failed write too.
			connection.disconnect();
		}
	}
}

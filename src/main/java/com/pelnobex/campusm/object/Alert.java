package com.pelnobex.campusm.object;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** An alert sent to the person: its title, message, optional link, date and whether it was read. */
public class Alert implements Serializable {
	private final String code;
	private final String title;
	private final String message;
	private final String action;
	private final String date;
	private boolean read;

	/** An alert from a row of its columns (code, title, message, action, date, read "Y"/"N"). */
	public Alert(Map<String, ?> row) {
		code = (String) row.get("code");
		title = (String) row.get("title");
		message = (String) row.get("message");
		String link = (String) row.get("action");
		// An empty link is stored as null, so callers of getAction need only test for null.
		action = link == null || link.isEmpty() ? null : link;
		date = (String) row.get("date");
		// Anything but "Y", a missing value included, counts as unread; toRow writes it back as
		// "N".
		read = "Y".equals(row.get("read"));
	}

	/** The alert as a row of its columns. */
	public HashMap<String, String> toRow() {
		// Every column is put, nulls included; DataHelper.insert leaves the null ones out.
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("code", code);
		row.put("title", title);
		row.put("message", message);
		row.put("action", action);
		row.put("date", date);
		row.put("read", read ? "Y" : "N");
		return row;
	}

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	/** The link the alert leads to, or null. */
	public String getAction() {
		return action;
	}

	/** The date with its zone, such as 2026-01-12T09:30:00+00:00. */
	public String getFormattedDate() {
		return date;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}

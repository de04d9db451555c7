package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnobex.campusm.cmApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's database: the data downloaded for each profile, the language packs and what the app
 * records (recents, the last-update log, insight hits).
 */
public class DataHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "campusm.db";
	private static final int DATABASE_VERSION = 1;
	/** Generated e-mail addresses of people set up without one end with this. */
	public static final String ANON_EMAIL_DOMAIN = "@anon.invalid";

	/** Each table: its name, then its columns. */
	static final String[][] TABLES = {
			{"startupValues", "profileId", "key", "value"},
			{"menuItems", "profileId", "code", "refCode", "desc", "img", "url"},
			{"languagePack", "languageId", "key", "value"},
			{"validValues", "profileId", "type", "valuecode", "content", "valueid"},
			{"moduleSettings", "profileId", "module", "key", "value"},
			{"lastUpdate", "profileId", "downloaddate", "lastupdate", "desc"},
			{"recentProfiles", "profileId", "desc", "date"},
			{"recentMenuItems", "profileId", "code", "desc", "img", "date"},
			{"insightHits", "profileId", "type", "desc", "time"},
			// Settings
			// Pocket-guide pages: under a menu code, each with its number, its HTML, or (emptyHtml 1) its address.
			{"pgItems", "profileId", "menuCode", "itemNo", "title", "html", "emptyHtml"},

			// News, alerts, recents and directory
			{"feeds", "profileId", "code", "desc"},
			{"feedChoices", "profileId", "code", "show"},
			{"alerts", "profileId", "code", "title", "message", "action", "date", "read", "deleted"},
			{"recentTouchPoints", "profileId", "locRef", "date"},

			// Maps
			{"maps", "profileId", "code", "desc", "img", "tlLat", "tlLong", "brLat", "brLong", "hidecampusmap"},
			{"categories", "profileId", "mapCode", "code", "desc", "img"},
			{"positions", "profileId", "mapCode", "locCode", "posCode", "desc", "latitude", "longitude", "showOnMap", "img", "note",
					"flat", "houseName", "houseNo", "streetName", "district", "town", "county", "postCode", "beaconUdid"},
			{"positionActions", "profileId", "posCode", "description", "url"},

			// Timetable
			{"serviceDetails", "profileId", "serviceName", "authType", "serviceURL", "serviceAccessId", "authURL",
					"timetableRefreshFrequency", "authUser", "authPass", "proxyAddress", "proxyKey", "proxyUrl"},
			{"calendarItems", "profileId", "calendarName", "eventRef", "start", "end", "calDate", "startOffset", "desc1",
					"desc2", "desc3", "teacherName", "teacherEmail", "locCode", "locUrl", "locAdd1", "locAdd2", "locAdd3",
					"locAdd4", "locAddPostCode", "locWorkTel", "isMeeting", "meetingURL", "meetingDescription"},
			{"attendanceV2Events", "profileId", "calendarName", "eventRef", "start", "end", "desc1", "locCode"},

			// Attendance
			{"uploadQueue", "queueId", "queueType", "profileId", "personId", "eventRef", "locCode", "desc1", "locAdd1", "beaconId",
					"checkInTime"},

			// Council services
			{"profileAddress", "profileId", "address", "postcode"},
			{"flowServices", "profileId", "flowId", "serviceURL", "httpUsername", "httpPassword"},
			{"flowSchools", "profileId", "id", "name"},
	};
	/** The sections of the start-up download, each replacing its table's rows for the profile. */
	static final String[] STARTUP_SECTIONS = {"startupValues", "menuItems", "languagePack", "validValues", "moduleSettings",
			// Settings
			"pgItems",

			// News, alerts, recents and directory
			"feeds",

			// Maps
			"maps", "categories", "positions", "positionActions",

			// Timetable
			"serviceDetails",

			// Council services
			"flowServices",
	};

	/** The current language pack: default text to its translation. */
	private static Map<String, String> languageTexts = new HashMap<String, String>();

	private final cmApp app;

	public DataHelper(cmApp app) {
		super(app, DATABASE_NAME, null, DATABASE_VERSION);
		this.app = app;
	}

	/**
	 * Empty: onOpen creates the tables, the first time as on every later open.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Every open runs CREATE TABLE IF NOT EXISTS for each table, so a table added to TABLES
	 * appears without a version change; a column added to an existing table does not.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		for (String[] table : TABLES) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table[0]).append(" (");
			for (int i = 1; i < table.length; i++) {
				// Names are quoted because some, such as desc, key and end, are SQL keywords: the
				// feeds entry gives CREATE TABLE IF NOT EXISTS feeds ("profileId" TEXT, "code"
				// TEXT, "desc" TEXT).
				sql.append(i > 1 ? ", \"" : "\"").append(table[i]).append("\" TEXT");
			}
			db.execSQL(sql.append(")").toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// ---- Language pack ----

	/** The current language pack's text for a default text, else the text itself. */
	public static String getDatabaseString(String text) {
		// A null text stays null, and a text the pack lacks comes back as it is.
		String translated = text == null ? null : languageTexts.get(text);
		return translated == null ? text : translated;
	}

	public static String getDatabaseString(Context context, int resId) {
		return getDatabaseString(context.getString(resId));
	}

	/** Makes the pack of this language the current one; none (null) leaves the default texts. */
	public void loadLanguagePack(String languageId) {
		HashMap<String, String> texts = new HashMap<String, String>();
		// String.valueOf makes a null languageId the text "null", which the query then looks for
		// as an id.
		for (HashMap<String, String> row : query("languagePack", "languageId = ?", String.valueOf(languageId))) {
			texts.put(row.get("key"), row.get("value"));
		}
		// Built apart and swapped in whole; texts the new pack lacks fall back to their defaults.
		languageTexts = texts;
	}

	public static boolean isAnonEmail(String email) {
		return email != null && email.endsWith(ANON_EMAIL_DOMAIN);
	}

	// ---- Storing downloads ----

	/**
	 * Stores the sections of a start-up download for the profile: each section in the reply replaces
	 * the profile's rows of its table (the language pack: the rows of its languages).
	 */
	public void storeStartup(String profileId, HashMap<String, Object> response) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction: an exception in any section rolls back all of them, leaving the stored
		// data as before.
		db.beginTransaction();
		try {
			for (String section : STARTUP_SECTIONS) {
				// A section missing from the reply keeps its rows; one present but empty clears
				// them.
				if (response.containsKey(section)) {
					List<HashMap<String, Object>> rows = rows(response.get(section));
					// Language packs are not per profile, so only the languages in the reply lose
					// their rows, with one delete per row; repeated ids are harmless.
					if (section.equals("languagePack")) {
						for (HashMap<String, Object> row : rows) {
							db.delete(section, "languageId = ?", new String[] {(String) row.get("languageId")});
						}
					} else {
						db.delete(section, "profileId = ?", new String[] {profileId});
					}
					for (HashMap<String, Object> row : rows) {
						// Only the table's own columns are kept from each row and other keys are
						// ignored; languagePack, having no profileId column, gets no profile id.
						insert(db, section, profileId, row);
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The rows of a downloaded section: a list of maps, or a map holding one row (or a list of rows)
	 * under the row element's name. An empty section has none.
	 */
	public static List<HashMap<String, Object>> rows(Object section) {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		// E.g. {"item": [{...}, {...}]} and [{...}, {...}] each give two rows, and {"item": {...}}
		// gives one; null, text and list elements that are not maps give none.
		if (section instanceof List) {
			for (Object row : (List<?>) section) {
				if (row instanceof HashMap) {
					rows.add((HashMap<String, Object>) row);
				}
			}
		} else if (section instanceof HashMap) {
			for (Object value : ((HashMap<?, ?>) section).values()) {
				if (value instanceof HashMap) {
					rows.add((HashMap<String, Object>) value);
				} else if (value instanceof List) {
					rows.addAll(rows(value));
				}
			}
		}
		return rows;
	}

	/** Inserts the row's values of the table's columns; profileId, when the table has it, is the given one. */
	void insert(SQLiteDatabase db, String table, String profileId, Map<String, ?> row) {
		ContentValues values = new ContentValues();
		for (String column : columns(table)) {
			// profileId always comes from the argument, never from the row.
			Object value = column.equals("profileId") ? profileId : row.get(column);
			// Null values are left out, so the column stays NULL; the alerts' "deleted IS NULL"
			// test relies on this.
			if (value != null) {
				// Stored as text, so a number 42 is kept as "42"; the name is quoted as in onOpen.
				values.put("\"" + column + "\"", value.toString());
			}
		}
		db.insert(table, null, values);
	}

	public void insert(String table, String profileId, Map<String, ?> row) {
		insert(getWritableDatabase(), table, profileId, row);
	}

	public int delete(String table, String where, String... args) {
		return getWritableDatabase().delete(table, where, args);
	}

	private static String[] columns(String table) {
		for (String[] definition : TABLES) {
			if (definition[0].equals(table)) {
				String[] columns = new String[definition.length - 1];
				System.arraycopy(definition, 1, columns, 0, columns.length);
				return columns;
			}
		}
		// A table not in TABLES throws here, before anything is written.
		throw new IllegalArgumentException(table);
	}

	/** The rows of a table matching the condition, each as column to value, in insertion order. */
	public ArrayList<HashMap<String, String>> query(String table, String where, String... args) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// Ordered by rowid, which follows insertion order among existing rows; recents, the upload
		// queue and feed choices rely on this.
		Cursor cursor = getReadableDatabase().query(table, null, where, args, null, null, "rowid");
		try {
			while (cursor.moveToNext()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Every column is read as text; SQL NULL gives null.
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	private HashMap<String, String> first(ArrayList<HashMap<String, String>> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Deletes every row of the profile. */
	public void deleteProfileData(String profileId) {
		SQLiteDatabase db = getWritableDatabase();
		for (String[] table : TABLES) {
			// Only tables whose first column is profileId count, so languagePack and uploadQueue
			// keep their rows.
			if (table[1].equals("profileId")) {
				db.delete(table[0], "profileId = ?", new String[] {profileId});
			}
		}
	}

	// ---- Start-up data, menus, values ----

	public HashMap<String, String> getStartupData(String profileId) {
		HashMap<String, String> data = new HashMap<String, String>();
		// As in loadLanguagePack, a null profileId is looked for as the text "null".
		for (HashMap<String, String> row : query("startupValues", "profileId = ?", String.valueOf(profileId))) {
			data.put(row.get("key"), row.get("value"));
		}
		return data;
	}

	public ArrayList<HashMap<String, String>> getMenuItems(String profileId) {
		return query("menuItems", "profileId = ?", profileId);
	}

	public HashMap<String, String> getMenuItem(String profileId, String code) {
		return first(query("menuItems", "profileId = ? AND code = ?", profileId, code));
	}

	public boolean haveMenuItemWithCode(String profileId, String code) {
		return getMenuItem(profileId, code) != null;
	}

	/** The current profile's menu item of this kind. */
	public HashMap<String, String> getMenuItemFromRefCode(String refCode) {
		// Uses the profile that is current at the time of the call.
		return first(query("menuItems", "profileId = ? AND refCode = ?", app.profileId, refCode));
	}

	/** The current profile's valid values of a type. */
	public ArrayList<HashMap<String, String>> getValidValueByType(String type) {
		return query("validValues", "profileId = ? AND type = ?", app.profileId, type);
	}

	public String getModuleSetting(String profileId, String module, String key) {
		HashMap<String, String> row = first(query("moduleSettings", "profileId = ? AND module = ? AND \"key\" = ?", profileId, module, key));
		return row == null ? null : row.get("value");
	}

	// ---- What the app records ----

	/** Adds a line to the profile's log of downloads: the day ("dd MMM yyyy") and the time ("dd MMM yyyy HH:mm"). */
	public void insertLastUpdate(String profileId, String desc) {
		HashMap<String, String> row = new HashMap<String, String>();
		Date now = new Date();
		// The day's month name follows the device's language; the time's is always in UK English.
		row.put("downloaddate", new SimpleDateFormat("dd MMM yyyy").format(now));
		row.put("lastupdate", new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK).format(now));
		row.put("desc", desc);
		insert("lastUpdate", profileId, row);
	}

	public ArrayList<HashMap<String, String>> getLastUpdateTable(String profileId) {
		return query("lastUpdate", "profileId = ?", profileId);
	}

	public void insertInsightHit(String profileId, String type, String desc) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("type", type);
		row.put("desc", desc);
		// Milliseconds since the epoch, as text.
		row.put("time", String.valueOf(System.currentTimeMillis()));
		insert("insightHits", profileId, row);
	}
	// ---- Settings, feedback, share and logout ----

	/** The profile's pocket-guide items under a menu code (a page's number is its itemNo), in order. */
	public ArrayList<Object> getPGItemsFromMenuCode(String menuCode, String profileId) {
		// In download order (rowid); itemNo does not sort them.
		return new ArrayList<Object>(query("pgItems", "profileId = ? AND menuCode = ?", String.valueOf(profileId), String.valueOf(menuCode)));
	}

	/** The current profile's pocket-guide item of this number, or null. */
	public HashMap<String, String> getPGItem(String itemNo) {
		return first(query("pgItems", "profileId = ? AND itemNo = ?", String.valueOf(app.profileId), String.valueOf(itemNo)));
	}

	/** The current profile's tutorial pages: the pocket-guide items under its tutorial root code; null when it has none. */
	public ArrayList<HashMap<String, Object>> getTutorialHTMLMappings(String rootCode) {
		ArrayList<HashMap<String, Object>> pages = new ArrayList<HashMap<String, Object>>();
		for (Object item : getPGItemsFromMenuCode(rootCode, app.profileId)) {
			// Copied into maps of Object values, the form TutorialData reads.
			pages.add(new HashMap<String, Object>((HashMap<String, String>) item));
		}
		// Null rather than empty; TutorialPage's getCount turns it into no pages.
		return pages.isEmpty() ? null : pages;
	}

	// ---- News, alerts, recents, directory and previous updates ----

	/**
	 * The profile's news feeds that the person shows, in the person's order; feeds the person has
	 * not chosen about yet show after them.
	 */
	public ArrayList<HashMap<String, String>> getFeeds(String profileId) {
		// Feeds with no choice yet, such as ones new in a download, stay in this list and follow
		// the chosen ones in download order.
		ArrayList<HashMap<String, String>> others = query("feeds", "profileId = ?", profileId);
		ArrayList<HashMap<String, String>> shown = new ArrayList<HashMap<String, String>>();
		// Choices are read in the order saveFeeds wrote them, which is the display order: with
		// feeds A, B, C and choices B=Y, A=N the result is B, C.
		for (HashMap<String, String> choice : query("feedChoices", "profileId = ?", profileId)) {
			for (HashMap<String, String> feed : others) {
				if (feed.get("code").equals(choice.get("code"))) {
					// Removing inside the for-each works only because the break ends the loop
					// straight after.
					others.remove(feed);
					if ("Y".equals(choice.get("show"))) {
						shown.add(feed);
					}
					break;
				}
			}
		}
		shown.addAll(others);
		return shown;
	}

	/** Keeps the person's choice of the profile's feeds: these show, in this order; the others don't. */
	public void saveFeeds(String profileId, List<HashMap<String, String>> shown) {
		// All choices are rewritten: the shown feeds first, so their rowids carry their order,
		// then every other feed as hidden.
		delete("feedChoices", "profileId = ?", profileId);
		ArrayList<String> codes = new ArrayList<String>();
		for (HashMap<String, String> feed : shown) {
			codes.add(feed.get("code"));
			insert("feedChoices", profileId, feedChoice(feed.get("code"), "Y"));
		}
		for (HashMap<String, String> feed : query("feeds", "profileId = ?", profileId)) {
			if (!codes.contains(feed.get("code"))) {
				insert("feedChoices", profileId, feedChoice(feed.get("code"), "N"));
			}
		}
	}

	private static HashMap<String, String> feedChoice(String code, String show) {
		HashMap<String, String> choice = new HashMap<String, String>();
		choice.put("code", code);
		choice.put("show", show);
		return choice;
	}

	/** Moves the shown feed to the position (counted from 1) among the shown feeds. */
	public void reorderFeeds(String code, int position, String profileId) {
		ArrayList<HashMap<String, String>> shown = getFeeds(profileId);
		for (HashMap<String, String> feed : shown) {
			if (feed.get("code").equals(code)) {
				// The list is changed inside the for-each, so the return right after must stay.
				shown.remove(feed);
				// position counts from 1 and is capped at the end: among 3 other shown feeds,
				// position 9 puts it last; 0 or less throws IndexOutOfBoundsException.
				shown.add(Math.min(position - 1, shown.size()), feed);
				// Saving turns every feed getFeeds returned, not-yet-chosen ones too, into a shown
				// choice.
				saveFeeds(profileId, shown);
				return;
			}
		}
	}

	/** The alerts of the profile (null: the current one) that were not deleted here, as the server listed them. */
	public ArrayList<com.pelnobex.campusm.object.Alert> getAlerts(String profileId) {
		ArrayList<com.pelnobex.campusm.object.Alert> alerts = new ArrayList<com.pelnobex.campusm.object.Alert>();
		// Deleted alerts keep their row with deleted "Y", so storeAlerts can keep them hidden.
		for (HashMap<String, String> row : query("alerts", "profileId = ? AND deleted IS NULL", profileId == null ? app.profileId : profileId)) {
			alerts.add(new com.pelnobex.campusm.object.Alert(row));
		}
		return alerts;
	}

	/** The current profile's alert of this code, or null. */
	public com.pelnobex.campusm.object.Alert getAlert(String code) {
		HashMap<String, String> row = first(query("alerts", "profileId = ? AND code = ? AND deleted IS NULL", app.profileId, code));
		return row == null ? null : new com.pelnobex.campusm.object.Alert(row);
	}

	/**
	 * Replaces the current profile's alerts by the downloaded ones. An alert read or deleted here
	 * stays so, also when the server has not heard of it yet.
	 */
	public void storeAlerts(List<HashMap<String, Object>> downloaded) {
		HashMap<String, HashMap<String, String>> here = new HashMap<String, HashMap<String, String>>();
		// The read and deleted states are taken before the rows are cleared, keyed by code.
		for (HashMap<String, String> row : query("alerts", "profileId = ?", app.profileId)) {
			here.put(row.get("code"), row);
		}
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Alerts missing from the download are dropped along with their state.
			db.delete("alerts", "profileId = ?", new String[] {app.profileId});
			for (HashMap<String, Object> row : downloaded) {
				// Passing through Alert makes an empty action null and read "Y" or "N".
				HashMap<String, String> stored = new com.pelnobex.campusm.object.Alert(row).toRow();
				HashMap<String, String> old = here.get(stored.get("code"));
				if (old != null) {
					// Read only goes from N to Y: an alert read here stays read even when the
					// download says unread.
					stored.put("read", "Y".equals(old.get("read")) ? "Y" : stored.get("read"));
					// Deleted carries over, so a removed alert stays hidden when the server lists
					// it again.
					stored.put("deleted", old.get("deleted"));
				}
				insert(db, "alerts", app.profileId, stored);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Stores the alerts' read state. */
	public void updateAlerts(ArrayList<com.pelnobex.campusm.object.Alert> alerts) {
		for (com.pelnobex.campusm.object.Alert alert : alerts) {
			ContentValues values = new ContentValues();
			// Only the current profile's rows change; an alert with no row changes nothing.
			values.put("\"read\"", alert.isRead() ? "Y" : "N");
			getWritableDatabase().update("alerts", values, "profileId = ? AND code = ?", new String[] {app.profileId, alert.getCode()});
		}
	}

	/** Deletes the alerts here; they stay out of later downloads that still list them. */
	public void removeAlerts(ArrayList<com.pelnobex.campusm.object.Alert> alerts) {
		for (com.pelnobex.campusm.object.Alert alert : alerts) {
			ContentValues values = new ContentValues();
			// Marked rather than deleted, so a later storeAlerts still knows to hide it.
			values.put("\"deleted\"", "Y");
			getWritableDatabase().update("alerts", values, "profileId = ? AND code = ?", new String[] {app.profileId, alert.getCode()});
		}
	}

	// ---- Maps, positions and favourites ----

	/** Keeps the profile's start-up values as the app has them now (the default map is chosen in the app). */
	public void saveStartupData(String profileId, Map<String, String> data) {
		// All of the profile's values are replaced; keys with a null value are left out.
		delete("startupValues", "profileId = ?", profileId);
		for (Map.Entry<String, String> entry : data.entrySet()) {
			if (entry.getValue() != null) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("key", entry.getKey());
				row.put("value", entry.getValue());
				insert("startupValues", profileId, row);
			}
		}
	}

	public ArrayList<Object> getMaps(String profileId) {
		return new ArrayList<Object>(query("maps", "profileId = ?", profileId));
	}

	public ArrayList<Object> getMaps(String profileId, String mapCode) {
		return new ArrayList<Object>(query("maps", "profileId = ? AND code = ?", profileId, mapCode));
	}

	/** The categories of a map. */
	public ArrayList<Object> getCats(String mapCode, String profileId) {
		return new ArrayList<Object>(query("categories", "profileId = ? AND mapCode = ?", profileId, mapCode));
	}

	/**
	 * The positions of a map's category whose description holds the search text (all of them when it
	 * is null); onlyShowOnMap leaves out those that the map does not show.
	 */
	public ArrayList<Object> getLocs(String mapCode, String catCode, String profileId, String search, boolean onlyShowOnMap) {
		// The category code is matched against the locCode column.
		StringBuilder where = new StringBuilder("profileId = ? AND mapCode = ? AND locCode = ?");
		ArrayList<String> args = new ArrayList<String>();
		args.add(profileId);
		args.add(mapCode);
		args.add(catCode);
		if (search != null) {
			where.append(" AND \"desc\" LIKE ?");
			// % and _ in the search act as wildcards, and SQLite's LIKE ignores ASCII case: "lib"
			// finds "Main Library".
			args.add("%" + search + "%");
		}
		if (onlyShowOnMap) {
			where.append(" AND showOnMap = 'Y'");
		}
		return new ArrayList<Object>(query("positions", where.toString(), args.toArray(new String[0])));
	}

	/** The positions of a category that the map shows: all, or the one with the position code. */
	public ArrayList<Object> getPositionOnlyShowOnMap(String mapCode, String locCode, String profileId, String posCode) {
		if (posCode == null) {
			return getLocs(mapCode, locCode, profileId, null, true);
		}
		return new ArrayList<Object>(query("positions", "profileId = ? AND mapCode = ? AND locCode = ? AND posCode = ? AND showOnMap = 'Y'",
				profileId, mapCode, locCode, posCode));
	}

	/** A position by its code (on any map), or null. */
	public HashMap<String, String> getLocFromPosCode(String posCode, String profileId) {
		return first(query("positions", "profileId = ? AND posCode = ?", profileId, posCode));
	}

	/** A position by its code on the map (on any map when mapCode is null), or null. */
	public HashMap<String, String> getLocFromPosCode(String posCode, String profileId, String mapCode) {
		if (mapCode == null) {
			return getLocFromPosCode(posCode, profileId);
		}
		return first(query("positions", "profileId = ? AND posCode = ? AND mapCode = ?", profileId, posCode, mapCode));
	}

	public HashMap<String, String> getLocFromPosCode(String posCode, String profileId, String mapCode, String locCode) {
		return first(query("positions", "profileId = ? AND posCode = ? AND mapCode = ? AND locCode = ?", profileId, posCode, mapCode, locCode));
	}

	/** The links of a position: description and url. */
	public ArrayList<Object> getPositionActionByPoscode(String profileId, String posCode) {
		return new ArrayList<Object>(query("positionActions", "profileId = ? AND posCode = ?", profileId, posCode));
	}

	// ---- Timetable ----

	/** The current profile's timetable events. */
	public java.util.Collection<com.pelnobex.campusm.calendar.CalendarItem> getCalendarItems() {
		// A set: rows equal by CalendarItem's equals count once, and no order is kept.
		java.util.HashSet<com.pelnobex.campusm.calendar.CalendarItem> items = new java.util.HashSet<com.pelnobex.campusm.calendar.CalendarItem>();
		for (HashMap<String, String> row : query("calendarItems", "profileId = ?", String.valueOf(app.profileId))) {
			items.add(com.pelnobex.campusm.calendar.CalendarItem.fromRow(row));
		}
		return items;
	}

	public void insertCalendarItems(java.util.Collection<com.pelnobex.campusm.calendar.CalendarItem> items) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction: all items are stored or none, with one commit rather than one per row.
		db.beginTransaction();
		try {
			for (com.pelnobex.campusm.calendar.CalendarItem item : items) {
				insert(db, "calendarItems", app.profileId, item.toRow());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Deletes the current profile's events of the calendar types that start in the range (both ends included). */
	public void deleteCalItems(java.util.Collection<String> calTypes, java.util.Calendar start, java.util.Calendar end) {
		for (String calType : calTypes) {
			// start is stored as text, so it is cast for a numeric range; as text "9" would sort
			// after "10". BETWEEN includes both ends.
			delete("calendarItems", "profileId = ? AND calendarName = ? AND CAST(\"start\" AS INTEGER) BETWEEN ? AND ?",
					String.valueOf(app.profileId), calType, String.valueOf(start.getTimeInMillis()), String.valueOf(end.getTimeInMillis()));
		}
	}

	/** Deletes the attendance V2 copies of the range's events. */
	public void deleteAttendanceV2CalendarEventsInRange(com.pelnobex.campusm.util.timetable.data.TTDataRange range) {
		delete("attendanceV2Events", "profileId = ? AND calendarName = ? AND CAST(\"start\" AS INTEGER) BETWEEN ? AND ?",
				String.valueOf(app.profileId), range.getCalType(), String.valueOf(range.getRangeStart().getTimeInMillis()),
				String.valueOf(range.getRangeEnd().getTimeInMillis()));
	}

	/** The position of the first of an event's location codes (joined by "%,%"), or null. */
	public HashMap<String, String> getLocationFromLocRef(String profileId, String locRef) {
		// Only the first code is looked up: "A1%,%B2" gives the position A1.
		return locRef == null ? null : getLocFromPosCode(locRef.split("%,%")[0], profileId);
	}

	// ---- Attendance, upload queue and event logger ----

	/** The current profile's timetable events going on now (started and not ended). */
	public ArrayList<HashMap<String, String>> getActiveTimetableItems() {
		// The same millisecond value serves both bounds, so start and end are compared with one
		// instant.
		String now = String.valueOf(System.currentTimeMillis());
		return query("calendarItems", "profileId = ? AND CAST(\"start\" AS INTEGER) <= ? AND CAST(\"end\" AS INTEGER) >= ?",
				String.valueOf(app.profileId), now, now);
	}

	/** The items waiting in the upload queue, oldest first. */
	public ArrayList<com.pelnobex.campusm.object.queue.QueueItem> getQueueItems() {
		ArrayList<com.pelnobex.campusm.object.queue.QueueItem> items = new ArrayList<com.pelnobex.campusm.object.queue.QueueItem>();
		// Oldest first, by rowid.
		for (HashMap<String, String> row : query("uploadQueue", null)) {
			items.add(new com.pelnobex.campusm.object.queue.QueueItem(row));
		}
		return items;
	}

	/** The queued attendance of this queue id, or null. */
	public com.pelnobex.campusm.object.queue.AttendanceQueueItem getAttendanceQueueItem(String queueId) {
		// Type 1 is attendance; compared as text since every column is TEXT.
		HashMap<String, String> row = first(query("uploadQueue", "queueId = ? AND queueType = '1'", queueId));
		return row == null ? null : new com.pelnobex.campusm.object.queue.AttendanceQueueItem(row);
	}

	public void removeQueueItem(com.pelnobex.campusm.object.queue.QueueItem item) {
		delete("uploadQueue", "queueId = ?", item.getQueueId());
	}

	// ---- Council services ----

	/** The profile's council address, or null. */
	public com.pelnobex.councilm.object.ProfileAddress getProfileAddress(String profileId) {
		HashMap<String, String> row = first(query("profileAddress", "profileId = ?", String.valueOf(profileId)));
		return row == null ? null : new com.pelnobex.councilm.object.ProfileAddress(row.get("address"), row.get("postcode"));
	}

	public void setProfileAddress(String profileId, com.pelnobex.councilm.object.CouncilAddress address) {
		// Deleting first keeps one address per profile.
		delete("profileAddress", "profileId = ?", profileId);
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("address", address.getAddress());
		row.put("postcode", address.getPostcode());
		insert("profileAddress", profileId, row);
	}

	/** The ids of the current profile's flows (the council services of its start-up download), in order. */
	public ArrayList<String> getStartupFlowIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (HashMap<String, String> row : query("flowServices", "profileId = ?", String.valueOf(app.profileId))) {
			// A repeated flow id is listed once, at its first row.
			if (!ids.contains(row.get("flowId"))) {
				ids.add(row.get("flowId"));
			}
		}
		return ids;
	}

	/** The current profile's flow with its services. */
	public com.pelnobex.councilm.object.StartupFlow getStartupFlow(String flowId) {
		com.pelnobex.councilm.object.StartupFlow flow = new com.pelnobex.councilm.object.StartupFlow();
		for (HashMap<String, String> row : query("flowServices", "profileId = ? AND flowId = ?", String.valueOf(app.profileId), String.valueOf(flowId))) {
			flow.getFlowServices().add(new com.pelnobex.councilm.object.FlowService(row.get("serviceURL"), row.get("httpUsername"), row.get("httpPassword")));
		}
		return flow;
	}

	/** The schools picked in the current profile's school flow. */
	public ArrayList<com.pelnobex.councilm.object.School> getFlowSchools() {
		ArrayList<com.pelnobex.councilm.object.School> schools = new ArrayList<com.pelnobex.councilm.object.School>();
		for (HashMap<String, String> row : query("flowSchools", "profileId = ?", String.valueOf(app.profileId))) {
			schools.add(new com.pelnobex.councilm.object.School(row.get("id"), row.get("name")));
		}
		return schools;
	}

	public void addFlowSchool(com.pelnobex.councilm.object.School school) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("id", school.getId());
		row.put("name", school.getName());
		insert("flowSchools", app.profileId, row);
	}

	public void removeFlowSchool(com.pelnobex.councilm.object.School school) {
		delete("flowSchools", "profileId = ? AND id = ?", app.profileId, school.getId());
	}

}

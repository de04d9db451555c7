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
			// issue 4

			// issue 5

			// issue 6

			// issue 7

			// issue 8

			// issue 9
			{"serviceDetails", "profileId", "serviceName", "authType", "serviceURL", "serviceAccessId", "authURL",
					"timetableRefreshFrequency", "authUser", "authPass", "proxyAddress", "proxyKey", "proxyUrl"},
			{"positions", "profileId", "posCode", "mapCode", "locCode", "desc", "beaconUdid"},
			{"calendarItems", "profileId", "calendarName", "eventRef", "start", "end", "calDate", "startOffset", "desc1",
					"desc2", "desc3", "teacherName", "teacherEmail", "locCode", "locUrl", "locAdd1", "locAdd2", "locAdd3",
					"locAdd4", "locAddPostCode", "locWorkTel", "isMeeting", "meetingURL", "meetingDescription"},
			{"attendanceV2Events", "profileId", "calendarName", "eventRef", "start", "end", "desc1", "locCode"},

			// issue 10

			// issue 11
	};
	/** The sections of the start-up download, each replacing its table's rows for the profile. */
	static final String[] STARTUP_SECTIONS = {"startupValues", "menuItems", "languagePack", "validValues", "moduleSettings",
			// issue 4

			// issue 5

			// issue 6

			// issue 7

			// issue 8

			// issue 9
			"serviceDetails", "positions",

			// issue 10

			// issue 11
	};

	/** The current language pack: default text to its translation. */
	private static Map<String, String> languageTexts = new HashMap<String, String>();

	private final cmApp app;

	public DataHelper(cmApp app) {
		super(app, DATABASE_NAME, null, DATABASE_VERSION);
		this.app = app;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		for (String[] table : TABLES) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table[0]).append(" (");
			for (int i = 1; i < table.length; i++) {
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
		String translated = text == null ? null : languageTexts.get(text);
		return translated == null ? text : translated;
	}

	public static String getDatabaseString(Context context, int resId) {
		return getDatabaseString(context.getString(resId));
	}

	/** Makes the pack of this language the current one; none (null) leaves the default texts. */
	public void loadLanguagePack(String languageId) {
		HashMap<String, String> texts = new HashMap<String, String>();
		for (HashMap<String, String> row : query("languagePack", "languageId = ?", String.valueOf(languageId))) {
			texts.put(row.get("key"), row.get("value"));
		}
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
		db.beginTransaction();
		try {
			for (String section : STARTUP_SECTIONS) {
				if (response.containsKey(section)) {
					List<HashMap<String, Object>> rows = rows(response.get(section));
					if (section.equals("languagePack")) {
						for (HashMap<String, Object> row : rows) {
							db.delete(section, "languageId = ?", new String[] {(String) row.get("languageId")});
						}
					} else {
						db.delete(section, "profileId = ?", new String[] {profileId});
					}
					for (HashMap<String, Object> row : rows) {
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
			Object value = column.equals("profileId") ? profileId : row.get(column);
			if (value != null) {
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
		throw new IllegalArgumentException(table);
	}

	/** The rows of a table matching the condition, each as column to value, in insertion order. */
	public ArrayList<HashMap<String, String>> query(String table, String where, String... args) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		Cursor cursor = getReadableDatabase().query(table, null, where, args, null, null, "rowid");
		try {
			while (cursor.moveToNext()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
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
			if (table[1].equals("profileId")) {
				db.delete(table[0], "profileId = ?", new String[] {profileId});
			}
		}
	}

	// ---- Start-up data, menus, values ----

	public HashMap<String, String> getStartupData(String profileId) {
		HashMap<String, String> data = new HashMap<String, String>();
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
		row.put("time", String.valueOf(System.currentTimeMillis()));
		insert("insightHits", profileId, row);
	}
	// ---- Login, profiles and device unlock (issue 4) ----

	// ---- Settings, feedback, share and logout (issue 5) ----

	// ---- News, alerts, recents, directory and previous updates (issue 6) ----

	// ---- Browser, web apps and file store (issue 7) ----

	// ---- Maps, positions and favourites (issue 8) ----

	// ---- Timetable (issue 9) ----

	/** The current profile's timetable events. */
	public java.util.Collection<com.pelnobex.campusm.calendar.CalendarItem> getCalendarItems() {
		java.util.HashSet<com.pelnobex.campusm.calendar.CalendarItem> items = new java.util.HashSet<com.pelnobex.campusm.calendar.CalendarItem>();
		for (HashMap<String, String> row : query("calendarItems", "profileId = ?", String.valueOf(app.profileId))) {
			items.add(com.pelnobex.campusm.calendar.CalendarItem.fromRow(row));
		}
		return items;
	}

	public void insertCalendarItems(java.util.Collection<com.pelnobex.campusm.calendar.CalendarItem> items) {
		SQLiteDatabase db = getWritableDatabase();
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
			delete("calendarItems", "profileId = ? AND calendarName = ? AND CAST(\"start\" AS INTEGER) BETWEEN ? AND ?",
					String.valueOf(app.profileId), calType, String.valueOf(start.getTimeInMillis()), String.valueOf(end.getTimeInMillis()));
		}
	}

	/** Deletes the attendance V2 copies of the range's events. */
	public void deleteAttendanceV2CalendarEventsPerredDate(com.pelnobex.campusm.util.timetable.data.TTDataRange range) {
		delete("attendanceV2Events", "profileId = ? AND calendarName = ? AND CAST(\"start\" AS INTEGER) BETWEEN ? AND ?",
				String.valueOf(app.profileId), range.getCalType(), String.valueOf(range.getRangeStart().getTimeInMillis()),
				String.valueOf(range.getRangeEnd().getTimeInMillis()));
	}

	/** The position of the first of an event's location codes (joined by "%,%"), or null. */
	public HashMap<String, String> getLocationFromLocRef(String profileId, String locRef) {
		return locRef == null ? null : getLocFromPosCode(locRef.split("%,%")[0], profileId);
	}

	public HashMap<String, String> getLocFromPosCode(String posCode, String profileId) {
		return first(query("positions", "profileId = ? AND posCode = ?", profileId, posCode));
	}

	// ---- Attendance, upload queue and event logger (issue 10) ----

	// ---- Council services (issue 11) ----

}

package com.pelnobex.campusm.attendanceV2.Database;

import android.content.Context;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.timetable.data.TTDataRange;

/** The attendance V2 copy of the timetable: the events that attendance is taken against. */
public class AttendanceV2DataHelper {
	private final cmApp app;

	public AttendanceV2DataHelper(Context context) {
		app = (cmApp) context.getApplicationContext();
	}

	/** Copies the current profile's events of the range's calendar type that start in the range. */
	public void copyCalendarItems(TTDataRange range) {
		// start is cast to a whole number of milliseconds for the comparison. BETWEEN keeps events
		// that start exactly on either end of the range.
		app.dh.getWritableDatabase().execSQL("INSERT INTO attendanceV2Events (profileId, calendarName, eventRef, \"start\", \"end\", desc1, locCode)"
				+ " SELECT profileId, calendarName, eventRef, \"start\", \"end\", desc1, locCode FROM calendarItems"
				+ " WHERE profileId = ? AND calendarName = ? AND CAST(\"start\" AS INTEGER) BETWEEN ? AND ?",
				new Object[] {app.profileId, range.getCalType(), range.getRangeStart().getTimeInMillis(), range.getRangeEnd().getTimeInMillis()});
	}
}

package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateHelper {
	/** A calendar for a date and time with its zone, such as 2026-12-12T09:30:00+00:00 (ISO 8601). */
	public static Calendar getCalFromStringIncludeTimeZone(String date) {
		try {
			Calendar calendar = Calendar.getInstance();
			// Locale.US keeps the digits and separators fixed whatever the device language. XXX
			// takes offsets such as "+01:00" and also "Z". The Calendar is in the device's zone
			// but holds the same instant.
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(date));
			return calendar;
		} catch (ParseException e) {
			// Text that does not parse becomes an unchecked exception whose message is that text.
			throw new IllegalArgumentException(date, e);
		}
	}

	/** Opens the device's calendar on a new event with these details, for the user to save. */
	public static void pushAppointmentsToCalender(Activity activity, String title, String description, String location, long startMs, long endMs) {
		// The times are milliseconds since the epoch. Nothing is stored until the user saves the
		// event.
		activity.startActivity(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.Events.TITLE, title)
				.putExtra(CalendarContract.Events.DESCRIPTION, description)
				.putExtra(CalendarContract.Events.EVENT_LOCATION, location)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMs)
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMs));
	}
}

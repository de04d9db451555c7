package com.pelnobex.campusm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateHelper {
	/** A calendar for a date and time with its zone, such as 2026-12-12T09:30:00+00:00 (ISO 8601). */
	public static Calendar getCalFromStringIncludeTimeZone(String date) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(date));
			return calendar;
		} catch (ParseException e) {
			throw new IllegalArgumentException(date, e);
		}
	}
}

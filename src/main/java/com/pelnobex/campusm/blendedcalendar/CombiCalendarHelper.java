package com.pelnobex.campusm.blendedcalendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.format.DateFormat;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;

import java.util.ArrayList;

/** The blended calendar's colours and date patterns. */
public class CombiCalendarHelper {

	/** The calendar type's place among the profile's calendars, from 0 (an unknown type gets 0). */
	public static int getCalendarPositionForType(Context context, String calType) {
		// indexOf gives -1 for an unknown type, which is raised to 0.
		return Math.max(0, new ArrayList<String>(TTStateManager.INSTANCE.getCalendarTypes()).indexOf(calType));
	}

	/** The calendar type's colour: the calendar colours in turn, by the calendar's place. */
	public static int getCalendarColor(Context context, String calType) {
		TypedArray colours = context.getResources().obtainTypedArray(R.array.combi_calendar_colours);
		// The colours wrap around. With 6 colours the calendar at place 6 gets the first one. An
		// entry that is not a colour gives black.
		int colour = colours.getColor(getCalendarPositionForType(context, calType) % colours.length(), Color.BLACK);
		// The TypedArray is recycled once the colour has been read.
		colours.recycle();
		return colour;
	}

	/** The pattern with its 24-hour times in 12-hour form (h:mm a) when the user does not use the 24-hour clock. */
	public static String makeDateFormatStringTakeUser24hPref(Context context, String pattern) {
		// Only an exact HH:mm is changed; EEE HH:mm becomes EEE h:mm a.
		return DateFormat.is24HourFormat(context) ? pattern : pattern.replace("HH:mm", "h:mm a");
	}
}

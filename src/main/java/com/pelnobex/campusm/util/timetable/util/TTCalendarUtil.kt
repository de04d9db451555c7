/*
 * Date helpers for timetable views. Extension properties on Calendar snap a moment to midnight,
 * end of day, or week and month bounds, and build the date ranges used for the week, home-screen
 * and startup views. Week bounds step back to TTCalendarUtil.startOfWeek, so changing that setting
 * moves every derived week range. Service strings put a colon into the numeric UTC offset.
 */
@file:JvmName("TTCalendarUtilKt")

package com.pelnobex.campusm.util.timetable.util

import com.pelnobex.campusm.util.DateHelper
import com.pelnobex.campusm.util.timetable.services.TTService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.ranges.IntProgression

object TTCalendarUtil {

    /**
     * Defaults to the locale's first weekday; the setter accepts only the Calendar day constants 1
     * (SUNDAY) to 7 (SATURDAY) and throws for anything else.
     */
    var startOfWeek = Calendar.getInstance().firstDayOfWeek
        set(value) {
            if (value in (1..7)) field = value
            else throw IllegalArgumentException("Week start must be between 1 and 7")
        }
}

private val serviceDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US)
/**
 * Returns null after printing the stack trace if parsing throws.
 */
fun convertDateString(dateString: String?): Date? {
	try {
		return DateHelper.getCalFromStringIncludeTimeZone(dateString).time
	} catch (e: Exception) {
		e.printStackTrace()
	}

	return null
}

fun checkEventsForMonthView() {

}

fun refreshEventsForRange(range: Array<Int>, ttService: TTService) {

}

fun checkEventsInRange() {

}

fun getRange(start: Int, end: Int, step: Int = 1): Array<Int> {
	// getRange(1, 7, 2) gives [1, 3, 5, 7]; a step of 0 throws.
	return IntProgression.fromClosedRange(start, end, step).toList().toTypedArray()
}

val Calendar.absoluteMonth: Int
	get() = get(Calendar.YEAR) * 12 + get(Calendar.MONTH)

val Calendar.dateNextWeek: Calendar
	get() {
		val c = Calendar.getInstance()
		c.time = time
		c.add(Calendar.WEEK_OF_YEAR, 1)
		return c
	}

val Calendar.dateLastWeek: Calendar
	get() {
		val c = Calendar.getInstance()
		c.time = time
		c.add(Calendar.WEEK_OF_YEAR, -1)
		return c
	}

val Calendar.homeScreenRange: Pair<Calendar, Calendar>
	get() {
		val latest = (clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 14) }
		// The first element is the receiver itself, so mutating it changes the caller's calendar.
		return Pair(this, latest)
	}

val Calendar.rangeForWeekView: Pair<Calendar, Calendar>
	get() {
		// startOfWeek returns a new calendar, so add leaves the receiver untouched. The end falls
		// 14 days after the current week start, so the range spans 22 days.
		val start = startOfWeek.apply { add(Calendar.DAY_OF_MONTH, -7) }
		val end = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 21) }
		return Pair(start.midnight, end.endOfDay)
	}

val Calendar.startupRange: Pair<Calendar, Calendar>
	get() {
		val fromMonth = (clone() as Calendar).apply { add(Calendar.MONTH, -1) }
		val toMonth = (clone() as Calendar).apply { add(Calendar.MONTH, 1) }
		// Runs from the week start of the previous month's first day to the week end of the next
		// month's last day.
		return Pair(fromMonth.firstDayOfMonth.startOfWeek, toMonth.lastDayOfMonth.endOfWeek)
	}

val Calendar.midnight: Calendar
	get() {
		val c = Calendar.getInstance()
		c.time = time
		c[Calendar.HOUR_OF_DAY] = 0
		c[Calendar.MINUTE] = 0
		c[Calendar.SECOND] = 0
		c[Calendar.MILLISECOND] = 0
		return c
	}

val Calendar.endOfDay: Calendar
	get() {
		val c = Calendar.getInstance()
		c.time = time
		c[Calendar.HOUR_OF_DAY] = 23
		c[Calendar.MINUTE] = 59
		c[Calendar.SECOND] = 59
		return c
	}

val Calendar.firstDayOfMonth: Calendar
	get() {
		val c = clone() as Calendar
		c[Calendar.DAY_OF_MONTH] = 1
		return c.midnight
	}

val Calendar.lastDayOfMonth: Calendar
	get() {
		// Reads the real length of the receiver's month, e.g. 29 for a leap February.
		val day = getActualMaximum(Calendar.DAY_OF_MONTH)
		val c = Calendar.getInstance()
		c.time = time
		c[Calendar.DAY_OF_MONTH] = day
		return c.endOfDay
	}

val Calendar.endOfWeek: Calendar
	get() = startOfWeek.apply { add(Calendar.DAY_OF_MONTH, 6) }.endOfDay

val Calendar.startOfWeek: Calendar
	get() {
		val cal = this.midnight
		// Walks back at most six days, e.g. from Thursday (5) to MONDAY (2) in three steps.
		while (cal[Calendar.DAY_OF_WEEK] != TTCalendarUtil.startOfWeek) cal.add(Calendar.DAY_OF_MONTH, -1)
		return cal
	}


fun Date.getEndOfWeek(): Calendar {
	return Calendar.getInstance().apply { time = this@getEndOfWeek }.endOfWeek
}

fun Long.toCalendar(): Calendar = Calendar.getInstance().apply { timeInMillis = this@toCalendar }

fun Long.getStartOfWeek(): Calendar = toCalendar().startOfWeek

fun Long.getEndOfWeek(): Calendar = toCalendar().endOfWeek

val Calendar.weekViewAsList: Collection<Calendar>
	get() {
		val startOfWeek = startOfWeek
		val ret = ArrayList<Calendar>(10)
		// Builds seven separate calendars, one for each day from the week start, each at midnight.
		for (i in 0..6) ret += Calendar.getInstance().apply {
			time = startOfWeek.time
			add(Calendar.DAY_OF_MONTH, i)
		}
		return ret
	}

fun Date.toServiceString(): String =
	serviceDateFormat.format(time).let {
		// The Z pattern yields "+0100", and splitting before the last two characters turns it into
		// "+01:00".
		it.substring(0, it.length - 2) + ":" + it.substring(it.length - 2)
	}

fun Calendar.toServiceString(): String = time.toServiceString()

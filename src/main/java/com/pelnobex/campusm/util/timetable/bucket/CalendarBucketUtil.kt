/*
 * Turns dates, calendars, epoch millis and "year:month" ids into CalendarBucket values. All
 * converters except fromId reduce their input to a month count and pass it to fromAbsoluteMonth.
 */
package com.pelnobex.campusm.util.timetable.bucket

import com.pelnobex.campusm.util.timetable.util.absoluteMonth
import com.pelnobex.campusm.util.timetable.util.toCalendar
import java.util.Calendar
import java.util.Date
import kotlin.math.floor

/*
    Util class for working with CalendarBucket objects
    helps with grouping calendar buckets and also converting
    dates into buckets
**/

object CalendarBucketUtil {

    fun fromAbsoluteMonth(absoluteMonth: Int): CalendarBucket {
        val absoluteMonthDouble = absoluteMonth.toDouble()
        // The year is the floored quotient and the month the remainder: 24245 gives 2020, and
        // 24245 % 12 = 5.
        return CalendarBucket(
                floor(absoluteMonthDouble / 12.0).toInt(),
                absoluteMonth % 12
        )
    }

    fun fromCalendar(cal: Calendar): CalendarBucket =
            fromAbsoluteMonth(cal.absoluteMonth)

    fun fromDate(date: Date): CalendarBucket {
        // Calendar.getInstance uses the default time zone, so the bucket follows local time.
        val cal = Calendar.getInstance()
        cal.time = date
        return fromCalendar(cal)
    }

    fun fromId(id: String): CalendarBucket? =
            try {
                // Fewer than two parts or a non-number throws and yields null; parts after the
                // second are ignored.
                val (year, month) = id.split(":")
                CalendarBucket(year.toInt(), month.toInt())
            } catch (e: Exception) {
                null
            }

    fun fromTimeMilis(timeInMilis: Long): CalendarBucket =
            fromAbsoluteMonth(timeInMilis.toCalendar().absoluteMonth)


    fun getBucketsInRange(start: Calendar, end: Calendar): Collection<CalendarBucket> =
        (start.absoluteMonth..end.absoluteMonth)
                .map { fromAbsoluteMonth(it) }
}

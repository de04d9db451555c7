package com.pelnobex.campusm.util.timetable.bucket

import com.pelnobex.campusm.util.timetable.main.TTStateManager
import com.pelnobex.campusm.util.timetable.util.absoluteMonth
import com.pelnobex.campusm.util.timetable.util.firstDayOfMonth
import com.pelnobex.campusm.util.timetable.util.lastDayOfMonth

import java.util.Calendar

import kotlinx.serialization.UnstableDefault

/**
 * Syntactic sugar for the bucket state, sets a given calendars
 * state
 */
internal fun CalendarBucket.setCalendarData(calType: String, data: CalendarState) {
    // Read, change, then write back the whole bucket state so other calendars are kept.
    val bucketState = getBucketState()
    bucketState.calendars[calType] = data
    TTStateManager.updateState(this, bucketState)
}

/**
 * Get the last updated time for this bucket
 *
 * If no calendar type is passed this will return the
 * lowest updated calendar. If a calendar type is passed
 * then only that calendar will be taken into account
 */
@JvmOverloads
fun CalendarBucket.lastUpdated(calendar: String? = null, defaultValue: Long = 0): Long {
    val bucketState = getBucketState()
    return if (calendar != null) {
        bucketState.calendars[calendar]?.lastUpdated ?: defaultValue
    } else {
        // min() returns null on an empty list, so the empty case falls back to defaultValue
        // explicitly.
        if (bucketState.calendars.values.isEmpty()) defaultValue
        else bucketState.calendars.values.map { it.lastUpdated }.min() ?: defaultValue
    }
}

/**
 * Get the last error for this bucket
 *
 * If no calendar type is passed this will return the
 * first error encountered when looping the calendars.
 * If a calendar type is passed then only that calendar
 * will be taken into account
 *
 */
fun CalendarBucket.lastError(calendarType: String? = null): String? {
    val bucketState = getBucketState()
    return if (calendarType != null) {
        bucketState.calendars[calendarType]?.lastError?.message
    } else {
        // Map order decides which calendar's error is reported when several have failed.
        bucketState.calendars.entries.asSequence().map {
            it.value.lastError?.message
        }.firstOrNull {
            it != null
        }
    }
}

/**
 * Return true if this bucket is marked as stale, or if any
 * of its calendars has expired or failed (marking it stale)
 */
fun CalendarBucket.isStale(): Boolean {
    val bucketState = getBucketState()
    // A stale flag stays set once marked, so the time check is skipped and never clears it.
    if (bucketState.isStale) return bucketState.isStale

    val now = Calendar.getInstance().timeInMillis
    val expirationTime = TTStateManager.getUpdateFrequency()
    val stale = if (bucketState.calendars.isNotEmpty()) {
        bucketState.calendars.values.any {
            // A calendar is fresh only if updated within the update frequency and without an
            // error; lastUpdated of 0 therefore counts as expired.
            !(now <= (it.lastUpdated + expirationTime) && it.lastError == null)
        }
    } else {
        false
    }

    if (stale) {
        // Persist the staleness so later calls return early at the flag check.
        TTStateManager.markBucketStale(this)
    }

    return stale
}

/**
 * Return true if any of the calendar
 * states have been marked as fetching
 *
 * If a calendar type is passed then only
 * those calendars will be taken into account
 */
fun CalendarBucket.isFetching(calType: String? = null, defaultValue: Boolean = false): Boolean {
    val bucketState = getBucketState()

    return if (calType != null) {
        bucketState.calendars[calType]?.fetching ?: defaultValue
    } else {
        bucketState.calendars.values.any { it.fetching }
    }
}

/**
 * Get an instance of CalendarBucketState for the
 * given year & month
 */
@UnstableDefault
fun CalendarBucket.getBucketState(): CalendarBucketState {
    return TTStateManager.getBucketState(this)
}

/**
 * Does this bucket have data downloaded?
 *
 * Returns true if all calendar fetches have
 * returned a response one time
 */
fun CalendarBucket.hasData(): Boolean {
    val bucketState = getBucketState()

    // An empty calendar map counts as having data, since all() is true on no elements.
    return bucketState.calendars.asSequence().all {
        it.value.lastUpdated > 0
    }
}

/**
 * Get a unique ID for the bucket
 */
fun CalendarBucket.getId(): String {
    return "$year:$month"
}

/**
 * Get the key to use when storing in the database
 */
internal fun CalendarBucket.getDatabaseKey(calType: String): String {
    // For example calType "lecture" in bucket 2020, month 3 gives "lecture:2020:3".
    return "$calType:${getId()}"
}

/**
 * Get the date range start point for this bucket
 */
internal fun CalendarBucket.getRangeStart(): Calendar {
    val cal = Calendar.getInstance()
    // Year and month are set on today's date, so the day and time come from now; the helpers below
    // pick the month's first or last day.
    cal.set(Calendar.MONTH, month)
    cal.set(Calendar.YEAR, year)

    return cal.firstDayOfMonth
}

/**
 * Get the date range end point for this bucket
 */
internal fun CalendarBucket.getRangeEnd(): Calendar {
    val cal = Calendar.getInstance()
    cal.set(year, month, 1)

    return cal.lastDayOfMonth
}

/**
 * Get the absolute month for this bucket
 */
internal fun CalendarBucket.toAbsoluteMonth(): Int {
    return getRangeStart().absoluteMonth
}

fun Collection<CalendarBucket>.hasData(): Boolean {
    // An empty collection reports data present, matching the single-bucket rule.
    return if (isEmpty()) true
    else all { it.hasData() }
}

@JvmOverloads
fun Collection<CalendarBucket>.isFetching(calType: String? = null, defaultValue: Boolean = false): Boolean {
    return if (isEmpty()) false
    else any { it.isFetching(calType, defaultValue) }
}

@JvmOverloads
fun Collection<CalendarBucket>.lastError(calendarType: String? = null): String? {
    return map {
        it.lastError(calendarType)
    }.firstOrNull {
        it != null
    }
}

@JvmOverloads
fun Collection<CalendarBucket>.lastUpdated(calType: String? = null): Long {
    // Each bucket counts as 0 when it has no updates, so one never-updated bucket makes the result
    // 0.
    return map {
        it.lastUpdated(calType, 0)
    }.min() ?: 0
}

fun Collection<CalendarBucket>.isStale(): Boolean {
    return if (isEmpty()) false
    else any { it.isStale() }
}

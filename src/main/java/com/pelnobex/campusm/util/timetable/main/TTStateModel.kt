/*
 * Serializable snapshot of timetable state: calendar buckets keyed by string, cached calendar
 * views, and per-calendar selection flags.
 */
package com.pelnobex.campusm.util.timetable.main

import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketState
import kotlinx.serialization.Serializable

@Serializable
data class TTStateModel(
    val buckets: HashMap<String, CalendarBucketState>,
    val calendarViews: CalendarViewsCacheState,
    val selectedCalendars: Map<String, Boolean>
)

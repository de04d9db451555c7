/*
 * Immutable, serializable snapshot pairing cache status fields with the collection of cached
 * calendars.
 */
package com.pelnobex.campusm.util.timetable.main

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires every property type to be serializable too.
 */
@Serializable
data class CalendarViewsCacheState(
    val lastUpdate: Long,
    val lastError: CalendarViewsCacheError?,
    val refreshFrequency: Long,
    val calendars: Collection<CalendarCache>,
    val isStale: Boolean
)

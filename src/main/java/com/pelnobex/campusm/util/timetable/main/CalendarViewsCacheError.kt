/*
 * Serializable error record that holds a Long time, a type string and a message.
 */
package com.pelnobex.campusm.util.timetable.main

import kotlinx.serialization.Serializable

@Serializable
data class CalendarViewsCacheError(
    val time: Long,
    val type: String,
    val message: String
)

/*
 * Serializable record of a failed calendar fetch: its time and error message.
 */
package com.pelnobex.campusm.util.timetable.bucket

import kotlinx.serialization.Serializable

@Serializable
data class CalendarStateError(val time: Long, val message: String)

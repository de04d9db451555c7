/*
 * Two strings, a calendar type and a description, in a value that kotlinx.serialization can encode
 * and decode.
 */
package com.pelnobex.campusm.util.timetable.main

import kotlinx.serialization.Serializable

@Serializable
data class CalendarCache(
    val calType: String,
    val desc: String
)

/*
 * Event record that pairs string identifiers and text with start and end java.util.Calendar times.
 */
package com.pelnobex.campusm.util.timetable.main

import java.util.Calendar

data class CalendarEvent(
    val id: String,
    val eventRef: String,
    val calendar: String,
    val start: Calendar,
    val end: Calendar,
    val desc1: String,
    val etc: String
)

/*
 * Identifies one calendar month by year and month, compared by value.
 */
package com.pelnobex.campusm.util.timetable.bucket

/**
 * Month goes straight into java.util.Calendar, so January is 0.
 */
data class CalendarBucket(
    val year: Int,
    val month: Int
)

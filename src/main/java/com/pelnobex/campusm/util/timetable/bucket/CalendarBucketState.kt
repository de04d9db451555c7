package com.pelnobex.campusm.util.timetable.bucket

import kotlinx.serialization.Serializable

/*
    This class represents a set of CalendarState objects bundled
    into one.
**/

@Serializable
data class CalendarBucketState(val isStale: Boolean, val calendars: HashMap<String, CalendarState>, val lastUpdated: Long, val fetching: Boolean)

package com.pelnobex.campusm.util.timetable.bucket

import kotlinx.serialization.Serializable

/*
    Pojo class that represents the state of a given bucket.
**/

@Serializable
data class CalendarState(val lastError: CalendarStateError?, val lastUpdated: Long, val fetching: Boolean)

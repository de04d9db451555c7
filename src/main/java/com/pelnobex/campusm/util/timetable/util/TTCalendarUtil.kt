package com.pelnobex.campusm.util.timetable.util

import java.util.Calendar

object TTCalendarUtil {

    var startOfWeek = Calendar.getInstance().firstDayOfWeek
        set(value) {
            // Only Calendar.DAY_OF_WEEK values 1 to 7 are accepted, since startOfWeek walks back
            // until the day matches and would never stop otherwise.
            if (value in (1..7)) field = value
            else throw IllegalArgumentException("Week start must be between 1 and 7")
        }
}

package com.pelnobex.campusm.blendedcalendar.combicalendarviewmodels

import java.util.Calendar

/** A row of the blended calendar's list: a day's header or an event, placed at its time. */
abstract class CombiCalendarListItem {
    /**
     * Calendar is mutable; changing a returned instance can move the row.
     */
    abstract val anchorTime: Calendar
}

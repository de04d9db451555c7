/*
 * Wraps a Calendar date and list position as a header entry in the combined calendar list, using
 * that date as its anchor time and formatting it as the title. All headers share one companion
 * formatter, so setting dateFormat changes every title formatted afterwards.
 */
package com.pelnobex.campusm.blendedcalendar.combicalendarviewmodels

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Header list item
 */
class CombiCalendarHeaderItem(val date: Calendar, val index: Int) : CombiCalendarListItem() {
    private val anchorTimeCalendar: Calendar = date

    override val anchorTime: Calendar
        get() = anchorTimeCalendar

    fun getTitle(): String {
        return dateFormatter.format(date.time)
    }

    companion object {
        private var dateFormatPattern = "MM dd"
        private var dateFormatter = SimpleDateFormat(dateFormatPattern, Locale.getDefault())
        var dateFormat: String
            get() = dateFormatPattern
            set(format) {
                dateFormatPattern = format
                // The formatter is rebuilt because a SimpleDateFormat keeps the pattern it was
                // created with.
                dateFormatter = SimpleDateFormat(format, Locale.getDefault())
            }
    }
}

/*
 * Turns one CalendarItem into display fields for the combined calendar list: title, calendar
 * colour, teacher-and-address description, start/end text and calendar display name, all computed
 * once at construction. The anchor time is a separate Calendar set to the item's start. Date text
 * comes from a companion formatter shared by all events, so a dateFormat change affects only items
 * built afterwards.
 */
package com.pelnobex.campusm.blendedcalendar.combicalendarviewmodels

import android.content.Context

import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.timetable.main.TTStateManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * List item for a calendar event
 */

class EventItem(val context: Context, val calendarItem: CalendarItem, val index: Int, val sectionId: Int) : CombiCalendarListItem() {
    private val anchorTimeCalendar: Calendar = Calendar.getInstance().apply {
        time = calendarItem.start
    }

    override val anchorTime: Calendar
        get() = anchorTimeCalendar
    val title: String = calendarItem.desc1
    val color: Int = CombiCalendarHelper.getCalendarColor(context, calendarItem.calendarName)
    /**
     * The address goes on its own line only when it is non-blank, e.g. teacher "Smith" with
     * locAdd1 "Room 4" gives "Smith\nRoom 4".
     */
    val description: String = (calendarItem.teacherName ?: "") +
            if (buildAddress(calendarItem).isBlank()) "" else "\n${buildAddress(calendarItem)}"
    val date: String = "${dateFormatter.format(calendarItem.start.time)}\n${dateFormatter.format(calendarItem.end.time)}"
    val calendarName: String = TTStateManager.getCalendarDisplayName(calendarItem.calendarName)
    val locUrl: String? = calendarItem.locUrl

    // Joins the non-blank address lines with ", "
    private fun buildAddress(calendarItem: CalendarItem): String {
        var address = ""
        for (item in arrayOf(calendarItem.locAdd1, calendarItem.locAdd2)) {
            item?.let {
                // A separator is added only once something is already present, e.g. "Block A" and
                // "Floor 2" give "Block A, Floor 2", and "Floor 2" alone gives "Floor 2".
                if (!it.isNullOrBlank()) address += if (address.isNotBlank())
                    ", $it" else it
            }
        }
        return address
    }

    companion object {
        private var dateFormatPattern = "MM dd"
        private var dateFormatter = SimpleDateFormat(dateFormatPattern, Locale.getDefault())
        var dateFormat: String
            get() = dateFormatPattern
            set(format) {
                dateFormatPattern = format
                dateFormatter = SimpleDateFormat(format, Locale.getDefault())
            }
    }
}

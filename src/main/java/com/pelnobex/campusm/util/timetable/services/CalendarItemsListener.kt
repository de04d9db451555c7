/*
 * Maps each row of a calendar reply to a CalendarItem. It copies the row's text fields, tags the
 * row with the calendar type, and rewrites the start, end, day and UTC offset from the dated
 * strings. Every other outcome becomes a TTResponse that carries only the error, the redirect or
 * the sign-in flag, and each callback calls the listener once.
 */
package com.pelnobex.campusm.util.timetable.services

import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.DataHelper
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.util.TTResponseListener
import com.pelnobex.campusm.util.timetable.util.convertDateString
import com.pelnobex.campusm.util.timetable.util.midnight
import com.pelnobex.campusm.util.timetable.util.toCalendar
import java.util.TimeZone

/**
 * Turns what a service reports on the events of one calendar type into one TTResponse: the items
 * of retrieveCalendarResponse.calendar, an error, a sign-in page or a needed sign-in. An item's
 * start and end carry the event's UTC offset (yyyy-MM-dd'T'HH:mm:ss+HH:MM).
 */
class CalendarItemsListener(
    private val service: TTService,
    private val calType: String,
    private val listener: TTResponseListener<Collection<CalendarItem>>
) : TTWebServiceListener() {

    override fun finishedParsingData(data: Map<String, Any>?, extras: android.os.Bundle?) {
        val response = data?.get("retrieveCalendarResponse") as? Map<*, *>
        listener.onComplete(TTResponse(DataHelper.rows(response?.get("calendar")).map { values ->
            val row = HashMap<String, String?>()
            // Only String values are copied, so nested or non-text values are left out of the row.
            values.forEach { (key, value) -> if (value is String) row[key] = value }
            // An item must have a start that convertDateString can read, or the !! throws.
            val start = convertDateString(row["start"])!!
            row["calendarName"] = calType
            row["start"] = start.time.toString()
            // An end that convertDateString gives null for falls back to the start.
            row["end"] = (convertDateString(row["end"]) ?: start).time.toString()
            row["calDate"] = start.time.toCalendar().midnight.timeInMillis.toString()
            // Reads the offset from the untouched reply text, because row["start"] was rewritten
            // above. The first 19 characters are the date and time, so +01:00 remains, and
            // GMT+01:00 gives 3600000 ms.
            row["startOffset"] = TimeZone.getTimeZone("GMT" + (values["start"] as String).substring(19))
                .rawOffset.toString()
            CalendarItem.fromRow(row)
        }))
    }

    override fun handleError(aErrorMessage: String?, title: String?) {
        listener.onComplete(TTResponse(error = aErrorMessage))
    }

    override fun oAuthReauthRequired(serviceId: String?) {
        listener.onComplete(TTResponse(oAuthRequired = true))
    }

    override fun receiveRedirectURL(url: String?) {
        listener.onComplete(TTResponse(redirect = url))
    }
}

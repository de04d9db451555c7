package com.pelnobex.campusm.calendar

import java.io.Serializable
import java.util.Date

/**
 * One event of a timetable calendar; calendarName is the calendar's type. Equal items are the same
 * event, so a set holds each once. The database keeps each as a row of its fields by name.
 */
data class CalendarItem(
    var calendarName: String = "",
    var eventRef: String? = null,
    var start: Date = Date(0),
    var end: Date = Date(0),
    /** The day of the event: its start at midnight. */
    var calDate: Date = Date(0),
    /** The UTC offset of the event's own time zone at its start, in milliseconds. */
    var startOffset: Long = 0,
    var desc1: String = "",
    var desc2: String? = null,
    var desc3: String? = null,
    var teacherName: String? = null,
    var teacherEmail: String? = null,
    /** Location codes, several joined by "%,%". */
    var locCode: String? = null,
    var locUrl: String? = null,
    var locAdd1: String? = null,
    var locAdd2: String? = null,
    var locAdd3: String? = null,
    var locAdd4: String? = null,
    var locAddPostCode: String? = null,
    var locWorkTel: String? = null,
    var isMeeting: Boolean = false,
    var meetingURL: String? = null,
    var meetingDescription: String? = null
) : Serializable {

    /** The item as a row: its fields by name, the dates in milliseconds. */
    fun toRow(): HashMap<String, String?> = hashMapOf(
        "calendarName" to calendarName, "eventRef" to eventRef, "start" to start.time.toString(),
        "end" to end.time.toString(), "calDate" to calDate.time.toString(), "startOffset" to startOffset.toString(),
        "desc1" to desc1, "desc2" to desc2, "desc3" to desc3, "teacherName" to teacherName,
        "teacherEmail" to teacherEmail, "locCode" to locCode, "locUrl" to locUrl, "locAdd1" to locAdd1,
        "locAdd2" to locAdd2, "locAdd3" to locAdd3, "locAdd4" to locAdd4, "locAddPostCode" to locAddPostCode,
        "locWorkTel" to locWorkTel, "isMeeting" to isMeeting.toString(), "meetingURL" to meetingURL,
        "meetingDescription" to meetingDescription
    )

    /**
     * fromRow needs start, end and calDate as numbers, or it throws. Other missing fields fall
     * back to toRow's defaults. isMeeting is true only for "true" in any case. A toRow then
     * fromRow round trip gives an equal item. All fields are var and take part in equals and
     * hashCode, so changing an item held in a set loses it there.
     */
    companion object {
        // A const here becomes a static field of CalendarItem, where Java serialization looks for
        // it. Saved items stay readable while the fields stay compatible.
        private const val serialVersionUID = 1L

        /** The item of a row made by toRow. */
        @JvmStatic
        fun fromRow(row: Map<String, String?>) = CalendarItem(
            row["calendarName"] ?: "", row["eventRef"], Date(row["start"]!!.toLong()), Date(row["end"]!!.toLong()),
            Date(row["calDate"]!!.toLong()), row["startOffset"]?.toLong() ?: 0, row["desc1"] ?: "", row["desc2"],
            row["desc3"], row["teacherName"], row["teacherEmail"], row["locCode"], row["locUrl"], row["locAdd1"],
            row["locAdd2"], row["locAdd3"], row["locAdd4"], row["locAddPostCode"], row["locWorkTel"],
            row["isMeeting"]?.toBoolean() ?: false, row["meetingURL"], row["meetingDescription"]
        )
    }
}

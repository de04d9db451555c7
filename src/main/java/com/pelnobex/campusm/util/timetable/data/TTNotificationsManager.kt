/*
 * Schedules and cancels timetable reminder alarms through AlarmManager, each delivered as a
 * broadcast to CalendarReminderReceiver. Each alarm is identified by its intent URI, which carries
 * the calendar type, event ref and second-reminder flag, so cancel must rebuild exactly the URI
 * used when scheduling. The V1 path runs only when the profile has an "AM" menu item. Without it,
 * cancellation and reminder setup are delegated to AttendanceNotificationManagerV2 when ATM2 is
 * enabled. Events come from TTDataSelector, so its cache must be populated before scheduling.
 */
package com.pelnobex.campusm.util.timetable.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.attendanceV2.notifications.AttendanceNotificationManagerV2
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.receiver.CalendarReminderReceiver
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket

import java.util.Calendar
import java.util.Date

internal object TTNotificationsManager {

    private val logTag: String = TTNotificationsManager.javaClass.simpleName
    private fun scheduleReminder(context: Context, calItem: CalendarItem,
                                 alarmManager: AlarmManager, time: Long, isSecondReminder: Boolean) {
        val intent = Intent(context, CalendarReminderReceiver::class.java)
        val uri = Uri.parse(buildString {
            append("customReminder://reminder")
            append("?")
            append("calType")
            append("=")
            append(calItem.calendarName)
            append("&")
            append("eventID")
            append("=")
            append(calItem.eventRef)
            append("&")
            append("isSecondReminder")
            append("=")
            append(isSecondReminder)
        })
        intent.data = uri
        intent.action = CalendarReminderReceiver.ACTION
        // Matching intents with the same request code share one PendingIntent, so scheduling the
        // same event and flag again replaces the earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, 7788, intent,
            PendingIntent.FLAG_UPDATE_CURRENT)
        // RTC_WAKEUP takes a wall-clock time in milliseconds and wakes the device when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent)
    }

    private fun hasAttendanceMenuItem(context: Context): Boolean {
        val dh = (context.applicationContext as cmApp).dh
        return dh.haveMenuItemWithCode((context.applicationContext as cmApp).profileId, "AM")
    }

    fun cancelNotificationsForGivenRange(context: Context, calItems: Collection<CalendarItem>) {
        // Without the "AM" menu item, only V2 notifications are cancelled, and only when ATM2 is
        // enabled. With the item, V1 alarms are cancelled.
        if (!hasAttendanceMenuItem(context)) {
            if ((context.applicationContext as cmApp).ATM2_ENABLED) {
                AttendanceNotificationManagerV2.cancelV2Notifications(context, calItems)
            }
        } else {
            if (hasAttendanceMenuItem(context)) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Each event may have both a first and a second alarm, so both flag values are
                // cancelled for every item.
                for (isSecondReminder in arrayOf(false, true)) calItems.forEach {
                    val intent = Intent(context, CalendarReminderReceiver::class.java)
                    // The URI must match the scheduled one for cancel to find the alarm.
                    val uri = Uri.parse(buildString {
                        append("customReminder://reminder")
                        append("?")
                        append("calType")
                        append("=")
                        append(it.calendarName)
                        append("&")
                        append("eventID")
                        append("=")
                        append(it.eventRef)
                        // This produces the same text as the separate appends in scheduleReminder,
                        // which the match depends on.
                        append("&isSecondReminder=")
                        append(isSecondReminder)
                    })
                    intent.data = uri
                    intent.action = CalendarReminderReceiver.ACTION
                    val pendingIntent = PendingIntent.getBroadcast(context, 7788, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
                    alarmManager.cancel(pendingIntent)
                }
            }
        }
    }

    fun createV1NotificationsThroughEndOfWeek(context: Context, calType: String) {
        if (!hasAttendanceMenuItem(context)) {
            return
        }
        val app = context.applicationContext as cmApp
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The defaults hold seconds as strings and are converted to milliseconds. For example,
        // "600" gives 600000, so a 10:00 event gets a 09:50 reminder. A missing key fails the
        // cast, and non-numeric text makes toInt throw.
        val reminderPadding = (app.defaults["reminderPadding"] as String).toInt() * 1000
        val secondReminderPadding = (app.defaults["secondReminderPadding"] as String).toInt() * 1000
        val now = Calendar.getInstance().time
        TTDataSelector.getEventsThroughEndOfWeekForCalType(calType).forEach { item ->
            Dbg.d(logTag, "Setting V1 Notification")
            val loc = app.dh.getLocationFromLocRef(app.profileId, item.locCode)
            // Only events whose location has a non-empty beaconUdid get reminders.
            if (loc != null && loc.containsKey("beaconUdid")
                && (loc["beaconUdid"] as String).isNotEmpty()) {
                val date = Date(item.start.time - reminderPadding)
                val secondReminder = Date(item.start.time - secondReminderPadding)
                // Each reminder is checked on its own, so a first reminder already in the past can
                // be skipped while a later second one is still scheduled.
                if (date >= now) {
                    scheduleReminder(context, item, alarmManager, date.time, false)
                }
                if (secondReminder >= now) {
                    scheduleReminder(context, item, alarmManager, secondReminder.time, true)
                }
            }
        }
    }

    fun updateAttendanceNotifications(context: Context, bucket: CalendarBucket,
                                      calType: String, items: Collection<CalendarItem>) {
        // Does nothing when ATM2 is disabled.
        if ((context.applicationContext as cmApp).ATM2_ENABLED) {
            AttendanceNotificationManagerV2.setATM2NotificationReminders(context, items)
        }
    }
}

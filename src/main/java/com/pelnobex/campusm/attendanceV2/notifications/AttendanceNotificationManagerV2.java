/*
 * Schedules and cancels wake-up alarms that broadcast to CalendarReminderReceiver for attendance
 * V2 events. reminder builds each event's PendingIntent from its calendar name and event ref.
 * Setting and cancelling therefore build matching intents, and a cancel finds the alarm that was
 * set for the same event.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.receiver.CalendarReminderReceiver;

import java.util.Collection;

/**
 * Attendance V2 reminders: before each event, reminderPadding seconds ahead (the app's defaults), a
 * reminder to check in, shown by CalendarReminderReceiver.
 */
public class AttendanceNotificationManagerV2 {

	private static PendingIntent reminder(Context context, CalendarItem item) {
		Intent intent = new Intent(context, CalendarReminderReceiver.class);
		intent.setAction(CalendarReminderReceiver.ACTION);
		// Every event shares request code 7789, so the data URI is what keeps each event's
		// PendingIntent and alarm apart; two events with the same calendar name and ref share one
		// alarm.
		intent.setData(Uri.parse("customReminder://attendanceV2?calType=" + item.getCalendarName() + "&eventID=" + item.getEventRef()));
		return PendingIntent.getBroadcast(context, 7789, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Sets the reminders of the events whose reminder time is still to come. */
	public static void setATM2NotificationReminders(Context context, Collection<CalendarItem> items) {
		// reminderPadding is in seconds and is turned into milliseconds; 900 gives 900000, so an
		// event at 10:00 is reminded at 9:45. A missing or non-numeric value makes parseLong
		// throw.
		long padding = Long.parseLong(((cmApp) context.getApplicationContext()).defaults.getProperty("reminderPadding")) * 1000;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (CalendarItem item : items) {
			long time = item.getStart().getTime() - padding;
			// A reminder time already past is skipped; a time equal to now is still set.
			if (time >= System.currentTimeMillis()) {
				alarmManager.set(AlarmManager.RTC_WAKEUP, time, reminder(context, item));
			}
		}
	}

	public static void cancelV2Notifications(Context context, Collection<CalendarItem> items) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (CalendarItem item : items) {
			// Cancelling needs no stored handle, because reminder rebuilds an equal PendingIntent
			// from the same event.
			alarmManager.cancel(reminder(context, item));
		}
	}
}

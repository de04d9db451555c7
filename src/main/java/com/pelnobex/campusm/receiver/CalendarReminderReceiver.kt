package com.pelnobex.campusm.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.pelnobex.campusm.activity.FragmentHolder
import com.pelnobex.campusm.bigskyu.R
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.util.DataHelper
import com.pelnobex.campusm.util.timetable.data.TTDataSelector

/**
 * Shows the reminder of a timetable event when its alarm goes off (data
 * customReminder://reminder?calType=&eventID=&isSecondReminder=, or customReminder://attendanceV2
 * for attendance V2): the event, its time and place; a tap opens the timetable.
 */
class CalendarReminderReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION = "com.pelnobex.campusm.CalendarRemind"
        private const val CHANNEL = "timetable"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Null when the data has no eventID parameter.
        val eventRef = intent.data?.getQueryParameter("eventID")
        // After a restart of the app's process the events are read back from the database.
        if (TTDataSelector.getCalItemByRef(eventRef) == null) TTDataSelector.hydrate(context)
        // An event still unknown after hydrating shows no reminder.
        val item = TTDataSelector.getCalItemByRef(eventRef) ?: return
        val app = context.applicationContext as cmApp
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The sound settings: attendance V2's reminders follow the attendance one, the others the
        // general one; a silent channel while it is off.
        val sound = if (intent.data?.host == "attendanceV2") app.isAttendNotifcationEnable else app.isGeneralNotificationEnable
        // Separate channels, because the app cannot change a channel's importance once it exists.
        val channel = if (sound) CHANNEL else "$CHANNEL.silent"
        // Before API 26 there are no channels; the sound then comes only from setDefaults.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(channel,
                DataHelper.getDatabaseString(context.getString(R.string.lp_timetableReminders)),
                if (sound) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(context, channel)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(context)
        }
        // NEW_TASK because the activity starts from outside an activity; CLEAR_TOP returns to an
        // open FragmentHolder instead of stacking another. launchCode is null when the current
        // profile has no CAL menu item.
        val open = Intent(context, FragmentHolder::class.java)
            .putExtra("launchCode", app.dh.getMenuItemFromRefCode("CAL")?.get("code"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Missing and empty address lines are dropped, so the text has no empty parts between
        // commas: the time, then "Main Hall".
        val where = listOfNotNull(item.locAdd1, item.locAdd2).filter { it.isNotEmpty() }
        // Request code 0 with FLAG_UPDATE_CURRENT: all reminders share one PendingIntent, whose
        // extras the latest reminder replaces.
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(item.desc1)
            .setContentText((listOf(app.getDateFormat("timeDateFormat", item.start, context)) + where).joinToString(", "))
            .setAutoCancel(true)
            .setDefaults(if (sound) Notification.DEFAULT_SOUND else 0)
            .setContentIntent(PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The id comes from the whole data URI: an event's first and second reminders
        // (isSecondReminder) get separate notifications, and the same URI again replaces its own.
        manager.notify(intent.data.toString().hashCode(), notification)
    }
}

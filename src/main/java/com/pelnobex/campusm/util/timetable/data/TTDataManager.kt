/*
 * Loads calendar views and timetable events through the service from TTServiceCreator and records
 * the results in TTStateManager. View data, or a timestamped error, is stored as view state.
 * Events are fetched once per calendar type over the span of a run of buckets. Each result
 * replaces that type's cached events in TTDataSelector and refreshes notifications and bucket
 * states. The whole cache is then saved to the database and the buckets are marked not stale.
 */
package com.pelnobex.campusm.util.timetable.data

import android.content.Context
import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterFragment
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import com.pelnobex.campusm.util.timetable.bucket.CalendarState
import com.pelnobex.campusm.util.timetable.bucket.CalendarStateError
import com.pelnobex.campusm.util.timetable.bucket.getRangeEnd
import com.pelnobex.campusm.util.timetable.bucket.getRangeStart
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.main.CalendarViewsCacheError
import com.pelnobex.campusm.util.timetable.main.TTStateManager
import com.pelnobex.campusm.util.timetable.services.TTServiceCreator
import java.util.Calendar
import kotlinx.serialization.UnstableDefault

@UnstableDefault
object TTDataManager {

    val TAG: String = TTDataManager::class.java.simpleName

    /**
     * Returns the service response unchanged; if it carries both data and an error, both are
     * recorded in the state manager.
     */
    suspend fun fetchCalendarViews(context: Context): TTResponse<Collection<CalendarCache>> {
        val tag = Dbg.getMethodTag(TAG, "fetchCalendarViews")

        Dbg.i(tag, "fetching calendar views")

        // make network call
        val ttService = TTServiceCreator.getTTService(context)
        val response = ttService.callGetCalendarViews("CAL")

        response.data?.let {
            TTStateManager.updateState(it, context)
        }

        response.error?.let {
            TTStateManager.updateState(
                CalendarViewsCacheError(
                    Calendar.getInstance().timeInMillis,
                    "unkown",
                    it
                )
            )
        }

        Dbg.d(tag, "calendar views results: " + response.data?.map { it.calType })
        Dbg.e(tag, "calendar views error: " + response.error)

        return response
    }

    /**
     * Buckets must be non-empty and in date order: first() throws on an empty collection, and the
     * range runs from the first bucket's start to the last bucket's end, so one call per type
     * covers them all.
     */
    suspend fun fetchEventsInBuckets(
        context: Context,
        buckets: Collection<CalendarBucket>
    ): TTResponse<Collection<CalendarItem>> {
        val ttService = TTServiceCreator.getTTService(context)

        val tag = Dbg.getMethodTag(TAG, "fetchEventsInBuckets")

        var errorMessage: String? = null
        var errorRedirect: String? = null
        // OAuth stays true once any type requires it, while the message and redirect keep the last
        // non-null value seen across types.
        var oAuth = false

        val dataSelector = TTDataSelector

        val minDate = buckets.first().getRangeStart()
        val maxDate = buckets.last().getRangeEnd()

        Dbg.d(tag, "date range for buckets: $minDate - $maxDate")

        Dbg.d(tag, "Current cal types: ${TTStateManager.getCalendarTypes()}")

        for (calType in TTStateManager.getCalendarTypes()) {
            for (b in buckets) {
                TTStateManager.markBucketFetching(b, calType)
            }

            val response = ttService.callRetrieveCalendarOnThread(calType, minDate, maxDate, 0)
            // Taken after the call returns and shared by every bucket's state for this type.
            val time = Calendar.getInstance().timeInMillis

            val (data, error, redirect, oAuthRequired) = response
            oAuth = oAuth || oAuthRequired

            if (error != null) {
                errorMessage = error
            }
            if (redirect != null) {
                errorRedirect = redirect
            }

            // With no data, as on error, this type's cached events and notifications stay;
            // otherwise notifications for the old events are cancelled before the new events take
            // their place.
            if (data != null) {
                // Replace the cached events of this calendar type in the range
                val oldEvents = dataSelector.getEventsInRangeForCalType(TTDataRange(calType, minDate, maxDate))
                TTNotificationsManager.cancelNotificationsForGivenRange(context, oldEvents)

                Dbg.d(TAG,"Got data for "+calType + " start:  "+minDate.time+" end: "+maxDate.time+". "+data.size)
                dataSelector.addEventsForCalTypeAndRange(data, calType, minDate, maxDate)
            }
            // Add a CalendarState for each bucket.
            for (b in buckets) {
                // Each bucket gets the same error, if any, and fetch time, whether or not data
                // arrived.
                val calendarStateError = error?.let { CalendarStateError(time, it) }
                TTStateManager.updateState(b, calType, CalendarState(calendarStateError, time, false))
                TTNotificationsManager.updateAttendanceNotifications(
                    context,
                    b,
                    calType,
                    dataSelector.getEventsInBucket(b)
                )
            }
            //make notifications for all v1 calendars
            TTNotificationsManager.createV1NotificationsThroughEndOfWeek(context, calType)
        }

        // update DB
        dataSelector.saveCalItemsToDatabase(context, TTStateManager.getCalendarTypes(), minDate, maxDate)

        // Reached even when some calendar types returned errors, which are reported only through
        // the states and the response.
        TTStateManager.markBucketsNotStale(buckets)

        // Returns everything cached for the range, including events kept for types whose fetch
        // failed, not just this call's data.
        return TTResponse(
            dataSelector.getEventsInRange(minDate, maxDate),
            errorMessage,
            errorRedirect,
            oAuth
        )
    }

    fun shouldUpdateCalendarViews(): Boolean {
        return TTStateManager.isCalendarViewsStale()
    }
}

fun BeaconRegisterFragment.BeaconInfo.getLocCode(){

}

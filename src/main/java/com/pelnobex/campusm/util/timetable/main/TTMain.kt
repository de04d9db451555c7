/*
 * Decides whether timetable events for a date range are fetched from the network or read from
 * local storage, for month views, week views, arbitrary ranges and app startup. Every event path
 * ends in fetchRangeIfStale, which splits the range into buckets, asks TTStateManager whether the
 * range is stale, then either fetches through TTDataManager or reads stored events through
 * TTDataSelector. Refresh methods first mark each bucket of the range stale through TTStateManager
 * and then run the same check. Callback overloads launch on Dispatchers.IO and invoke the callback
 * on that background thread, except the startup variant, which blocks the calling thread.
 */
package com.pelnobex.campusm.util.timetable.main

import android.content.Context
import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketUtil
import com.pelnobex.campusm.util.timetable.data.TTDataManager
import com.pelnobex.campusm.util.timetable.data.TTDataSelector
import com.pelnobex.campusm.util.timetable.data.TTNotificationsManager
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.util.rangeForWeekView
import com.pelnobex.campusm.util.timetable.util.startupRange
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object TTMain {
    private val logTag = javaClass.simpleName

    /**
     * The month view uses the same range as the startup refresh, so both share the same buckets.
     */
    private fun getRangeForMonthView(date: Calendar) = date.startupRange

    fun checkEventsForMonthView(
        context: Context,
        date: Calendar,
        callback: ((TTResponse<Collection<CalendarItem>>) -> Unit)? = null
    ) {
        // This scope is not tied to any lifecycle, and the callback runs on an IO thread, so
        // callers must switch threads before touching UI.
        CoroutineScope(Dispatchers.IO).launch {
            val response = getRangeForMonthView(date).let { fetchRangeIfStale(context, it) }
            callback?.invoke(response)
        }
    }

    suspend fun checkEventsForWeekView(context: Context, date: Calendar): TTResponse<Collection<CalendarItem>> {
        val weekRange = date.rangeForWeekView
        return fetchRangeIfStale(context, weekRange)
    }

    fun checkEventsForWeekView(
        context: Context,
        date: Calendar,
        callback: ((TTResponse<Collection<CalendarItem>>) -> Unit)? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val response = checkEventsForWeekView(context, date)
            callback?.invoke(response)
        }
    }

    suspend fun refreshEventsForMonthView(context: Context, date: Calendar) {
        val range = date.startupRange
        refreshRange(context, range)
        // Passes no callback, so this starts a background check and returns without waiting for it
        // or handing back its result.
        return checkEventsForMonthView(context, date)
    }

    /**
     * Delete calendar data and cancel related notifications
     */
    fun clearData(context: Context) {
        // Notifications are cancelled while TTDataSelector.allEvents can still select the stored
        // events, and the calendar types are read before TTStateManager clears its own state.
        TTNotificationsManager.cancelNotificationsForGivenRange(context, TTDataSelector.allEvents)
        TTDataSelector.clearData(context, TTStateManager.getCalendarTypes())
        TTStateManager.clearData(context)
    }

    @JvmOverloads
    suspend fun timeTableStartupRefresh(
        context: Context,
        date: Calendar = Calendar.getInstance()
    ): TTResponse<Void?> {
        val logTag = Dbg.getMethodTag(logTag, "timeTableStartupRefresh")

        Dbg.i(logTag, "Begin startup refresh")

        // When the views are not stale, startup skips straight to checking the event range.
        val calViewStale = TTStateManager.isCalendarViewsStale()

        Dbg.d(logTag, "Calendar Views are stale: $calViewStale")

        if (calViewStale) {
            val calendarViewsResponse = TTDataManager.fetchCalendarViews(context)

            // Pass any error, message or auth requirement straight back to the caller
            val (_, error, message, oAuthRequired) = calendarViewsResponse
            // A message alone is enough to return early, with null data, so the startup event
            // range is not checked in that case.
            if (message != null || error != null || oAuthRequired) {
                return TTResponse(null, error, message, oAuthRequired)
            }
        }

        val startupRange = date.startupRange

        // The range response is discarded; startup reports an empty success once the calendar
        // views step has passed.
        fetchRangeIfStale(context, startupRange)

        return TTResponse()
    }

    @JvmOverloads
    fun timeTableStartupRefresh(
        context: Context,
        date: Calendar = Calendar.getInstance(),
        callback: ((TTResponse<Void?>) -> Unit)? = null
    ) {
        // runBlocking holds the calling thread until the refresh and the callback finish, so the
        // callback runs on the caller's thread.
        runBlocking {
            val response = timeTableStartupRefresh(context, date)
            callback?.invoke(response)
        }
    }

    @JvmOverloads
    fun checkAndRefreshCalendarViews(context: Context, onComplete: ((TTResponse<Collection<CalendarCache>>) -> Unit)? = null) {
        // Fresh views are answered at once on the caller's thread from TTStateManager; stale ones
        // are fetched and answered on an IO thread.
        if (TTStateManager.isCalendarViewsStale().not()) {
            onComplete?.invoke(TTResponse(data = TTStateManager.getCalendarViews()))

            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val calendarViewsResponse = TTDataManager.fetchCalendarViews(context)

            onComplete?.invoke(calendarViewsResponse)
        }
    }

    internal suspend fun fetchRangeIfStale(context: Context, dateRange: Pair<Calendar, Calendar>): TTResponse<Collection<CalendarItem>> {
        val logTag = Dbg.getMethodTag(logTag, "checkThenFetchEventsForRange")

        Dbg.i(logTag, "fetching for range: ${dateRange.first} - ${dateRange.second}")

        val bucketsInRange = CalendarBucketUtil.getBucketsInRange(dateRange.first, dateRange.second)

        Dbg.d(logTag, "buckets for range ${dateRange.first} - ${dateRange.second}: ${bucketsInRange.map { it.toString() }}")

        // One flag covers the whole range: whenever it is true, every bucket of the range, not a
        // subset, goes to fetchEventsInBuckets.
        val rangeIsStale = TTStateManager.checkRangeIsStale(bucketsInRange)

        Dbg.d(logTag, "range staleness: $rangeIsStale")

        return when (rangeIsStale) {
            true -> {
                TTDataManager.fetchEventsInBuckets(context, bucketsInRange)
            }
            false -> {
                // Stored events are selected by the exact start and end of the range, not by
                // bucket boundaries.
                val eventsInRange = TTDataSelector.getEventsInRange(dateRange.first, dateRange.second)

                TTResponse(data = eventsInRange)
            }
        }
    }

    suspend fun refreshEventsForWeekView(context: Context, date: Calendar): TTResponse<Collection<CalendarItem>> {
        val range = date.rangeForWeekView
        refreshRange(context, range)
        // Returns the result of a second check, which splits the week into buckets again, instead
        // of the response from refreshRange.
        return checkEventsForWeekView(context, date)
    }

    fun refreshEventsForWeekView(context: Context, date: Calendar, callback: ((TTResponse<Collection<CalendarItem>>) -> Unit)? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            val response = refreshEventsForWeekView(context, date)
            callback?.invoke(response)
        }
    }

    internal suspend fun refreshRange(context: Context, range: Pair<Calendar, Calendar>): TTResponse<Collection<CalendarItem>> {
        val logTag = Dbg.getMethodTag(logTag, "refreshEventsForRange")
        Dbg.i(logTag, "refreshing for range: ${range.first} - ${range.second}")

        val bucketsInRange = CalendarBucketUtil.getBucketsInRange(range.first, range.second)
        // Each bucket is marked stale first so that the refresh goes through the same staleness
        // check as a normal fetch.
        for (bucket in bucketsInRange) {
            TTStateManager.markBucketStale(bucket)
        }
        return fetchRangeIfStale(context, range)
    }

    @JvmOverloads
    fun refreshEventsForRange(context: Context, start: Calendar, end: Calendar, callback: ((TTResponse<Collection<CalendarItem>>) -> Unit)? = null): Unit {
        CoroutineScope(Dispatchers.IO).launch {
            // The outer coroutine suspends until this inner one finishes, then hands its response
            // to the callback on an IO thread.
            CoroutineScope(Dispatchers.IO).async {
                refreshRange(context, Pair(start, end))
            }.await().let {
                callback?.invoke(it)
            }
        }
    }
}

/*
 * Keeps the timetable's state in memory: fetch state for each bucket, the cached list of calendar
 * views and which calendar types are selected. Most changes swap in a new model built with copy.
 * Bucket updates are the exception and write into the shared buckets map in place. Observers are
 * told about bucket, calendar-type and selection changes. The model is saved as JSON in shared
 * preferences only when persist runs. init should run first to load that JSON and the refresh
 * frequency.
 */
package com.pelnobex.campusm.util.timetable.main

import android.content.Context

import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketState
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketUtil
import com.pelnobex.campusm.util.timetable.bucket.CalendarState
import com.pelnobex.campusm.util.timetable.bucket.getBucketState
import com.pelnobex.campusm.util.timetable.bucket.getId
import com.pelnobex.campusm.util.timetable.bucket.isStale
import com.pelnobex.campusm.util.timetable.data.TTDataSelector

import java.util.Calendar
import java.util.HashMap
import java.util.HashSet

import kotlinx.serialization.UnstableDefault
import kotlinx.serialization.json.Json

@UnstableDefault
object TTStateManager {

    private val observers = HashSet<TTStateObserver>()
    // Default refresh frequency is three days in milliseconds
    private val emptyState = TTStateModel(
        HashMap(),
        CalendarViewsCacheState(0, null, 259200000, mutableListOf(), true),
        HashMap()
    )
    private val emptyBucketState = CalendarBucketState(true, HashMap(), 0, false)
    private var state = emptyState
    val events = HashMap<CalendarBucket, CalendarItem>()

    fun add(observer: TTStateObserver) {
        observers.add(observer)
    }

    fun checkRangeIsStale(start: Calendar, end: Calendar): Boolean {
        return CalendarBucketUtil.getBucketsInRange(start, end)
            .any { it.isStale() }
    }

    fun clearData(context: Context) {
        // updateState(bucket, data) writes into the buckets map in place, so a clear takes a new one.
        state = emptyState.copy(buckets = HashMap())
        persist(context)
    }

    fun getBucketState(bucket: CalendarBucket): CalendarBucketState {
        val id = bucket.getId()

        // Unknown buckets get one shared default whose lastUpdated is 0, so hasData(time) reports
        // false for them.
        return state.buckets.getOrElse(id, { emptyBucketState })
    }

    fun getCalendarDisplayName(calType: String): String {
        // A type with no cached view yields the literal "Error", not null.
        return state.calendarViews.calendars
            .firstOrNull { it.calType == calType }?.desc ?: "Error"
    }

    fun getCalendarTypes(): Collection<String> {
        return state.calendarViews.calendars.map { it.calType }
    }

    fun getCalendarViews(): Collection<CalendarCache> {
        return state.calendarViews.calendars
    }

    fun getCalendarViewsLastUpdated(): Long {
        return state.calendarViews.lastUpdate
    }

    fun isCalendarViewsStale(): Boolean {
        if (state.calendarViews.isStale) return true

        val lastUpdate = state.calendarViews.lastUpdate
        val updateFrequency = getUpdateFrequency()
        val currentTime = Calendar.getInstance().timeInMillis

        // markCalendarViewsStale also notifies observers, so this check can fire callbacks. For
        // example, a lastUpdate of 0 exceeds any frequency, so it turns stale on the first check.
        // The flag stays set until setCalendarViews or updateState(calendarViews, context) clears
        // it.
        if ((currentTime - lastUpdate) > updateFrequency) markCalendarViewsStale()

        return state.calendarViews.isStale
    }

    fun getLastUpdated(time: Calendar): Calendar {
        val bucketState = CalendarBucketUtil.fromCalendar(time)
            .getBucketState()

        // A bucket never updated gives lastUpdated 0, which makes this Calendar the epoch.
        return Calendar.getInstance().apply { timeInMillis = bucketState.lastUpdated }
    }

    fun getSelectedCalTypes(): List<String> {
        return state.selectedCalendars
            .filter { it.value }
            .keys
            .toList()
    }

    /**
     * With a context, reads the service's setting in hours and caches it. For example, "72" times
     * 3,600,000 gives 259200000. A missing setting caches the default. An exception, such as a
     * non-numeric value, returns the default without caching it. Without a context, returns the
     * cached value.
     */
    fun getUpdateFrequency(context: Context? = null): Long {
        if (context != null) {
            val app = context.applicationContext as cmApp
            return try {
                val value = app.getDetailsForService("CAL")["timetableRefreshFrequency"]
                val frequency = value?.toLong()?.times(60 * 60 * 1000) ?: 259200000
                state = state.copy(calendarViews = state.calendarViews.copy(refreshFrequency = frequency))
                frequency
            } catch (e: Exception) {
                259200000
            }
        }
        return state.calendarViews.refreshFrequency
    }

    fun hasData(): Boolean {
        // Based only on the cached calendar views, not on any bucket having data.
        return getCalendarTypes().isNotEmpty()
    }

    fun init(context: Context) {
        val prefs = context.getSharedPreferences("calendarbucketstate", Context.MODE_PRIVATE)
        // The key must match the one persist writes, or saved state is never reloaded.
        val storedData = prefs.getString("calenderbucketstate", null)
        if (storedData != null) {
            state = Json.parse(TTStateModel.serializer(), storedData)
        }

        // Runs after the parse so the service setting overrides any frequency stored in the JSON.
        getUpdateFrequency(context)

        TTDataSelector.hydrate(context)
    }

    fun isCalTypeSelected(calType: String): Boolean {
        return state.selectedCalendars[calType] ?: false
    }

    fun markBucketFetching(bucket: CalendarBucket, calType: String) {
        // Keeps the previous lastUpdated for this type (0 if none). Through updateState, the
        // bucket itself still becomes not stale, with lastUpdated set to now.
        val lastUpdated = with(bucket.getBucketState()) {
            calendars[calType]?.lastUpdated ?: 0
        }
        updateState(bucket, calType, CalendarState(null, lastUpdated, true))
    }

    fun markBucketNotStale(bucket: CalendarBucket) {
        val calendarBucketState = bucket.getBucketState()
        updateState(bucket, calendarBucketState.copy(isStale = false))
    }

    fun markBucketStale(calendarBucket: CalendarBucket) {
        updateState(calendarBucket, getBucketState(calendarBucket).copy(isStale = true))
    }

    fun markBucketsNotStale(buckets: Collection<CalendarBucket>) {
        buckets.forEach(::markBucketNotStale)
    }

    fun markCalendarViewsStale() {
        state = state.copy(calendarViews = state.calendarViews.copy(isStale = true))

        // Unlike the bucket and selection setters, no persist happens here. Callers must call
        // persist to keep changes.
        observers.forEach { it.onCalTypesUpdated() }
    }

    fun persist(context: Context) {
        val stateString = Json.stringify(TTStateModel.serializer(), state)

        val prefs = context.getSharedPreferences("calendarbucketstate", Context.MODE_PRIVATE)
        prefs.edit().putString("calenderbucketstate", stateString).apply()
    }

    fun remove(observer: TTStateObserver) {
        observers.remove(observer)
    }

    fun setCalendarViews(calendarViews: Collection<CalendarCache>) {
        val lastUpdate = Calendar.getInstance().timeInMillis
        val refreshFrequency = state.calendarViews.refreshFrequency
        state =
            state.copy(
                calendarViews = CalendarViewsCacheState(
                    lastUpdate,
                    null,
                    refreshFrequency,
                    calendarViews,
                    false
                )
            )
    }

    fun setCalendarViewsError(error: CalendarViewsCacheError) {
        state = state.copy(calendarViews = state.calendarViews.copy(lastError = error))
    }

    fun setSelectedCalTypes(calTypes: Collection<String>) {
        state =
            state.copy(
                selectedCalendars = state.selectedCalendars.mapValues { calTypes.contains(it.key) }
                    .toMutableMap()
            )

        observers.forEach { it.onSelectedCalTypesUpdated() }
    }

    fun updateState(calendarCache: CalendarCache) {
        // Replaces any view of the same type and appends the new one at the end, so list order
        // changes.
        val calendarViews = state.calendarViews.calendars
            .filter { calCache -> calCache.calType != calendarCache.calType }
            .toMutableList()

        calendarViews.add(calendarCache)

        state = state.copy(calendarViews = state.calendarViews.copy(calendars = calendarViews))

        observers.forEach { it.onCalTypesUpdated() }
    }

    fun hasData(time: Calendar): Boolean {
        return CalendarBucketUtil.fromCalendar(time).getBucketState().lastUpdated > 0L
    }


    fun hasData(time: Long): Boolean {
        return hasData(Calendar.getInstance().apply { timeInMillis = time })
    }

    fun getLastUpdated(time: Long): Calendar {
        return getLastUpdated(Calendar.getInstance().apply { timeInMillis = time })
    }

    fun checkRangeIsStale(buckets: Collection<CalendarBucket>): Boolean {
        return buckets.any { it.isStale() }
    }

    fun updateState(
        calendarViews: Collection<CalendarCache>,
        context: Context
    ) {
        // New types default to selected, while existing types keep their choice. For example,
        // stored views [A, B], new [B, C] and selections {A:false, B:false} give stale [A] and
        // selections {B:false, C:true}.
        val selectedCalendars = state.selectedCalendars.toMutableMap()
        // The stored calendars whose type is absent from the new list count as stale. Their
        // selection entries are dropped and their data is cleared.
        val staleCalendars =
            state.calendarViews.calendars.filterNot { stored -> calendarViews.any { it.calType == stored.calType } }

        for (calChange in calendarViews) {
            if (!selectedCalendars.keys.contains(calChange.calType))
                selectedCalendars[calChange.calType] = true
        }

        for (staleCal in staleCalendars) {
            selectedCalendars.remove(staleCal.calType)
        }

        state = state.copy(
            calendarViews = CalendarViewsCacheState(
                Calendar.getInstance().timeInMillis,
                null,
                getUpdateFrequency(),
                calendarViews,
                false
            ),
            selectedCalendars = selectedCalendars
        )

        // Runs after the new state is in place, so observers then see neither the stale types nor
        // their data.
        TTDataSelector.clearData(context, staleCalendars.map { it.calType })

        observers.forEach {
            it.onCalTypesUpdated()
            it.onSelectedCalTypesUpdated()
        }
    }

    fun updateState(calendarViewsCacheError: CalendarViewsCacheError) {
        state =
            state.copy(calendarViews = state.calendarViews.copy(lastError = calendarViewsCacheError))
    }

    fun updateState(bucket: CalendarBucket, calendar: String, state: CalendarState) {
        val now = Calendar.getInstance().timeInMillis
        // An existing bucket's calendars map is edited in place. A new HashMap is used only when
        // the bucket has no entry.
        val calendars =
            this.state.buckets.getOrElse(bucket.getId(), { null })?.calendars ?: HashMap()

        calendars[calendar] = state

        // A missing bucket gets a fresh state. Either way the copy below forces isStale false and
        // lastUpdated to now.
        val newBucketState = this.state.buckets.getOrElse(
            bucket.getId(),
            { CalendarBucketState(false, calendars, now, false) }
        )

        updateState(
            bucket,
            newBucketState.copy(
                isStale = false,
                calendars = calendars,
                lastUpdated = now
            )
        )
    }

    fun updateState(bucket: CalendarBucket, data: CalendarBucketState) {
        // Writes into the current buckets map without persisting. Observers get a one-element list
        // holding just this bucket.
        state.buckets[bucket.getId()] = data
        observers.forEach { it.onBucketStateChange(arrayListOf(bucket)) }
    }
}

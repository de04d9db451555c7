/*
 * Keeps an in-memory cache of timetable calendar items and answers range and calendar-type queries
 * against it. The cache is filled wholesale from the database by hydrate, or per calendar type and
 * range by addEventsForCalTypeAndRange. It is written back by saveCalItemsToDatabase, which reads
 * the cache, so that call must follow the add it persists. clearData empties the cache and deletes
 * the matching database rows. Within this object cachedEvents is only ever reassigned, never
 * mutated in place.
 */
package com.pelnobex.campusm.util.timetable.data

import android.content.Context

import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.util.DataHelper
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import com.pelnobex.campusm.util.timetable.bucket.getRangeEnd
import com.pelnobex.campusm.util.timetable.bucket.getRangeStart
import com.pelnobex.campusm.util.timetable.util.endOfWeek

import java.util.Calendar
import java.util.HashSet

import kotlinx.serialization.UnstableDefault

/**
 * General class for data access of timetable items.
 *
 * Caches the events of the synced range in memory.
 */
@UnstableDefault
internal object TTDataSelector {

    /**
     * All TT events for synced range.
     */
    private var cachedEvents: Collection<CalendarItem> = HashSet()

    /**
     * Both bounds are inclusive, so an item starting exactly at rangeStart or rangeEnd is in range.
     */
    private fun isInRange(rangeStart: Calendar, rangeEnd: Calendar,
                          calItem: CalendarItem): Boolean {
        return !calItem.start.before(rangeStart.time) && !calItem.start.after(rangeEnd.time)
    }

    /**
     * Replaces the cached items of calType that fall inside the range with calItems, leaving
     * everything else untouched. For example, with cached A (type "x", in range) and B (type "y"),
     * calling with type "x" and new items {C} leaves {C, B}: A is dropped even though it is not in
     * calItems.
     */
    fun addEventsForCalTypeAndRange(calItems: Collection<CalendarItem>, calType: String,
                                    rangeStart: Calendar, rangeEnd: Calendar) {
        // Keep cached events of other cal types or outside the given range
        val toKeep = cachedEvents.filter {
            val isOfCalType = it.calendarName == calType
            val isOutOfRange = !isInRange(rangeStart, rangeEnd, it)
            !isOfCalType || isOutOfRange
        }
        // calItems is added first, so when a kept item is equal to a new one the HashSet keeps the
        // new one and ignores the old.
        cachedEvents = HashSet<CalendarItem>().apply {
            addAll(calItems)
            addAll(toKeep)
        }
    }

    /**
     * Deletes the database rows of calTypes between the earliest and latest calDate of all cached
     * items, whatever their type, and then empties the cache.
     */
    fun clearData(context: Context, calTypes: Collection<String>) {
        // With an empty cache there is no span to compute, so nothing is deleted from the database
        // either.
        if (cachedEvents.isEmpty()) {
            return
        }
        val app = context.applicationContext as cmApp
        val dh = app.dh
        val sortedItems = cachedEvents.sortedBy { it.calDate }
        if (sortedItems.isNotEmpty()) {
            val rangeStart = Calendar.getInstance().apply {
                time = sortedItems.first().calDate
            }
            val rangeEnd = Calendar.getInstance().apply {
                time = sortedItems.last().calDate
            }
            dh.deleteCalItems(calTypes, rangeStart, rangeEnd)
        }
        cachedEvents = HashSet()
    }

    /**
     * Returns the live cache reference. Writes only reassign the field, so a reference taken here
     * does not see later updates.
     */
    val allEvents: Collection<CalendarItem> get() = cachedEvents

    /**
     * A null eventRef matches items whose eventRef is null. If several items share a ref, which
     * one is returned depends on the collection's iteration order.
     */
    fun getCalItemByRef(eventRef: String?): CalendarItem? {
        return cachedEvents.firstOrNull { it.eventRef == eventRef }
    }

    /**
     * The result follows the cache's iteration order and is not sorted.
     */
    fun getEventsForCalType(calType: String): List<CalendarItem> {
        return cachedEvents.filter { it.calendarName == calType }
    }

    fun getEventsInBucket(bucket: CalendarBucket): Collection<CalendarItem> {
        return getEventsInRange(bucket.getRangeStart(), bucket.getRangeEnd())
    }

    fun getEventsInBucketForCalType(bucket: CalendarBucket, calType: String): List<CalendarItem> {
        return getEventsInBucket(bucket).filter {
            it.calendarName == calType
        }
    }

    /**
     * Result is ordered by start time, and the range bounds are inclusive.
     */
    fun getEventsInRange(start: Calendar, end: Calendar): Collection<CalendarItem> {
        // The filter runs before the sort, so only items inside the range are sorted by start.
        return cachedEvents.filter {
            isInRange(start, end, it)
        }.sortedBy { it.start }
    }

    fun getEventsInRangeForCalType(range: TTDataRange): List<CalendarItem> {
        return getEventsInRange(range.rangeStart, range.rangeEnd).filter {
            it.calendarName == range.calType
        }
    }

    fun getEventsInRangeForCalTypes(start: Calendar, end: Calendar,
                                    calTypes: Collection<String>): List<CalendarItem> {
        return getEventsInRange(start, end).filter {
            // An empty calTypes yields an empty list rather than every event in the range.
            calTypes.isNotEmpty() && calTypes.any { type -> type == it.calendarName }
        }
    }

    fun getEventsThroughEndOfWeek(): Collection<CalendarItem> {
        // The range starts at the current instant, so events that began earlier today are
        // excluded.
        val rangeStart = Calendar.getInstance()
        val rangeEnd = Calendar.getInstance().endOfWeek
        return getEventsInRange(rangeStart, rangeEnd)
    }

    fun getEventsThroughEndOfWeekForCalType(calType: String): List<CalendarItem> {
        return getEventsThroughEndOfWeek().filter {
            it.calendarName == calType
        }
    }

    fun hydrate(context: Context) {
        val app = context.applicationContext as cmApp
        val dataHelper: DataHelper = app.dh
        // Discards any items added in memory that have not yet been saved.
        cachedEvents = dataHelper.calendarItems
    }

    /**
     * Holding the object's lock keeps two saves from interleaving their delete and insert steps.
     */
    @Synchronized
    fun saveCalItemsToDatabase(context: Context, calTypes: Collection<String>,
                               start: Calendar, end: Calendar) {
        val app = context.applicationContext as cmApp
        val dh = app.dh
        // The range is cleared first and then refilled from the cache for each type. A type with
        // no cached events in the range ends up with no rows there.
        dh.deleteCalItems(calTypes, start, end)
        calTypes.forEach {
            val itemsInRange = getEventsInRangeForCalType(TTDataRange(it, start, end))
            dh.insertCalendarItems(itemsInRange)
            // ATM2 Timetable Sync
            if (app.isATM2_ENABLED) {
                val atmDataHelper = AttendanceV2DataHelper(context)
                // Old attendance events in the range are deleted before the fresh calendar items
                // are copied, so the copy does not add to stale rows.
                dh.deleteAttendanceV2CalendarEventsInRange(TTDataRange(it, start, end))
                atmDataHelper.copyCalendarItems(TTDataRange(it, start, end))
            }
        }
    }
}

package com.pelnobex.campusm.util.timetable.main

import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket

/** Told when the timetable's state changes; callers may be on any thread. */
interface TTStateObserver {
    /** The calendars (calendar views) changed. */
    fun onCalTypesUpdated()

    /** The calendars the user picked changed. */
    fun onSelectedCalTypesUpdated()

    /**
     * Callers may be on any thread, so UI work must be posted to the UI thread.
     */
    fun onBucketStateChange(buckets: List<CalendarBucket>)
}

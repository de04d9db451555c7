/*
 * Adapts the callback-style TTResponseListener to a suspended coroutine: the response given to
 * onComplete resumes the waiting caller with that TTResponse of calendar caches.
 */
package com.pelnobex.campusm.util.timetable.services

import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.util.TTResponseListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SimpleCalendarCacheListener(private val continuation: Continuation<TTResponse<Collection<CalendarCache>>>) :
    TTResponseListener<Collection<CalendarCache>> {
    override fun onComplete(response: TTResponse<Collection<CalendarCache>>) {
        // A continuation can resume only once, so a second onComplete call on the same listener
        // throws.
        continuation.resume(response)
    }
}

/*
 * Adapts the callback-style TTResponseListener to a suspended coroutine: the response given to
 * onComplete resumes the waiting caller with that TTResponse of calendar items.
 */
package com.pelnobex.campusm.util.timetable.services

import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.util.TTResponseListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SimpleCalendarItemListener(private val continuation: Continuation<TTResponse<Collection<CalendarItem>>>) :
    TTResponseListener<Collection<CalendarItem>> {
    override fun onComplete(response: TTResponse<Collection<CalendarItem>>) {
        // A continuation can resume only once, so a second onComplete call on the same listener
        // throws.
        continuation.resume(response)
    }
}

/*
 * Turns the callback-based CMAUTH web service helper into suspend functions for loading calendar
 * views and calendar items. Each suspend method builds a one-shot listener that resumes the
 * coroutine. It wraps that listener in a calendar views or calendar items listener and starts the
 * helper call. The caller stays suspended until the wrapped listener reports back.
 */
package com.pelnobex.campusm.util.timetable.services

import android.content.Context
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.CMAUTHWebServiceHelper
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.util.TTResponseListener
import java.util.Calendar
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class TTCMAUTHService(act: Context): TTService(act, ProfileType.CMAUTH_PROFILE) {

    override suspend fun callGetCalendarViews(calendarServiceName: String): TTResponse<Collection<CalendarCache>> {
        // The caller stays suspended until onComplete runs; resuming a second time throws
        // IllegalStateException, so the helper's listener must complete exactly once.
        return suspendCoroutine { continuation ->
            val listener = object : TTResponseListener<Collection<CalendarCache>> {
                override fun onComplete(response: TTResponse<Collection<CalendarCache>>) {
                    continuation.resume(response)
                }
            }
            // The helper reports to CalendarViewsListener, which holds this service and the
            // resuming listener; only the service name is sent, with no token.
            CMAUTHWebServiceHelper(CalendarViewsListener(this, listener), this.app)
                .callCMAUTHGetCalendar(calendarServiceName)
        }
    }

    // No-op implementations for this service
    override fun callGetDirectoryList(aSearchTerm: String, serviceName: String) {}
    override fun callAEK(url: String, sName: String) {}

    override suspend fun callRetrieveCalendarOnThread(
        calType: String,
        startDate: Calendar,
        endDate: Calendar,
        status: Int
    ): TTResponse<Collection<CalendarItem>> {
        return suspendCoroutine { continuation ->
            val listener = object : TTResponseListener<Collection<CalendarItem>> {
                override fun onComplete(response: TTResponse<Collection<CalendarItem>>) {
                    continuation.resume(response)
                }
            }
            // Items follow the same pattern; calType goes to the listener and the request, and the
            // dates are passed as Calendar objects rather than strings.
            CMAUTHWebServiceHelper(CalendarItemsListener(this, calType, listener), app).callCMAUTHRetrieveCalendarOnThread(calType, startDate, endDate, status)
        }
    }
}

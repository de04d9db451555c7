/*
 * Supplies calendar views and calendar items for the SSO profile by turning OAuth web service
 * helper callbacks into suspend results. Every request carries the token held by this instance, so
 * one instance serves one token. Each suspend method resumes its coroutine from a one-shot
 * listener. That listener is wrapped in a calendar views or calendar items listener that the
 * helper calls. Directory and AEK calls have empty bodies.
 */
package com.pelnobex.campusm.util.timetable.services

import android.content.Context
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.OAuthWebServiceHelper
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.util.TTResponseListener
import com.pelnobex.campusm.util.timetable.util.toServiceString
import java.util.Calendar
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class TTOAuthService(
    act: Context?,
    val token: String,
    serviceAccessId: String?
): TTService(act, ProfileType.SSO_PROFILE) {

    /**
     * Directory search and AEK requests have empty bodies here, so they start no request.
     */
    override fun callGetDirectoryList(aSearchTerm: String, serviceName: String) {}
    override fun callAEK(url: String, sName: String) {}

    override suspend fun callGetCalendarViews(calendarServiceName: String): TTResponse<Collection<CalendarCache>> {
        return suspendCoroutine { continuation ->
            val listener = object : TTResponseListener<Collection<CalendarCache>> {
                override fun onComplete(response: TTResponse<Collection<CalendarCache>>) {
                    continuation.resume(response)
                }
            }
            // The caller's calendarServiceName is not sent; the request always uses the fixed
            // "CAL" name plus the token.
            OAuthWebServiceHelper(CalendarViewsListener(this, listener), app)
                .callOAuthGetCalendar("CAL", token)
        }
    }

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
            // calType fills the first two arguments, and the dates go through toServiceString, so
            // the helper receives strings rather than Calendar objects.
            OAuthWebServiceHelper(CalendarItemsListener(this, calType, listener), app)
                .callOAuthRetrieveCalendar(
                    calType,
                    calType,
                    startDate.toServiceString(),
                    endDate.toServiceString(),
                    status,
                    token)
        }
    }
}

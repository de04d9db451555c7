/*
 * Serves the SSO profile by handing both calendar requests to SSOWebServiceHelper, which reports
 * through the same CalendarViewsListener and CalendarItemsListener as the simple profile.
 * SsoCalendar listeners wrap each continuation, so a call stays suspended until the helper's
 * result reaches its listener.
 */
package com.pelnobex.campusm.util.timetable.services

import android.content.Context
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.util.SSOWebServiceHelper
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.util.toServiceString
import java.util.Calendar
import kotlin.coroutines.suspendCoroutine

class TTSsoService(act: Context?) : TTService(act, TTService.ProfileType.SSO_PROFILE) {

    override fun callAEK(url: String, sName: String) {
    }

    override fun callGetDirectoryList(aSearchTerm: String, serviceName: String) {
    }

    override suspend fun callGetCalendarViews(calendarServiceName: String): TTResponse<Collection<CalendarCache>> =
        suspendCoroutine {
            val serviceListener =
                CalendarViewsListener(this@TTSsoService, SsoCalendarCacheListener(it))
            SSOWebServiceHelper(serviceListener, app).callSSOGetCalendar(
                calendarServiceName
            )
        }


    override suspend fun callRetrieveCalendarOnThread(
        calType: String,
        startDate: Calendar,
        endDate: Calendar,
        status: Int
    ): TTResponse<Collection<CalendarItem>> = suspendCoroutine { cont ->
        val serviceListener =
            CalendarItemsListener(this, calType, SsoCalendarItemListener(cont))
        // calType is passed as both of the first two arguments, and status is forwarded, which the
        // simple profile's request does not include.
        SSOWebServiceHelper(serviceListener, app).callSSORetrieveCalendarOnThread(
            calType,
            calType,
            startDate.toServiceString(),
            endDate.toServiceString(),
            status
        )
    }
}

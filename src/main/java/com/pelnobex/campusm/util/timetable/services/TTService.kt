package com.pelnobex.campusm.util.timetable.services

import android.content.Context
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import java.util.Calendar

/**
 * A timetable service: how the profile's calendars and their events are fetched. Each call
 * suspends until its reply is turned into a TTResponse.
 */
abstract class TTService(act: Context?, val profileType: ProfileType) {

    /** The kind of sign-in the service needs. */
    enum class ProfileType { SIMPLE, SSO_PROFILE, CMAUTH_PROFILE }

    /**
     * A null context throws here. Only the application context is held, not the activity.
     */
    val app: cmApp = act!!.applicationContext as cmApp

    /**
     * The call suspends until one TTResponse stands for the reply, whether that is data, an error,
     * a redirect or a needed sign-in.
     */
    abstract suspend fun callGetCalendarViews(calendarServiceName: String): TTResponse<Collection<CalendarCache>>

    /**
     * Only events between startDate and endDate, of the given calType, are asked for.
     */
    abstract suspend fun callRetrieveCalendarOnThread(
        calType: String,
        startDate: Calendar,
        endDate: Calendar,
        status: Int
    ): TTResponse<Collection<CalendarItem>>

    abstract fun callGetDirectoryList(aSearchTerm: String, serviceName: String)

    abstract fun callAEK(url: String, sName: String)
}

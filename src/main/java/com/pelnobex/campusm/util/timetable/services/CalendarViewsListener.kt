package com.pelnobex.campusm.util.timetable.services

import com.pelnobex.campusm.util.DataHelper
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.util.TTResponseListener

/**
 * Turns what a service reports on its calendar views into one TTResponse: the calendars of
 * calendarViewsResponse.calViews (each a calType and its desc), an error, a sign-in page or a
 * needed sign-in.
 */
class CalendarViewsListener(
    private val service: TTService,
    private val listener: TTResponseListener<Collection<CalendarCache>>
) : TTWebServiceListener() {

    override fun finishedParsingData(data: Map<String, Any>?, extras: android.os.Bundle?) {
        val response = data?.get("calendarViewsResponse") as? Map<*, *>
        // One calendar is made per row, in the reply's order.
        listener.onComplete(TTResponse(DataHelper.rows(response?.get("calViews")).map {
            // calType and desc must both be strings. A row missing either one fails the whole
            // reply.
            CalendarCache(it["calType"] as String, it["desc"] as String)
        }))
    }

    override fun handleError(aErrorMessage: String?, title: String?) {
        // Each outcome ends in exactly one onComplete.
        listener.onComplete(TTResponse(error = aErrorMessage))
    }

    override fun oAuthReauthRequired(serviceId: String?) {
        listener.onComplete(TTResponse(oAuthRequired = true))
    }

    override fun receiveRedirectURL(url: String?) {
        listener.onComplete(TTResponse(redirect = url))
    }
}

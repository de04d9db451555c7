/*
 * Fetches calendar views and calendar items for the simple profile. It builds a dom4j XML request
 * carrying the stored username and password, posts it through ServiceConnect and checks the
 * returned map before passing it on. Each suspend method hands a SimpleCalendar listener to a
 * CalendarViewsListener or CalendarItemsListener. The caller resumes only when that listener
 * passes a TTResponse on. Every path ends in one listener call: oAuthReauthRequired for missing or
 * rejected credentials, handleError for faults and error statuses, or finishedParsingData with the
 * whole response map.
 */
package com.pelnobex.campusm.util.timetable.services

import android.content.Context
import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.bigskyu.R
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.connection.ServiceConnect
import com.pelnobex.campusm.util.DataHelper
import com.pelnobex.campusm.util.NetworkHelper
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.util.toServiceString
import java.util.Calendar
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import org.dom4j.DocumentHelper
import org.dom4j.Namespace
import org.dom4j.QName

/**
 * Timetable service for the simple profile. It posts a dom4j document with the stored username and
 * password to a configured URL. Each suspend call resumes once its listener gets a response.
 */
class TTSimpleService(act: Context?) : TTService(act, TTService.ProfileType.SIMPLE) {
    /**
     * Keys shared by the request XML and the parsed response map; TypeError and
     * TypeInformationError are the returnStatus type values acted on.
     */
    private companion object {
        const val BaseURLKey = "baseURL"
        /**
         * Used only as the namespace URI of the request's root element; the request URL comes from
         * serviceURL or cmApp.getBaseUrl.
         */
        const val BaseURL = "http://service.example/timetable"
        const val CalendarViewsEndpoint = "calendarViews"
        const val CalendarItemsEndpoint = "retrieveCalendar"
        const val CalendarViewKey = "calViews"
        const val UsernameKey = "username"
        const val PasswordKey = "password"
        const val ReturnStatusKey = "returnStatus"
        const val ReturnTypeKey = "type"
        const val FaultStringKey = "faultstring"
        const val DescriptionKey = "desc"
        const val CalendarViewsResponseKey = "calendarViewsResponse"
        const val ServiceURLKey = "serviceURL"
        const val AuthUserKey = "authUser"
        const val AuthPassKey = "authPass"
        const val TypeError = "E"
        const val TypeInformationError = "I"

        /**
         * Error descriptions meaning the stored credentials must be re-entered rather than shown
         * as an error.
         */
        private val loginRequireDescriptions = arrayOf("Not authorised", "password is empty")
    }

    /**
     * Whole-string, case-insensitive match: "NOT AUTHORISED" counts, "Not authorised yet" does
     * not.
     */
    private fun isLoginRequireDescription(description: String) =
        loginRequireDescriptions.any { it.equals(description, true) }

    override fun callAEK(url: String, sName: String) {
    }

    override fun callGetDirectoryList(aSearchTerm: String, serviceName: String) {
    }

    /**
     * callService returns its result directly, so the network call and all checks run inside the
     * suspendCoroutine block on the calling thread.
     */
    override suspend fun callGetCalendarViews(calendarServiceName: String): TTResponse<Collection<CalendarCache>> =
        suspendCoroutine { cont: Continuation<TTResponse<Collection<CalendarCache>>> ->
            val serviceListener = CalendarViewsListener(
                this@TTSimpleService,
                SimpleCalendarCacheListener(cont)
            )

            val creds = app.getCredentialsForService(calendarServiceName)
            val dets = app.getDetailsForService(calendarServiceName)
            // A null or empty credential map asks for re-authentication before any network call is
            // made.
            if (creds == null || creds.isEmpty()) {
                serviceListener.oAuthReauthRequired()
                return@suspendCoroutine
            }

            val sc = ServiceConnect().apply {
                val dom = DocumentHelper.createDocument()
                // The empty prefix puts the root element in the default namespace BaseURL.
                val poolNS = Namespace("", BaseURL)
                dom.addElement(QName(CalendarViewsEndpoint, poolNS)).apply {
                    NetworkHelper.createdom4jElementWithContent(
                        this,
                        UsernameKey, creds[UsernameKey]
                    )
                    NetworkHelper.createdom4jElementWithContent(
                        this,
                        PasswordKey, creds[PasswordKey]
                    )
                }

                // Qualified because inside apply a bare app would name ServiceConnect's own
                // property.
                app = this@TTSimpleService.app
                dom4jpayload = dom
                // Proxy values come from the service details and may be null; uniProxy is set to
                // true for every request.
                proxyAddress = dets["proxyAddress"]
                proxyKey = dets["proxyKey"]
                proxyUrl = dets["proxyUrl"]
                uniProxy = true

                // Basic auth is set only when both user and password are present; one without the
                // other is ignored.
                if (dets[AuthUserKey] != null && dets[AuthPassKey] != null) {
                    basicAuthUser = dets[AuthUserKey]
                    basicAuthPassword = dets[AuthPassKey]
                }

                // A blank or missing serviceURL falls back to the app's base URL plus the
                // endpoint, for example "<baseURL>/calendarViews".
                dets[ServiceURLKey].let {
                    url = if (it != null && it.isNotBlank()) {
                        it
                    } else {
                        "${cmApp.getBaseUrl(app)}/$CalendarViewsEndpoint"
                    }
                }
            }

            // No response at all is reported as a connection error.
            val data = sc.callService() ?: return@suspendCoroutine serviceListener.handleError(
                DataHelper.getDatabaseString(app.getString(R.string.lp_connectionError))
            )
            // A faultstring is reported as the generic connection error; its text is not shown,
            // unlike in the items call.
            if (data[FaultStringKey] != null) {
                serviceListener.handleError(
                    DataHelper.getDatabaseString(app.getString(R.string.lp_connectionError))
                )
                return@suspendCoroutine
            }

            // A returnStatus that is not a map is ignored; for a map, type and desc must both be
            // non-null strings or the casts throw.
            data[ReturnStatusKey]?.let {
                if (it is Map<*, *>) {
                    val type = it[ReturnTypeKey] as String
                    val description = it[DescriptionKey] as String
                    when (type) {
                        // Type E with a login description asks for re-authentication; any other E
                        // description falls through to the calendarViewsResponse check. For
                        // example, desc "password is empty" gives oAuthReauthRequired, while
                        // "Server busy" continues.
                        TypeError -> if (isLoginRequireDescription(description)) {
                            serviceListener.oAuthReauthRequired()
                            return@suspendCoroutine
                        }

                        TypeInformationError -> {
                            serviceListener.handleError(
                                DataHelper.getDatabaseString(app.getString(R.string.lp_Error1)) + description
                            )
                            return@suspendCoroutine
                        }

                        else -> {
                        }
                    }
                }
            }

            data[CalendarViewsResponseKey].let {
                // Only a HashMap, including subclasses such as LinkedHashMap, lets parsing
                // continue; a missing value or any other type is a connection error.
                when (it) {
                    is HashMap<*, *> -> { } //We just let the listener handle the rest now.
                    else -> {
                        serviceListener.handleError(
                            DataHelper.getDatabaseString(app.getString(R.string.lp_connectionError))
                        )
                        return@suspendCoroutine
                    }
                }
            }

            // The whole response map, not only calendarViewsResponse, goes to the listener for
            // parsing.
            serviceListener.finishedParsingData(data)
        }

    /**
     * Same request-and-check flow as callGetCalendarViews, for one calendar type between startDate
     * and endDate.
     */
    override suspend fun callRetrieveCalendarOnThread(
        calType: String,
        startDate: Calendar,
        endDate: Calendar,
        status: Int
    ): TTResponse<Collection<CalendarItem>> = suspendCoroutine { cont ->
        val serviceListener = CalendarItemsListener(this, calType, SimpleCalendarItemListener(cont))

        val creds = app.getCredentialsForService(calType)
        // Only a null credential map asks for re-authentication here; an empty one still goes on
        // to build the request.
        if (creds == null) {
            serviceListener.oAuthReauthRequired()
            return@suspendCoroutine
        }

        val dets = app.getDetailsForService(calType)

        val sc = ServiceConnect().apply {
            val dom = DocumentHelper.createDocument()
            val poolNS = Namespace("", BaseURL)
            val rootEl = dom.addElement(QName(CalendarItemsEndpoint, poolNS))
            rootEl.apply {
                NetworkHelper.createdom4jElementWithContent(this, UsernameKey, creds[UsernameKey])
                NetworkHelper.createdom4jElementWithContent(this, PasswordKey, creds[PasswordKey])
                NetworkHelper.createdom4jElementWithContent(this, "calType", calType)
                // Both dates are written with toServiceString, as the SSO profile does.
                NetworkHelper.createdom4jElementWithContent(this, "start", startDate.toServiceString())
                NetworkHelper.createdom4jElementWithContent(this, "end", endDate.toServiceString())
            }
            app = this@TTSimpleService.app
            dom4jpayload = dom
            proxyAddress = dets["proxyAddress"]
            proxyKey = dets["proxyKey"]
            proxyUrl = dets["proxyUrl"]
            uniProxy = true

            if (dets[AuthUserKey] != null && dets[AuthPassKey] != null) {
                basicAuthUser = dets[AuthUserKey]
                basicAuthPassword = dets[AuthPassKey]
            }

            dets[ServiceURLKey].let {
                // Unlike the views call, a whitespace-only serviceURL is used as given; only an
                // absent key or an exact empty string falls back to "<baseURL>/retrieveCalendar".
                url = if (dets.containsKey(ServiceURLKey) && !it.equals("")) {
                    it
                } else {
                    "${cmApp.getBaseUrl(app)}/$CalendarItemsEndpoint"
                }
            }
        }

        // The elapsed time of callService is logged at error level under BENCHMARK-COMBI, and only
        // when a response arrives.
        val timeAtStart = System.currentTimeMillis()
        val data = sc.callService() ?: return@suspendCoroutine serviceListener.handleError(
            DataHelper.getDatabaseString(app.getString(R.string.lp_connectionError))
        )
        Dbg.e(
            "BENCHMARK-COMBI",
            "Networking for $calType, done. Took: ${System.currentTimeMillis() - timeAtStart}ms"
        )

        // Here the fault text itself becomes the error message.
        if (data[FaultStringKey] != null) {
            serviceListener.handleError(data[FaultStringKey] as String)
            return@suspendCoroutine
        }

        // Any returnStatus stops parsing. An unknown type is reported with its description, as
        // an information one is.
        if (data[ReturnStatusKey] != null) {
            data[ReturnStatusKey].let {
                it as Map<String, Any>
                when (it[ReturnTypeKey] as String) {
                    // Type E with a login description asks for re-authentication; any other E
                    // description is passed through getDatabaseString and reported. For example,
                    // desc "Not authorised" gives oAuthReauthRequired.
                    TypeError -> if (isLoginRequireDescription(it[DescriptionKey] as String)) {
                        serviceListener.oAuthReauthRequired()
                        return@suspendCoroutine
                    } else {
                        serviceListener.handleError(DataHelper.getDatabaseString(it[DescriptionKey] as String))
                        return@suspendCoroutine
                    }

                    TypeInformationError -> {
                        serviceListener.handleError(it[DescriptionKey] as String)
                        return@suspendCoroutine
                    }

                    else -> {
                        serviceListener.handleError(it[DescriptionKey] as String?)
                    }
                }
            }
            // Reached after the else branch too, so parsing stops for every returnStatus type.
            return@suspendCoroutine
        }

        //We just let the callback handle it now.
        data["retrieveCalendarResponse"].let {
            // retrieveCalendarResponse must be a map; otherwise the cast throws and the exception
            // leaves through suspendCoroutine to the caller.
            it as Map<String, Any>
            it["calendar"]
        }

        // As in the views call, the full response map goes to the listener.
        serviceListener.finishedParsingData(data)
    }
}

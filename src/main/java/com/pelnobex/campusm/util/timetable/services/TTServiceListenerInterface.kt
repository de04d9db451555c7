/*
 * Callbacks a timetable service uses to report parsed data, errors, SSO URLs, redirects and
 * reauthentication needs; the one-argument overloads pass null for the omitted parameter.
 */
package com.pelnobex.campusm.util.timetable.services

import android.os.Bundle

interface TTServiceListenerInterface {


    fun setSSOUrl(url: String)
    fun oAuthReauthRequired(serviceAccessId: String?)
    fun oAuthReauthRequired() {
        oAuthReauthRequired(null)
    }

    fun finishedParsingData(data: Map<String, Any>?, extras: Bundle?)
    fun finishedParsingData(data: Map<String, Any>?) {
        finishedParsingData(data, null)
    }

    fun receiveRedirectURL(url: String?)
    fun handleError(aErrorMessage: String?, title: String? = null)


}

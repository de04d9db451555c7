package com.pelnobex.campusm.util.timetable.services

import android.os.Bundle

/**
 * Base listener that gives the [TTServiceListenerInterface] callbacks empty bodies,
 * so subclasses only override what they need.
 */
abstract class TTWebServiceListener : TTServiceListenerInterface {
    /**
     * The no-argument form delegates to the serviceId form with null, so overriding that form
     * alone covers both calls.
     */
    override fun oAuthReauthRequired() {
        oAuthReauthRequired(null)
    }

    override fun finishedParsingData(data: Map<String, Any>?, extras: Bundle?) {}

    override fun handleError(aErrorMessage: String?, title: String?) {}

    override fun oAuthReauthRequired(serviceId: String?) {}

    override fun receiveRedirectURL(url: String?) {}

    override fun setSSOUrl(url: String) {}
}

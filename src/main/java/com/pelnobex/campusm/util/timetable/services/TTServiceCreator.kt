package com.pelnobex.campusm.util.timetable.services

import android.content.Context
import com.pelnobex.campusm.cmApp

/** Makes the timetable service of the current profile, by the sign-in its calendar service (CAL) needs. */
object TTServiceCreator {

    @JvmStatic
    fun getTTService(context: Context): TTService {
        val app = context.applicationContext as cmApp
        val details = app.getDetailsForService("CAL")
        // A missing or unknown authType gives the simple service.
        return when (details["authType"]) {
            "SSO" -> TTSsoService(context)
            "CMAUTH" -> TTCMAUTHService(context)
            "OAUTH" -> TTOAuthService(
                context,
                app.getCMAUTHToken(details["serviceAccessId"])?.get("token") ?: "",
                details["serviceAccessId"]
            )
            else -> TTSimpleService(context)
        }
    }
}

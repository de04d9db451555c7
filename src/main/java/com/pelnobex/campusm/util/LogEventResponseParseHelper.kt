/*
 * Maps a log event JSON object onto LogEventResponse.
 */
package com.pelnobex.campusm.util

import org.json.JSONException
import org.json.JSONObject

object LogEventResponseParseHelper {

    @Throws(JSONException::class)
    fun parseFromJSON(json: JSONObject) : LogEventResponse {
        // getString throws JSONException when a key is missing, so all three fields are required.
        val errorMessage = json.getString("errorMsg")
        val message = json.getString("message")
        val success = json.getBoolean("success")

        return LogEventResponse(errorMessage, success, message)
    }

}

/*
 * Result of a log event call: a success flag plus the returned messages.
 */
package com.pelnobex.campusm.util

data class LogEventResponse(
        val errorMsg: String?,
        val success: Boolean,
        val message: String
)

package com.pelnobex.campusm.util.timetable.data

/**
 * Generic wrapper for responses containing both errors and results.
 */
data class TTResponse<T>(
    val data: T? = null,
    val error: String? = null,
    val redirect: String? = null,
    val oAuthRequired: Boolean = false
)

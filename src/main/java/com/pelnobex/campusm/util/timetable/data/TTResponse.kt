package com.pelnobex.campusm.util.timetable.data

/**
 * Generic wrapper for responses containing both errors and results.
 */
internal data class TTResponse<T : Any>(
    val data: T? = null,
    val error: String? = null,
    val redirect: String? = null,
    val oAuthRequired: Boolean = false
)

package com.pelnobex.campusm.util.timetable.util

import com.pelnobex.campusm.util.timetable.data.TTResponse

/** Gets the one response of a timetable service call. */
interface TTResponseListener<T> {
    /**
     * For the listeners shown, this is called once per call, whatever the outcome.
     */
    fun onComplete(response: TTResponse<T>)
}

/*
 * Route patterns, argument names and route builders for doctor details and booking confirmation;
 * each braced placeholder must match its argument-name constant.
 */
package com.zenladex.ddot

import android.net.Uri

object DoctorRoutes {
    val doctorDetailsPattern = "DoctorDetails/{doctorId}"
    val confirmBookingPattern = "ConfirmBooking/{doctorId}/{dayIndex}/{timeIndex}"
    const val doctorIdArg = "doctorId"
    const val dayIndexArg = "dayIndex"
    const val timeIndexArg = "timeIndex"

    /**
     * Uri.encode escapes the id, so a slash in it cannot add a route segment.
     */
    fun doctorDetailsRoute(doctorId: String): String =
        "DoctorDetails/${Uri.encode(doctorId)}"

    fun confirmBookingRoute(doctorId: String, dayIndex: Int, timeIndex: Int): String =
        "ConfirmBooking/${Uri.encode(doctorId)}/$dayIndex/$timeIndex"
}

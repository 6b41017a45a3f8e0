package com.zenladex.ddot

/** A device location in degrees, for the distance search of blood donors. */
data class BloodDonorCoordinate(
    val latitude: Double,
    val longitude: Double,
)

/*
 * Immutable display data for one doctor; distance and price arrive as ready-made text, and id
 * serves as the list key.
 */
package com.zenladex.ddot

data class DoctorUi(
    val id: String,
    val name: String,
    val specialty: String,
    val experienceYears: Int,
    val rating: Double,
    val clinicName: String,
    val area: String,
    val distanceText: String,
    val priceText: String,
    val about: String,
    val timings: List<String>,
    val reviewHighlights: List<String>,
    val availableDays: List<String>,
    val availableTimes: List<String>
)

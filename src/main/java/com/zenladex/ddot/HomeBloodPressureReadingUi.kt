/*
 * One reading row, with its values kept as numbers rather than the card's preformatted text.
 */
package com.zenladex.ddot

data class HomeBloodPressureReadingUi(
    val id: String,
    val systolic: Int,
    val diastolic: Int,
    val pulse: Int,
    val recordedAt: String
)

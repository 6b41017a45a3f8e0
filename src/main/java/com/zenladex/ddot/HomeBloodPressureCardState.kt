/*
 * Holds the card's blood pressure figures as display text, with placeholder defaults until a
 * reading exists, plus trend points and reading rows.
 */
package com.zenladex.ddot

data class HomeBloodPressureCardState(
    val recordedOn: String = "No readings yet",
    val systolic: String = "--",
    val diastolic: String = "--",
    val pulse: String = "--",
    val trendValues: List<Float> = emptyList(),
    val readings: List<HomeBloodPressureReadingUi> = emptyList()
)

/*
 * Holds the home BMI card's display strings, with placeholders until a reading exists.
 */
package com.zenladex.ddot

data class HomeBmiCardState(
    val dateText: String = "No BMI recorded yet",
    val bmiValue: String = "--",
    val weight: String = "--",
    val height: String = "--",
    val status: String = "No reading yet",
)

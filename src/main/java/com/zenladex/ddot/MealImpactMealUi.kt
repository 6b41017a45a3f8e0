/*
 * Holds the display values for one meal card, including its glucose impact.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

data class MealImpactMealUi(
    val id: String,
    val mealName: String,
    val mealTypeLabel: String,
    val mealTypeAccent: Color,
    val scoreText: String,
    val timestampText: String,
    val glucose: MealImpactGlucoseUi
)

/*
 * Immutable holder for one nutrient row of a meal-impact view: amounts, a nullable target and
 * percent, status enums, ready-made text, ring settings and Compose colors. It has no logic, so
 * whoever builds it must fill in every field.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color
import com.zenladex.ddot.api.models.NutrientDisplayTone
import com.zenladex.ddot.api.models.NutrientStatus

data class MealImpactNutrientUi(
    val key: String,
    val label: String,
    val shortLabel: String,
    val consumed: Double,
    val target: Double?,
    val unit: String,
    val percent: Double?,
    val status: NutrientStatus,
    val displayTone: NutrientDisplayTone,
    val showsRing: Boolean,
    val ringProgress: Float,
    val statusLabel: String,
    val amountSummary: String,
    val remainingCaption: String?,
    val accent: Color,
    val gradient: List<Color>,
    val softFill: Color
)

/*
 * Holds everything the meal-impact dashboard shows, with empty defaults.
 */
package com.zenladex.ddot

data class MealImpactDashboardState(
    val nutrients: List<MealImpactNutrientUi> = emptyList(),
    val meals: List<MealImpactMealUi> = emptyList(),
    val mealCount: Int = 0,
    val enrichmentNote: String? = null,
    val loadFailed: Boolean = false
)

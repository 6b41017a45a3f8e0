/*
 * Holds the day summary and meal list results and reports whether either one carries any nutrition
 * amounts; a failed result counts as zero.
 */
package com.zenladex.ddot.api

import com.zenladex.ddot.api.models.NutritionDaySummaryResponse
import com.zenladex.ddot.api.models.NutritionMealsListResponse

data class MealImpactDashboardRaw(
    val summary: Result<NutritionDaySummaryResponse>,
    val meals: Result<NutritionMealsListResponse>,
) {
    fun hasMacros(): Boolean {
        val sumMacro = summary.getOrNull()
            ?.let { d ->
                (d.nutrients?.sumOf { it.consumed } ?: 0.0) +
                    listOfNotNull(d.totalCalories, d.proteinG, d.carbsG, d.fatG, d.fiberG).sum()
            } ?: 0.0
        val mealsMacro = meals.getOrNull()?.records.orEmpty().sumOf { r ->
            listOfNotNull(r.estimatedCalories, r.proteinG, r.carbsG, r.fatG, r.fiberG).sum()
        }
        // Each total must exceed 0.05. For example, a summary adding up to 0.03 with no meal
        // records returns false.
        return sumMacro > 0.05 || mealsMacro > 0.05
    }
}

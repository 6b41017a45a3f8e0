/*
 * Merges the dashboard's two fetch results, a day summary and meal records, into one
 * MealImpactDashboardState. Either result may have failed on its own.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.MealImpactDashboardRaw
import com.zenladex.ddot.api.models.NutritionDayEnrichmentDto
import com.zenladex.ddot.api.models.NutritionDaySummaryResponse

fun MealImpactDashboardRaw.toMealImpactDashboardState(): MealImpactDashboardState {
    val summaryMinutes = summary.getOrNull()
    val mealsMinutes = meals.getOrNull()
    val records = mealsMinutes?.records ?: emptyList()
    // The load counts as failed only when both fetches failed.
    val loadFailed = summaryMinutes == null && mealsMinutes == null

    // When meals loaded but were empty and the summary failed, this returns an empty state with
    // loadFailed false.
    if (summaryMinutes == null && records.isEmpty()) {
        return MealImpactDashboardState(loadFailed = loadFailed)
    }

    val nutrients = if (summaryMinutes != null) {
        MealImpactPresentation.resolveNutrientRows(summaryMinutes, records)
    } else {
        MealImpactPresentation.resolveNutrientRows(
            NutritionDaySummaryResponse(mealCount = records.size),
            records
        )
    }
    // A missing summary counts as complete enrichment, so no note is shown.
    val enrichment = summaryMinutes?.enrichment ?: NutritionDayEnrichmentDto(isComplete = true)
    val note = if (!enrichment.isComplete) "Nutrition analysis is still updating." else null
    // Keeps the two newest records by recordedAt.
    val recentTwo = records
        .sortedByDescending { it.recordedAt }
        .take(2)
        .map { MealImpactPresentation.toMealUi(it) }

    return MealImpactDashboardState(
        nutrients = nutrients.map { MealImpactPresentation.toNutrientUi(it) },
        meals = recentTwo,
        mealCount = maxOf(summaryMinutes?.mealCount ?: 0, records.size),
        enrichmentNote = note,
        loadFailed = loadFailed
    )
}

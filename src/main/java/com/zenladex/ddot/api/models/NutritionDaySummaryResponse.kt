/*
 * Holds a nutrition summary for a single date as parsed from JSON by Gson, with each snake_case
 * key bound to a Kotlin property through @SerializedName.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Because every constructor parameter has a default, Kotlin also emits a no-argument constructor,
 * so Gson starts from these defaults: a key missing from the JSON leaves its property null, or 0
 * for meal_count. Totals, targets and completion percentages are kept exactly as received and
 * nothing is computed here; date, timezone and calculated_at stay raw strings with no parsing.
 */
data class NutritionDaySummaryResponse(
    @SerializedName("profile_id") val profileId: String? = null,
    @SerializedName("date") val date: String? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("calculated_at") val calculatedAt: String? = null,
    @SerializedName("meal_count") val mealCount: Int = 0,
    @SerializedName("enrichment") val enrichment: NutritionDayEnrichmentDto? = null,
    @SerializedName("nutrients") val nutrients: List<NutritionDayNutrientRowDto>? = null,
    @SerializedName("computation_version") val computationVersion: String? = null,
    @SerializedName("total_calories") val totalCalories: Double? = null,
    @SerializedName("protein_g") val proteinG: Double? = null,
    @SerializedName("carbs_g") val carbsG: Double? = null,
    @SerializedName("fat_g") val fatG: Double? = null,
    @SerializedName("fiber_g") val fiberG: Double? = null,
    @SerializedName("calorie_target") val calorieTarget: Double? = null,
    @SerializedName("protein_target_min") val proteinTargetMin: Double? = null,
    @SerializedName("protein_target_max") val proteinTargetMax: Double? = null,
    @SerializedName("fiber_target") val fiberTarget: Double? = null,
    @SerializedName("calorie_completion_percent") val calorieCompletionPercent: Double? = null,
    @SerializedName("protein_completion_percent") val proteinCompletionPercent: Double? = null,
    @SerializedName("fiber_completion_percent") val fiberCompletionPercent: Double? = null,
)

/*
 * Gson model for one meal row in a nutrition meal list. Its four identifying strings are declared
 * non-null, and every nutrient, score and status field is nullable with a null default. The nested
 * glucose_impact object parses into NutritionGlucoseImpactDto.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class NutritionMealListItemDto(
    @SerializedName("diet_log_id") val dietLogId: String,
    @SerializedName("meal_type") val mealType: String,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("meal_name") val mealName: String,
    @SerializedName("estimated_calories") val estimatedCalories: Double? = null,
    @SerializedName("protein_g") val proteinG: Double? = null,
    @SerializedName("carbs_g") val carbsG: Double? = null,
    @SerializedName("fat_g") val fatG: Double? = null,
    @SerializedName("fiber_g") val fiberG: Double? = null,
    @SerializedName("sugar_g") val sugarG: Double? = null,
    @SerializedName("meal_score") val mealScore: NutritionMealScoreDto? = null,
    @SerializedName("glucose_impact") val glucoseImpact: NutritionGlucoseImpactDto? = null,
    @SerializedName("enrichment_status") val enrichmentStatus: String? = null,
    @SerializedName("correlation_status") val correlationStatus: String? = null,
    @SerializedName("spike_delta_mgdl") val spikeDeltaMgdl: Double? = null,
    @SerializedName("spike_severity") val spikeSeverity: String? = null,
    @SerializedName("classification") val classification: String? = null,
)

/*
 * Holds per-meal nutrition sub-scores that Gson maps from snake_case JSON keys, and derives a
 * single overall score when the payload omits one.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class NutritionMealScoreDto(
    @SerializedName("glucose_friendly_score")
    val glucoseFriendlyScore: Double? = null,
    @SerializedName("protein_balance_score")
    val proteinBalanceScore: Double? = null,
    @SerializedName("fiber_score")
    val fiberScore: Double? = null,
    @SerializedName("sugar_load_score")
    val sugarLoadScore: Double? = null,
    @SerializedName("overall")
    val overall: Double? = null
) {
    /**
     * Prefers the sent overall; otherwise averages only the non-null sub-scores, so an absent
     * score is skipped rather than counted as zero.
     */
    fun resolvedOverall(): Double {
        if (overall != null) return overall
        val scores = listOfNotNull(
            glucoseFriendlyScore,
            proteinBalanceScore,
            fiberScore,
            sugarLoadScore
        )
        if (scores.isEmpty()) return 0.0
        // For sub-scores 7.0 and 8.0, avg is 7.5, which becomes 750 after multiplying by 100, then
        // 75.0.
        val avg = scores.sum() / scores.size
        // Scale the average by 10 and truncate to one decimal place
        return ((avg * 10.0 * 10).toInt() / 10.0)
    }
}

/*
 * Gson enum that rates how strongly glucose was affected, from MAINTAINED through the spike
 * levels, plus UNKNOWN.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

enum class GlucoseImpactClassification {
    /**
     * Each wire string equals its constant name, so renaming a constant must keep the old
     * SerializedName string.
     */
    @SerializedName("MAINTAINED") MAINTAINED,
    @SerializedName("MILD_SPIKE") MILD_SPIKE,
    @SerializedName("MODERATE_SPIKE") MODERATE_SPIKE,
    @SerializedName("HIGH_SPIKE") HIGH_SPIKE,
    @SerializedName("UNKNOWN") UNKNOWN,
}

/*
 * Holds a glucose summary decoded from JSON, with each field keyed by its snake_case name.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and absent keys read as
 * zero or empty string.
 */
data class SummaryResponse(
    @SerializedName("avg_glucose")
    val avgGlucose: Double = 0.0,
    
    @SerializedName("time_in_range_percent")
    val timeInRangePercent: Double = 0.0,
    
    @SerializedName("high_value")
    val highValue: Int = 0,
    
    @SerializedName("high_recorded_at")
    val highRecordedAt: String = "",
    
    @SerializedName("low_value")
    val lowValue: Int = 0,
    
    @SerializedName("low_recorded_at")
    val lowRecordedAt: String = "",
    
    @SerializedName("estimated_hba1c")
    val estimatedHba1c: Double = 0.0,
    
    @SerializedName("readings_count")
    val readingsCount: Int = 0
)

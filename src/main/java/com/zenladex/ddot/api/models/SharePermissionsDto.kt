/*
 * Holds one yes/no flag per category of health data, each mapped to a snake_case JSON key. Every
 * flag defaults to true except diet and exercise logs, so a DTO built with no arguments grants all
 * categories but those two.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin emits a no-argument constructor, so Gson keeps
 * these defaults for keys missing from JSON.
 */
data class SharePermissionsDto(
    @SerializedName("glucose_readings") val glucoseReadings: Boolean = true,
    @SerializedName("glucose_trends") val glucoseTrends: Boolean = true,
    @SerializedName("glucose_summary") val glucoseSummary: Boolean = true,
    @SerializedName("hba1c") val hba1c: Boolean = true,
    @SerializedName("time_in_range") val timeInRange: Boolean = true,
    @SerializedName("bmi") val bmi: Boolean = true,
    @SerializedName("blood_pressure") val bloodPressure: Boolean = true,
    @SerializedName("steps") val steps: Boolean = true,
    @SerializedName("diet_logs") val dietLogs: Boolean = false,
    @SerializedName("exercise_logs") val exerciseLogs: Boolean = false,
    @SerializedName("sensor_status") val sensorStatus: Boolean = true,
    @SerializedName("active_sensor_summary") val activeSensorSummary: Boolean = true,
    @SerializedName("medical_records") val medicalRecords: Boolean = true
)

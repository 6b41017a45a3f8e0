/*
 * Holds the on/off choices for what a share exposes as one immutable value with defaults, and
 * turns them into the API's permissions object by copying matching flags by name.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.SharePermissionsDto

/**
 * Constructed with no arguments, every data category is shared except diet logs and exercise logs;
 * copy() changes single flags and keeps the rest.
 */
data class SharePermissionsUi(
    val glucoseReadings: Boolean = true,
    val glucoseTrends: Boolean = true,
    val glucoseSummary: Boolean = true,
    val hba1c: Boolean = true,
    val timeInRange: Boolean = true,
    val bmi: Boolean = true,
    val bloodPressure: Boolean = true,
    val steps: Boolean = true,
    val dietLogs: Boolean = false,
    val exerciseLogs: Boolean = false,
    val sensorStatus: Boolean = true,
    val activeSensorSummary: Boolean = true,
    val medicalRecords: Boolean = true,
    // Off unless switched on, and kept on this side only: the API's permissions have no such flags.
    val viewContact: Boolean = false,
    val protectedValues: Boolean = false,
    val managePermissionRules: Boolean = false
) {
    /**
     * Passes the thirteen data-category flags through unchanged and leaves out the three flags
     * that follow medicalRecords.
     */
    fun toDto() = SharePermissionsDto(
        glucoseReadings = glucoseReadings,
        glucoseTrends = glucoseTrends,
        glucoseSummary = glucoseSummary,
        hba1c = hba1c,
        timeInRange = timeInRange,
        bmi = bmi,
        bloodPressure = bloodPressure,
        steps = steps,
        dietLogs = dietLogs,
        exerciseLogs = exerciseLogs,
        sensorStatus = sensorStatus,
        activeSensorSummary = activeSensorSummary,
        medicalRecords = medicalRecords
    )
}

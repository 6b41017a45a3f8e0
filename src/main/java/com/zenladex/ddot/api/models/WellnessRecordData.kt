/*
 * Holds one wellness entry exchanged as JSON through Gson, whose @SerializedName keys map
 * snake_case fields onto Kotlin properties. Every property is nullable and defaults to null, so
 * one type can carry any mix of the bowel, mood, sleep, symptom, menstrual, work and water fields.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Callers can set only the fields of one category with named arguments, for example
 * WellnessRecordData(mood = "calm", stressLevel = 3). A default Gson instance leaves null
 * properties out of its JSON output, and absent keys read back as null. Hour counts are whole Int
 * values, while water intake is a Double, so it can hold fractions such as 1.5 liters.
 */
data class WellnessRecordData(
    // Bowel movements
    @SerializedName("color") val color: String? = null,
    @SerializedName("consistency") val consistency: String? = null,
    @SerializedName("urgency") val urgency: String? = null,
    @SerializedName("pain_level") val painLevel: Int? = null,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("smell") val smell: String? = null,
    @SerializedName("frequency") val frequency: Int? = null,
    // Mood
    @SerializedName("mood") val mood: String? = null,
    @SerializedName("stress_level") val stressLevel: Int? = null,
    @SerializedName("energy_level") val energyLevel: Int? = null,
    @SerializedName("cravings") val cravings: String? = null,
    // Sleep
    @SerializedName("sleep_time") val sleepTime: String? = null,
    @SerializedName("wake_time") val wakeTime: String? = null,
    @SerializedName("sleep_quality") val sleepQuality: Int? = null,
    @SerializedName("night_awakenings") val nightAwakenings: Int? = null,
    // Symptoms
    @SerializedName("headache") val headache: Boolean? = null,
    @SerializedName("fatigue") val fatigue: Boolean? = null,
    @SerializedName("dizziness") val dizziness: Boolean? = null,
    @SerializedName("headache_severity") val headacheSeverity: Int? = null,
    @SerializedName("fatigue_severity") val fatigueSeverity: Int? = null,
    @SerializedName("symptom_severity") val symptomSeverity: Int? = null,
    // Menstrual
    @SerializedName("period_started") val periodStarted: Boolean? = null,
    @SerializedName("flow") val flow: String? = null,
    // Work Productivity
    @SerializedName("work_hours") val workHours: Int? = null,
    @SerializedName("sitting_hours") val sittingHours: Int? = null,
    @SerializedName("mental_exhaustion") val mentalExhaustion: Int? = null,
    // Water
    @SerializedName("water_intake_liters") val waterIntakeLiters: Double? = null
)

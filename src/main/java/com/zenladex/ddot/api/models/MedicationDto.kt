/*
 * Maps one medication record between snake_case JSON keys and Kotlin properties through Gson
 * SerializedName annotations.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Id, profile id, name, form, strength, dosage and status must be non-null strings. The schedule,
 * dates, prescriber, doctor, notes and timestamps may be null, and they default to null when the
 * object is built in Kotlin. Dates stay raw strings, and nothing here parses or checks them.
 */
data class MedicationDto(
    @SerializedName("id") val id: String,
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("name") val name: String,
    @SerializedName("form") val form: String,
    @SerializedName("strength") val strength: String,
    @SerializedName("dosage") val dosage: String,
    @SerializedName("status") val status: String,
    @SerializedName("frequency") val frequency: MedicationFrequencyDto? = null,
    @SerializedName("start_date") val startDate: String? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("prescribed_by") val prescribedBy: String? = null,
    @SerializedName("doctor_name") val doctorName: String? = null,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)

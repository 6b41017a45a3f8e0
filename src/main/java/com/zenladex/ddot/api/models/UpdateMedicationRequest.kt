package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Request body for updating a medication.
 */
data class UpdateMedicationRequest(
    @SerializedName("name") val name: String,                     // Required
    @SerializedName("form") val form: String,                     // Required
    @SerializedName("strength") val strength: String,             // Required
    @SerializedName("dosage") val dosage: String,                 // Required
    @SerializedName("frequency") val frequency: MedicationFrequencyDto,  // Required
    @SerializedName("start_date") val startDate: String,          // Required
    @SerializedName("end_date") val endDate: String? = null,      // Optional
    @SerializedName("prescribed_by") val prescribedBy: String,    // Required
    @SerializedName("doctor_name") val doctorName: String? = null, // Optional
    @SerializedName("notes") val notes: String? = null,           // Optional
    @SerializedName("status") val status: String                  // Required
)

package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Request body for creating a medication; the fields of UpdateMedicationRequest without the
 * status, with the profile it belongs to.
 */
data class CreateMedicationRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("name") val name: String,
    @SerializedName("form") val form: String,
    @SerializedName("strength") val strength: String,
    @SerializedName("dosage") val dosage: String,
    @SerializedName("frequency") val frequency: MedicationFrequencyDto,
    @SerializedName("start_date") val startDate: String,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("prescribed_by") val prescribedBy: String? = null,
    @SerializedName("doctor_name") val doctorName: String? = null,
    @SerializedName("notes") val notes: String? = null
)

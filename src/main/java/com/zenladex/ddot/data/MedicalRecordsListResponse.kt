/*
 * Gson model for a JSON response holding a list of record documents.
 */
package com.zenladex.ddot.data

import com.google.gson.annotations.SerializedName

data class MedicalRecordsListResponse(
    @SerializedName("documents") val documents: List<MedicalRecordDocument>
)

/*
 * Holds the report and donor identifiers Gson decodes from a report response.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorReportResponse(
    @SerializedName("report_id") val reportId: String,
    @SerializedName("donor_id") val donorId: String,
)

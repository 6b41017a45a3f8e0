package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/** reason is a DonorReportReason's apiValue. */
data class ReportBloodDonorRequest(
    @SerializedName("reason") val reason: String,
)

/*
 * Reports whether the donor entry with the given id was withdrawn.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorWithdrawResponse(
    @SerializedName("id") val id: String,
    @SerializedName("withdrawn") val withdrawn: Boolean,
)

/*
 * Gson-mapped reply telling whether the donor with the given string ID is blocked.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorBlockResponse(
    @SerializedName("blocked") val blocked: Boolean,
    @SerializedName("donor_id") val donorId: String
)

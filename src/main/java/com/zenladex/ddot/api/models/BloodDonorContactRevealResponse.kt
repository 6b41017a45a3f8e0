/*
 * Gson-mapped reply that pairs a donor's string ID with a phone number.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorContactRevealResponse(
    @SerializedName("donor_id") val donorId: String,
    @SerializedName("phone_number") val phoneNumber: String
)

/*
 * Describes contact options for a searched donor: call permission, an optional phone number and a
 * reveal-required flag.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorSearchContact(
    @SerializedName("can_call") val canCall: Boolean = false,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("reveal_required") val revealRequired: Boolean = false,
)

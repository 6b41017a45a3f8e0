/*
 * Request body carrying an optional reason string for a share action.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class ShareActionReasonRequest(
    @SerializedName("reason") val reason: String? = null
)

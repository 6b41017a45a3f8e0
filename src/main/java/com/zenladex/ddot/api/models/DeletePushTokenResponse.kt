/*
 * Gson response whose deactivated_count stays zero when the JSON omits it.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class DeletePushTokenResponse(
    @SerializedName("deactivated_count")
    val deactivatedCount: Int = 0
)

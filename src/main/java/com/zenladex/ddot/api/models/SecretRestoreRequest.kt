/*
 * Asks for a profile's backed-up secret, together with a restore reason string.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class SecretRestoreRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("restore_reason") val restoreReason: String,
)

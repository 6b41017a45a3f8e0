/*
 * Backup reply whose two flags are nullable, so a missing flag differs from false.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class SecretBackupResponse(
    @SerializedName("acknowledged") val acknowledged: Boolean? = null,
    @SerializedName("success") val success: Boolean? = null,
)

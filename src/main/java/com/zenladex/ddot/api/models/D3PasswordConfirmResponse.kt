/*
 * Holds the server's reply to a password confirmation as two optional flags.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Either flag may be null when the reply omits it.
 */
data class D3PasswordConfirmResponse(
    @SerializedName("acknowledged")
    val acknowledged: Boolean? = null,
    @SerializedName("success")
    val success: Boolean? = null,
)

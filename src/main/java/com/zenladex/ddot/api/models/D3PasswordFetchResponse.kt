package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Response carrying the D3 password for a profile.
 */
data class D3PasswordFetchResponse(
    @SerializedName("d3_password")
    val d3Password: String? = null,
)

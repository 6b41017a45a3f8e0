/*
 * Gson response holding the d3_password field as a nullable string.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class D3PasswordProvisionResponse(
    @SerializedName("d3_password")
    val d3Password: String? = null
)

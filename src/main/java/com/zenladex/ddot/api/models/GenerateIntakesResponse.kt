/*
 * Gson response holding the generated count, null when the field is absent.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class GenerateIntakesResponse(
    @SerializedName("generated") val generated: Int? = null
)

/*
 * Created and updated day counts from a bulk steps upload; null when absent.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class StepsBulkResponse(
    @SerializedName("created") val created: Int? = null,
    @SerializedName("updated") val updated: Int? = null
)

/*
 * Gson enum telling whether a glucose impact result is READY or PENDING.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

enum class GlucoseImpactStatus {
    @SerializedName("READY") READY,
    @SerializedName("PENDING") PENDING,
}

/*
 * Gson maps these progress states by their annotated strings, so renaming a constant leaves its
 * JSON form unchanged.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

enum class NutrientStatus {
    @SerializedName("NO_DATA") NO_DATA,
    @SerializedName("LOW") LOW,
    @SerializedName("ON_TRACK") ON_TRACK,
    @SerializedName("ALMOST_THERE") ALMOST_THERE,
    @SerializedName("MET") MET,
    @SerializedName("EXCEEDED") EXCEEDED
}

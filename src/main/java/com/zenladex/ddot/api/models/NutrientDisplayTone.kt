/*
 * Gson maps each tone's JSON string, which is identical to its constant name, onto these
 * constants.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

enum class NutrientDisplayTone {
    @SerializedName("NEUTRAL") NEUTRAL,
    @SerializedName("POSITIVE") POSITIVE,
    @SerializedName("CAUTION") CAUTION,
    @SerializedName("NEGATIVE") NEGATIVE
}

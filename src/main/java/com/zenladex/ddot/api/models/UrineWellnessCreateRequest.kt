/*
 * Carries one urine wellness entry for a profile, with Gson mapping each property to its
 * snake_case JSON key.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Urgency has no default and must be passed, even as null; pain and painLevel may be left out.
 */
data class UrineWellnessCreateRequest(
    @SerializedName("profile_id")  val profileId: String,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("color")       val color: String,
    @SerializedName("smell")       val smell: String,
    @SerializedName("frequency")   val frequency: Int,
    @SerializedName("source")      val source: String,
    @SerializedName("urgency")     val urgency: String?,
    @SerializedName("pain")        val pain: Boolean? = null,
    @SerializedName("pain_level")  val painLevel: Int? = null
)

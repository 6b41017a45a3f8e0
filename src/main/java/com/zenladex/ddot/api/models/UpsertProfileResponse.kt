/*
 * Holds the profile upsert reply; both fields default to null, so either may be absent.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class UpsertProfileResponse(
    @SerializedName("profile_id") val profileId: String? = null,
    @SerializedName("profile")    val profile: ProfileDto? = null
)

/*
 * Pairs a profile id with its full ProfileDto; the top-level URL field reads any of three JSON
 * keys.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class ProfilePhotoResponse(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("profile") val profile: ProfileDto,
    @SerializedName(value = "profile_photo_url", alternate = ["photo_url", "photo"]) val profilePhotoUrl: String? = null
)

package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

// ─── Profile ─────────────────────────────────────────────────────────────────

data class UpsertProfileRequest(
    @SerializedName("full_name")         val fullName: String?,
    @SerializedName("date_of_birth")     val dateOfBirth: String?,
    @SerializedName("gender")            val gender: String?,
    @SerializedName("language_code")     val languageCode: String?,
    @SerializedName("city")              val city: String?,
    @SerializedName("profile_photo_url") val profilePhotoUrl: String? = null
)

/*
 * Gson mapping of one profile record; id is the only field without a null default, and both photo
 * fields accept alternate JSON keys.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class ProfileDto(
    @SerializedName("id") val id: String,
    @SerializedName("profile_type") val profileType: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("date_of_birth") val dateOfBirth: String? = null,
    @SerializedName("gender") val gender: String? = null,
    @SerializedName("language_code") val languageCode: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName(value = "profile_photo_url", alternate = ["photo_url"]) val profilePhotoUrl: String? = null,
    @SerializedName(value = "photo", alternate = ["profile_photo"]) val photo: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)

/*
 * Carries the body of a blood donor create-or-update call, with Gson mapping each Kotlin property
 * to its snake_case JSON key.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Only profileId, bloodGroup and consent must be given; every other field defaults to null, so
 * callers set just the options they have.
 */
data class UpsertBloodDonorRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("blood_group") val bloodGroup: String,
    @SerializedName("is_available") val isAvailable: Boolean? = null,
    @SerializedName("is_search_visible") val isSearchVisible: Boolean? = null,
    @SerializedName("location_opt_in") val locationOptIn: Boolean? = null,
    @SerializedName("share_phone_number") val sharePhoneNumber: Boolean? = null,
    @SerializedName("contact_preference") val contactPreference: String? = null,
    @SerializedName("location") val location: BloodDonorLocationInput? = null,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("consent") val consent: BloodDonorConsentAcceptance,
)

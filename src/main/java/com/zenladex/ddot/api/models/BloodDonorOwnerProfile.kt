/*
 * Models a user's own blood donor profile as Gson maps it from snake_case JSON, with donor and
 * visibility flags, optional nested location, availability and consent records, and an optional
 * version number.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorOwnerProfile(
    @SerializedName("id") val id: String,
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("blood_group") val bloodGroup: String,
    @SerializedName("is_donor") val isDonor: Boolean = false,
    @SerializedName("is_available") val isAvailable: Boolean = false,
    @SerializedName("is_search_visible") val isSearchVisible: Boolean = false,
    @SerializedName("share_phone_number") val sharePhoneNumber: Boolean = false,
    @SerializedName("location") val location: BloodDonorOwnerLocation? = null,
    @SerializedName("availability") val availability: BloodDonorOwnerAvailability? = null,
    @SerializedName("consent") val consent: BloodDonorOwnerConsent? = null,
    @SerializedName("version") val version: Int? = null,
) {
    /**
     * Parses the stored string on each read; when DonorBloodGroup.fromApi yields null, UNKNOWN is
     * returned, so this property is never null.
     */
    val donorBloodGroup: DonorBloodGroup
        get() = DonorBloodGroup.fromApi(bloodGroup) ?: DonorBloodGroup.UNKNOWN
}

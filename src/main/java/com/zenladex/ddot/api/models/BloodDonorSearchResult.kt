/*
 * Describes one donor search hit read from JSON, with computed properties that turn the raw fields
 * into display-ready values.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorSearchResult(
    @SerializedName("donor_id") val donorId: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("blood_group") val bloodGroup: String,
    @SerializedName("match_type") val matchType: String? = null,
    @SerializedName("distance_km") val distanceKm: Double? = null,
    @SerializedName("location") val location: BloodDonorSearchLocation = BloodDonorSearchLocation(),
    @SerializedName("availability") val availability: BloodDonorSearchAvailability =
        BloodDonorSearchAvailability(),
    @SerializedName("contact") val contact: BloodDonorSearchContact = BloodDonorSearchContact(),
) {
    /**
     * Maps the raw group string through DonorBloodGroup.fromApi, falling back to UNKNOWN when it
     * returns null.
     */
    val donorBloodGroup: DonorBloodGroup
        get() = DonorBloodGroup.fromApi(bloodGroup) ?: DonorBloodGroup.UNKNOWN

    /**
     * Falls back to "Nearby" when the joined location line is blank.
     */
    val locationLine: String
        get() = location?.getDisplayLine().orEmpty().ifBlank { "Nearby" }

    /**
     * Rounds to one decimal, so 3.456 gives "3.5 km"; a null distance stays null.
     */
    val distanceText: String?
        get() = distanceKm?.let { String.format("%.1f km", it) }

    /**
     * Compares without regard to case; a null matchType gives false.
     */
    val isCompatibleMatch: Boolean
        get() = matchType.equals("COMPATIBLE", ignoreCase = true)
}

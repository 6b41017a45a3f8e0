/*
 * Holds the JSON body for changing a blood donor record, written by Gson. Every field is nullable
 * and defaults to null, so a caller can build it with named arguments and fill in only the values
 * it means to send.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class UpdateBloodDonorRequest(
    @SerializedName("blood_group")
    val bloodGroup: String? = null,
    @SerializedName("is_available")
    val isAvailable: Boolean? = null,
    @SerializedName("is_search_visible")
    val isSearchVisible: Boolean? = null,
    @SerializedName("location_opt_in")
    val locationOptIn: Boolean? = null,
    @SerializedName("share_phone_number")
    val sharePhoneNumber: Boolean? = null,
    @SerializedName("contact_preference")
    val contactPreference: String? = null,
    @SerializedName("location")
    val location: BloodDonorLocationInput? = null,
    @SerializedName("notes")
    val notes: String? = null,
    @SerializedName("available_until")
    val availableUntil: String? = null,
    @SerializedName("temporary_unavailable_reason")
    val temporaryUnavailableReason: String? = null,
    @SerializedName("version")
    val version: Int? = null
)

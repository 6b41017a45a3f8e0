package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/** Shares profileId with the user whose id is ownerDdotUid. */
data class CreateShareRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("owner_ddot_uid") val ownerDdotUid: String,
    @SerializedName("relationship") val relationship: String,
    @SerializedName("permissions") val permissions: SharePermissionsDto
)

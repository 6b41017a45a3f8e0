package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Request to update a share's permissions.
 */
data class UpdateShareRequest(
    @SerializedName("permissions")
    val permissions: SharePermissionsDto
)

/*
 * Holds one phone-number match result, where isRegistered defaults to whether userId is non-null:
 * omitting userId gives false, and passing "u1" gives true.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class MatchUserItem(
    @SerializedName("phoneNumber") val phoneNumber: String,
    @SerializedName("userId") val userId: String? = null,
    @SerializedName("isRegistered") val isRegistered: Boolean = userId != null
)

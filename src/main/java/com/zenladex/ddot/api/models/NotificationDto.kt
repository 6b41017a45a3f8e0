/*
 * Gson model of one notification, whose route and share id are computed from the free-form
 * metadata map through one shared lookup helper.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class NotificationDto(
    @SerializedName("id") val id: String,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("profile_id") val profileId: String? = null,
    @SerializedName("type") val type: String,
    @SerializedName("title") val title: String,
    @SerializedName("message") val message: String,
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("metadata") val metadata: Map<String, Any?>? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("read_at") val readAt: String? = null,
) {
    /** Route taken from metadata.route. */
    val route: String?
        get() = metadataString("route")

    /** Share id taken from metadata.share_id, falling back to metadata.shareId. */
    val shareId: String?
        get() = metadataString("share_id") ?: metadataString("shareId")

    /**
     * Turns the metadata value into text and treats a missing key, a blank value or the literal
     * text "null" as absent, so "/home" gives "/home" but "null" gives null.
     */
    private fun metadataString(key: String): String? =
        (metadata?.get(key))?.toString()?.takeIf { it.isNotBlank() && it != "null" }
}

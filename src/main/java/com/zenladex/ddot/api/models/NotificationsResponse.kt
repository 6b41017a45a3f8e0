/*
 * Gson model of one page of notifications with its optional paging details.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class NotificationsResponse(
    @SerializedName("notifications") val notifications: List<NotificationDto> = emptyList(),
    @SerializedName("page_meta") val pageMeta: NotificationPageMeta? = null,
)

/*
 * Gson reply that wraps a single NotificationDto under the notification key.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class MarkNotificationReadResponse(
    @SerializedName("notification")
    val notification: NotificationDto
)

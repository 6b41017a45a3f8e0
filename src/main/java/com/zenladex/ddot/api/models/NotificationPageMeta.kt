/*
 * Paging details for a notification list: page number, page size and total count.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class NotificationPageMeta(
    @SerializedName("page") val page: Int = 1,
    @SerializedName("limit") val limit: Int = 20,
    @SerializedName("total") val total: Int = 0,
)

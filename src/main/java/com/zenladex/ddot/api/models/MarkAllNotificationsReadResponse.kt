/*
 * Gson reply to a mark-all-read call; updated holds a count that defaults to zero.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class MarkAllNotificationsReadResponse(
    @SerializedName("updated")
    val updated: Int = 0
)

/*
 * Wraps the list of diet log records that a diet log listing call returns.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class DietLogListResponse(
    @SerializedName("records") val records: List<DietLogRecord>,
)

/*
 * A bulk-upload reading named by sequence number and recorded time, with a reason; every field may
 * be absent.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class RejectedBulkReading(
    @SerializedName("sequence_no") val sequenceNo: Int? = null,
    @SerializedName("recorded_at") val recordedAt: String? = null,
    @SerializedName("reason") val reason: String? = null
)

/*
 * Gson model of the server's summary of a bulk reading upload.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a count or list missing from the JSON stays null rather than zero,
 * and callers must handle null before doing arithmetic on the counts.
 */
data class GlucoseBulkUploadResponse(
    @SerializedName("received_count")
    val receivedCount: Int? = null,
    @SerializedName("inserted_count")
    val insertedCount: Int? = null,
    @SerializedName("deduped_count")
    val dedupedCount: Int? = null,
    @SerializedName("rejected_count")
    val rejectedCount: Int? = null,
    @SerializedName("rejected")
    val rejected: List<RejectedBulkReading>? = null,
    @SerializedName("failed_count")
    val failedCount: Int? = null,
    @SerializedName("failed")
    val failed: List<FailedBulkReading>? = null
)

/*
 * Holds one reported problem: an optional sequence number, recording time and reason.
 */
package com.zenladex.ddot

data class BulkIssue(
    val sequenceNo: Int?,
    val recordedAt: String?,
    val reason: String?,
)

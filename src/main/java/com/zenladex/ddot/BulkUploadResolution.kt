/*
 * Groups sequence numbers into accepted, rejected and failed sets, plus an ambiguity flag.
 */
package com.zenladex.ddot

data class BulkUploadResolution(
    val acceptedSequenceNos: Set<Int>,
    val rejectedSequenceNos: Set<Int>,
    val failedSequenceNos: Set<Int>,
    val ambiguous: Boolean,
)

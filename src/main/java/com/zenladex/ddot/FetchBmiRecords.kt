/*
 * Fetches a share's BMI records from the repository in a suspend helper.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.BmiRecord

/**
 * Returns the repository's list as is.
 */
private suspend fun fetchBmiRecords(
    repository: SharedProfileRepository,
    shareId: String,
): List<BmiRecord> = repository.getBmiRecords(shareId)

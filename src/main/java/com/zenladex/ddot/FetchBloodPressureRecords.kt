/*
 * Fetches a share's blood pressure records from the repository, suspending until they arrive.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.BpRecord

/**
 * Passes shareId through unchanged.
 */
private suspend fun fetchBloodPressureRecords(
    repository: SharedProfileRepository,
    shareId: String,
): List<BpRecord> = repository.getBloodPressureRecords(shareId)

/*
 * Hands one share id to the repository's active sensor summary lookup.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.LatestReading

/**
 * Passes shareId unchanged, and the result may be null.
 */
private suspend fun fetchActiveSensorSummary(
    repository: SharedProfileRepository,
    shareId: String,
): LatestReading? = repository.getActiveSensorSummary(shareId)

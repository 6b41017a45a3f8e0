/*
 * When invoked, asks the repository for this share's glucose readings with the fixed arguments 12
 * and "24h", returning the list as-is.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.GlucoseReading
import kotlinx.coroutines.CoroutineScope

class SharedProfileRecentReadingsDeferred(
    private val repository: SharedProfileRepository,
    private val shareId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<GlucoseReading> =
        repository.getReadings(shareId, 12, "24h")
}

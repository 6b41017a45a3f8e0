/*
 * Invoking it suspends on the repository's trend-point request for the share id given at
 * construction, returning that list unchanged.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.TrendPoint
import kotlinx.coroutines.CoroutineScope

class SharedProfileTrendsDeferred(
    private val repository: SharedProfileRepository,
    private val shareId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<TrendPoint> =
        repository.getTrends(shareId)
}

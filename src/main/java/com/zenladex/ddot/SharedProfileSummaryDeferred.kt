/*
 * Fetches the summary for the stored share id with the window string "24h" hardcoded, so callers
 * cannot choose another period.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.SummaryResponse
import kotlinx.coroutines.CoroutineScope

class SharedProfileSummaryDeferred(
    private val repository: SharedProfileRepository,
    private val shareId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): SummaryResponse =
        repository.getSummary(shareId, "24h")
}

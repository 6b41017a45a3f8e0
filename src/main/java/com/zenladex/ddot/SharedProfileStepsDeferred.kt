/*
 * Wraps the repository call that loads step records for the share id fixed at construction.
 * Invoking it suspends until the list returns.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.StepsRecord
import kotlinx.coroutines.CoroutineScope

class SharedProfileStepsDeferred(
    private val repository: SharedProfileRepository,
    private val shareId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<StepsRecord> =
        repository.getStepsRecords(shareId)
}

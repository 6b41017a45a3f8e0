/*
 * Binds a repository to one share id at construction. Invoking it suspends while that share's diet
 * log records are fetched.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.DietLogRecord
import kotlinx.coroutines.CoroutineScope

class SharedProfileDietDeferred(
    private val repository: SharedProfileRepository,
    private val shareId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<DietLogRecord> =
        repository.getDietRecords(shareId)
}

/*
 * Holds a repository and a share id. When invoked, it suspends while fetching that share's
 * exercise log records and returns the repository's list directly.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.SharedProfileRepository
import com.zenladex.ddot.api.models.ExerciseLogRecord
import kotlinx.coroutines.CoroutineScope

class SharedProfileExerciseDeferred(
    private val repository: SharedProfileRepository,
    private val shareId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<ExerciseLogRecord> =
        repository.getExerciseRecords(shareId)
}

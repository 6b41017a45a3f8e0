/*
 * Validates and saves a sleep record from Compose state on a coroutine launched in the given
 * scope. If the wake time is before the sleep time, it sets a localized error and stops. Otherwise
 * it raises the saving flag, clears the error, and reads the recorded, sleep and wake times,
 * quality and awakenings from state. It updates the existing record by its id if there is one and
 * otherwise creates a new record. On success it calls onSaved and then onDismiss. On failure it
 * shows the error's display message, and in both cases it clears the saving flag.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.WellnessRecord
import com.zenladex.ddot.api.toDisplayMessage
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveSleepWellnessAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val wakeTimeDelegate: MutableState<Calendar>,
    private val sleepTimeDelegate: MutableState<Calendar>,
    private val errorMessageDelegate: MutableState<String?>,
    private val isSavingDelegate: MutableState<Boolean>,
    private val existingRecord: WellnessRecord?,
    private val healthRepository: HealthRepository,
    private val recordedAtDelegate: MutableState<Calendar>,
    private val sleepQualityDelegate: MutableIntState,
    private val nightAwakeningsDelegate: MutableIntState,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Wake time must not be earlier than sleep time
            if (wakeTimeDelegate.value.time.before(sleepTimeDelegate.value.time)) {
                errorMessageDelegate.value = context.getString(R.string.wellness_sleep_error_wake_after)
                return@launch
            }

            // The time field actions check this flag and skip opening their pickers while it is
            // true.
            isSavingDelegate.value = true
            errorMessageDelegate.value = null

            // Any exception thrown while reading state or calling the repository becomes a failed
            // result instead of ending the coroutine.
            val result = runCatching {
                // State is read when the coroutine runs, so edits made up to that point are
                // included.
                val recordedAt = recordedAtDelegate.value.time
                val sleepTime = sleepTimeDelegate.value.time
                val wakeTime = wakeTimeDelegate.value.time
                val sleepQuality = sleepQualityDelegate.intValue
                val nightAwakenings = nightAwakeningsDelegate.intValue

                if (existingRecord != null) {
                    healthRepository.updateSleepWellness(
                        existingRecord.id,
                        recordedAt,
                        sleepTime,
                        wakeTime,
                        sleepQuality,
                        nightAwakenings,
                    )
                } else {
                    healthRepository.createSleepWellness(
                        recordedAt,
                        sleepTime,
                        wakeTime,
                        sleepQuality,
                        nightAwakenings,
                    )
                }
            }

            if (result.isSuccess) {
                onSaved()
                onDismiss()
            }
            // This runs only on failure, because exceptionOrNull returns null after a success.
            result.exceptionOrNull()?.let { error -> errorMessageDelegate.value = error.toDisplayMessage() }
            isSavingDelegate.value = false
        }
    }
}

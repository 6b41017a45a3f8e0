/*
 * Saves one manual glucose reading through the repository, updating the shared isSaving and
 * errorMessage states that the sheet reads while the save runs.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.toDisplayMessage
import java.util.Date

// Coroutine launched by EnterBGManualSheet to save the manual reading; dismisses
// the sheet on success and shows the error message on failure.
internal class EnterBGManualSheetSaveAction(
    private val isSaving: MutableState<kotlin.Boolean>,
    private val errorMessage: MutableState<kotlin.String?>,
    private val glucoseRepository: GlucoseRepository,
    private val value: kotlin.Double,
    private val timestamp: kotlin.Long,
    private val readingTime: ReadingTimeUi,
    private val sensorStatusStore: SensorStatusStore,
    private val onDismiss: () -> kotlin.Unit,
) {
    suspend operator fun invoke() {
        isSaving.value = true
        // Clears any earlier failure message so a retry starts without one.
        errorMessage.value = null
        kotlin.runCatching {
            // toInt truncates the Double, so 120.7 is sent as 120; the device id is read from the
            // store when saving.
            glucoseRepository.createManualReading(
                value.toInt(),
                Date(timestamp),
                readingTime,
                sensorStatusStore.deviceId
            )
        }.onSuccess {
            onDismiss()
        }.onFailure { throwable ->
            errorMessage.value = throwable.toDisplayMessage()
        }
        // Runs after either outcome because runCatching captures the failure, so the saving flag
        // is reset even when saving fails.
        isSaving.value = false
    }
}

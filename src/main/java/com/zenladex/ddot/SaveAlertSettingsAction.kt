/*
 * Checks the threshold text fields against the enabled flags, clamps both thresholds to 40..400,
 * and saves a copy of the settings through the repository. Each failed check writes a localized
 * message to errorMessage and returns before isSaving is set. On success the back stack is popped,
 * and a thrown exception is shown through errorMessage instead; isSaving is cleared either way.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AlertSettingsRepository
import com.zenladex.ddot.api.models.AlertSettingsDto
import com.zenladex.ddot.api.toDisplayMessage

internal class SaveAlertSettingsAction(
    private val context: Context,
    private val highThresholdInput: MutableState<String>,
    private val lowThresholdInput: MutableState<String>,
    private val settings: MutableState<AlertSettingsDto>,
    private val errorMessage: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val repository: AlertSettingsRepository,
    private val navController: NavHostController,
) {
    suspend operator fun invoke() {
        val highInput = highThresholdInput.value.toIntOrNull()
        val lowInput = lowThresholdInput.value.toIntOrNull()

        if (settings.value.highEnabled && highInput == null) {
            errorMessage.value = context.getString(R.string.settings_alert_invalid_high)
            return
        }
        if (settings.value.lowEnabled && lowInput == null) {
            errorMessage.value = context.getString(R.string.settings_alert_invalid_low)
            return
        }

        // A disabled alert with unparsable text falls back to its stored threshold; input "500"
        // clamps to 400 and "12" to 40.
        val clampedHigh = (highInput ?: settings.value.highThreshold).coerceIn(40, 400)
        val clampedLow = (lowInput ?: settings.value.lowThreshold).coerceIn(40, 400)

        // Low must stay below high only when both alerts are on, so low 120 with high 120 is
        // rejected.
        if (settings.value.lowEnabled && settings.value.highEnabled && clampedLow >= clampedHigh) {
            errorMessage.value = context.getString(R.string.settings_alert_low_below_high)
            return
        }

        isSaving.value = true
        errorMessage.value = null

        val dto = settings.value.copy(
            highThreshold = clampedHigh,
            lowThreshold = clampedLow,
        )
        val result = runCatching { repository.updateAlertSettings(dto) }
        if (result.isSuccess) navController.popBackStack()
        result.exceptionOrNull()?.let { errorMessage.value = it.toDisplayMessage() }
        isSaving.value = false
    }
}

/*
 * Turning silenceAll on starts a coroutine that switches off the high alert, then the low alert,
 * then spike and drop together, with 70 ms between steps. The running cascade is kept in a shared
 * holder, so any later toggle cancels it before acting.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.AlertSettingsDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SilenceAllToggle(
    private val silenceAllCascadeJob: SilenceAllCascadeJobHolder,
    private val scope: CoroutineScope,
    private val settings: MutableState<AlertSettingsDto>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (enabled) {
            silenceAllCascadeJob.job?.cancel()
            // Switch the individual alerts off one after another, with a short pause between steps
            silenceAllCascadeJob.job = scope.launch {
                settings.value = settings.value.copy(silenceAll = true)
                delay(70)
                settings.value = settings.value.copy(highEnabled = false)
                delay(70)
                settings.value = settings.value.copy(lowEnabled = false)
                delay(70)
                settings.value = settings.value.copy(spikeEnabled = false, dropEnabled = false)
            }
        } else {
            // Cancelling stops the pending steps, so alerts not yet switched off keep their
            // current flags.
            silenceAllCascadeJob.job?.cancel()
            settings.value = settings.value.copy(silenceAll = false)
        }
    }
}

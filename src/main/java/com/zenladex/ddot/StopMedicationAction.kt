/*
 * Stops one medication through the repository inside a coroutine launched on the given scope, and
 * reports through shared Compose state. stopSubmitting is true while the call runs, a failure
 * fills errorMessage, and a success increments refreshKey.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.MedicationDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StopMedicationAction(
    private val scope: CoroutineScope,
    private val stopSubmitting: MutableState<Boolean>,
    private val repository: HealthRepository,
    private val med: MedicationDto,
    private val errorMessage: MutableState<String?>,
    private val refreshKey: MutableIntState,
    private val stopConfirmMed: MutableState<MedicationDto?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            stopSubmitting.value = true
            // runCatching catches a thrown error, so the flag reset and confirmation clearing
            // below still run after a failure; a failure without a message gets fixed text.
            runCatching { repository.stopMedication(med.id) }
                .onFailure { errorMessage.value = it.message ?: "Unable to stop medication." }
                // Bumping the key makes the screen reload its data.
                .onSuccess { refreshKey.intValue = refreshKey.intValue + 1 }
            stopSubmitting.value = false
            stopConfirmMed.value = null
        }
    }

}

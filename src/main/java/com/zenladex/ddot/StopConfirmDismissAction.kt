/*
 * Clears the shared confirmation state on invoke, leaving stopConfirmMed null so no medication is
 * pending.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.MedicationDto

private class StopConfirmDismissAction(
    private val stopConfirmMed: MutableState<MedicationDto?>
) : () -> Unit {
    override fun invoke() {
        stopConfirmMed.value = null
    }

}

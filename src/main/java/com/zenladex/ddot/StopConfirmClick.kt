/*
 * Marks the given medication as awaiting stop confirmation by storing it in stopConfirmMed.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.MedicationDto

internal class StopConfirmClick(
    private val med: MedicationDto,
    private val stopConfirmMed: MutableState<MedicationDto?>,
) : () -> Unit {
    override fun invoke() { stopConfirmMed.value = med }
}

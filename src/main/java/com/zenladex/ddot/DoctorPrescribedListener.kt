/*
 * Turns a Boolean callback into writes to a shared Compose state that records whether a doctor
 * prescribed.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class DoctorPrescribedListener(
    private val doctorPrescribed: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override operator fun invoke(prescribed: Boolean) {
        doctorPrescribed.value = prescribed
    }
}

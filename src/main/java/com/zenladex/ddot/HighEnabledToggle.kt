/*
 * Sets highEnabled in the shared alert settings by assigning a copy, so Compose readers see the
 * change.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.AlertSettingsDto

internal class HighEnabledToggle(private val settings: MutableState<AlertSettingsDto>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        settings.value = settings.value.copy(highEnabled = enabled)
    }
}

/*
 * Calls the steps manager's openManageAccess, and if it returns false, puts the manager's settings
 * hint into the error state for display.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class SyncStepsOpenAccessAction(
    val healthConnectManager: HealthConnectStepsManager,
    val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val openResult = healthConnectManager.openManageAccess()
        if (!openResult) {
            errorMessage.value = healthConnectManager.healthConnectSettingsHint()
        }
    }
}

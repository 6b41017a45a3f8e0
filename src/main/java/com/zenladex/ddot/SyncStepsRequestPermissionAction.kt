/*
 * Starts a request for the steps manager's PERMISSIONS set through an activity result launcher,
 * after resetting the related error and prompt state.
 */
package com.zenladex.ddot

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class SyncStepsRequestPermissionAction(
    private val permissionLauncher: ManagedActivityResultLauncher<Set<String>, @JvmWildcard Set<String>>,
    private val errorMessage: MutableState<String?>,
    private val hasAttemptedPermissionPrompt: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The old error is cleared and the attempt is recorded before launch, so both are already
        // set when the request goes out.
        errorMessage.value = null
        hasAttemptedPermissionPrompt.value = true
        permissionLauncher.launch(HealthConnectStepsManager.PERMISSIONS)
    }
}

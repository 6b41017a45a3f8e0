/*
 * Runs one steps-sync attempt as a suspend function object, called with a CoroutineScope. It
 * checks Health Connect availability, then read permission, then reads a summary and syncs today's
 * steps to the repository, and leaves the screen on success. Every outcome is reported through
 * caller-owned MutableState values, never a return value.
 */
package com.zenladex.ddot

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CoroutineScope

internal class SyncStepsSyncAction(
    private val healthConnectManager: HealthConnectStepsManager,
    private val permissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val hasReadPermission: MutableState<Boolean>,
    private val pendingSyncAfterPermission: MutableState<Boolean>,
    private val hasAttemptedPermissionPrompt: MutableState<Boolean>,
    private val healthRepository: HealthRepository,
    private val summary: MutableState<StepsSyncSummary?>,
    private val navController: NavHostController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isSaving.value = true
        errorMessage.value = null
        // A non-null message means Health Connect cannot be used right now; it is shown and the
        // attempt ends before any permission check.
        val availability = healthConnectManager.availabilityMessage()
        if (availability != null) {
            errorMessage.value = availability
            isSaving.value = false
            return
        }
        // The return inside getOrElse exits invoke itself, because getOrElse is inline, so a
        // failing permission check stops the whole attempt.
        val granted = runCatching { healthConnectManager.hasReadStepsPermission() }.getOrElse {
            errorMessage.value = it.toDisplayMessage()
            isSaving.value = false
            return
        }
        hasReadPermission.value = granted
        // Without permission, the attempt stops here and the permission request is launched.
        if (!granted) {
            // Sync resumes once the permission result comes back
            pendingSyncAfterPermission.value = true
            hasAttemptedPermissionPrompt.value = true
            permissionLauncher.launch(HealthConnectStepsManager.PERMISSIONS)
            return
        }
        runCatching {
            // The summary is stored before syncing, so if syncTodaySteps throws, the freshly read
            // summary stays visible alongside the error.
            summary.value = healthConnectManager.readSummary()
            healthConnectManager.syncTodaySteps(healthRepository)
        }.onSuccess {
            // The screen is popped only when both the read and the sync succeed; on failure the
            // user stays here to see the error.
            navController.popBackStack()
        }.onFailure {
            errorMessage.value = it.toDisplayMessage()
        }
        isSaving.value = false
    }
}

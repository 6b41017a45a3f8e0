/*
 * Turns the granted set from a permission request into updates of the screen's Compose state.
 * isSaving is set back to false on each of the three exit paths, so a saving indicator cannot stay
 * on.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.toDisplayMessage

// Handles the Health Connect permission result: refreshes the summary and, if a sync was
// waiting for the permission, uploads today's steps and leaves the screen on success.
internal suspend fun handlePermissionResult(
        granted: Set<String>,
        hasReadPermission: MutableState<Boolean>,
        permissionDeniedCount: MutableState<Int>,
        healthConnectManager: HealthConnectStepsManager,
        summary: MutableState<StepsSyncSummary?>,
        errorMessage: MutableState<String?>,
        pendingSyncAfterPermission: MutableState<Boolean>,
        healthRepository: HealthRepository,
        navController: NavHostController,
        isSaving: MutableState<Boolean>,
    ) {
        // A partial grant counts as a denial, because every entry of PERMISSIONS must be in
        // granted.
        if (!granted.containsAll(HealthConnectStepsManager.PERMISSIONS)) {
            hasReadPermission.value = false
            // Clearing the pending flag means a later grant will not start an upload by itself.
            pendingSyncAfterPermission.value = false
            permissionDeniedCount.value += 1
            errorMessage.value =
                "Health Connect steps permission was not granted. ${healthConnectManager.healthConnectSettingsHint()}"
            isSaving.value = false
            return
        }

        hasReadPermission.value = true
        permissionDeniedCount.value = 0
        // A failed read only sets the error message, and the pending sync below still runs.
        runCatching { healthConnectManager.readSummary() }
            .onSuccess { summary.value = it }
            .onFailure { errorMessage.value = it.toDisplayMessage() }

        if (!pendingSyncAfterPermission.value) {
            isSaving.value = false
            return
        }

        // The flag is cleared before syncing, so a failed upload is not repeated when the next
        // permission result arrives.
        pendingSyncAfterPermission.value = false
        // Only a successful upload leaves the screen, while a failure keeps it open and shows the
        // error.
        runCatching { healthConnectManager.syncTodaySteps(healthRepository) }
            .onSuccess { navController.popBackStack() }
            .onFailure { errorMessage.value = it.toDisplayMessage() }
        isSaving.value = false
    }

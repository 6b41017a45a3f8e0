/*
 * Wraps the steps sync work in a no-argument function so it can be passed wherever a click
 * callback is expected. Each call starts a new coroutine in the given scope. That coroutine builds
 * a SyncStepsSyncAction from the stored launcher, repository, navigation controller and shared
 * Compose states, then runs it.
 */
package com.zenladex.ddot

import kotlinx.coroutines.launch

// Click handler that starts the steps sync work in the screen's coroutine scope.
internal class SyncStepsLaunch(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val healthConnectManager: HealthConnectStepsManager,
    private val permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Set<String>, Set<String>>,
    private val isSavingState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMessageState: androidx.compose.runtime.MutableState<String?>,
    private val hasReadPermissionState: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingSyncAfterPermissionState: androidx.compose.runtime.MutableState<Boolean>,
    private val hasAttemptedPermissionPromptState: androidx.compose.runtime.MutableState<Boolean>,
    private val healthRepository: com.zenladex.ddot.api.HealthRepository,
    private val summaryState: androidx.compose.runtime.MutableState<StepsSyncSummary?>,
    private val navController: androidx.navigation.NavHostController,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so the caller is never blocked, and repeated clicks each start
        // their own coroutine.
        scope.launch {
            // A new action is built on each call but gets the same MutableState objects, so its
            // writes reach the screen that owns them. invoke(this) passes the launched coroutine's
            // scope, so work it starts there is cancelled along with that scope.
            SyncStepsSyncAction(
                healthConnectManager = healthConnectManager,
                permissionLauncher = permissionLauncher,
                isSaving = isSavingState,
                errorMessage = errorMessageState,
                hasReadPermission = hasReadPermissionState,
                pendingSyncAfterPermission = pendingSyncAfterPermissionState,
                hasAttemptedPermissionPrompt = hasAttemptedPermissionPromptState,
                healthRepository = healthRepository,
                summary = summaryState,
                navController = navController,
            ).invoke(this)
        }
    }
}

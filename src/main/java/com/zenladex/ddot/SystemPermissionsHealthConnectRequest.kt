/*
 * Zero-argument action that, in a coroutine on the given scope, sends the user either to Health
 * Connect's access screen or to its permission request. It then refreshes the healthConnect field
 * of the shared permission snapshot.
 */
package com.zenladex.ddot

import android.content.Context
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SystemPermissionsHealthConnectRequest(
    private val scope: CoroutineScope,
    private val healthConnectManager: HealthConnectStepsManager,
    private val context: Context,
    private val healthConnectLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    private val permissions: MutableState<PermissionSnapshot>,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            when {
                // Checked first: when this message is non-null, the code tries to open manage
                // access and shows a long toast with the settings hint only if that fails.
                healthConnectManager.availabilityMessage() != null -> {
                    val opened = healthConnectManager.openManageAccess()
                    if (!opened) {
                        Toast.makeText(
                            context,
                            healthConnectManager.healthConnectSettingsHint(),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
                // An exception while checking the permission counts as not granted, which falls
                // through to the permission request.
                runCatching { healthConnectManager.hasReadStepsPermission() }.getOrDefault(false) ->
                    healthConnectManager.openManageAccess()
                else -> healthConnectLauncher.launch(HealthConnectStepsManager.PERMISSIONS)
            }
            // Only healthConnect is replaced; every other field is copied from the snapshot read
            // here.
            val base = permissions.value
            val denied =
                resolveHealthConnectPermissionState(
                    manager = healthConnectManager,
                    context = context,
                )
            permissions.value = base.copy(healthConnect = denied)
        }
    }
}

/*
 * Suspends to recompute only the Health Connect entry of a permission snapshot, then stores the
 * result back in Compose state.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun refreshHealthConnectPermission(
    manager: HealthConnectStepsManager,
    context: Context,
    granted: Set<String>,
    state: MutableState<PermissionSnapshot>,
) {
    // Copying keeps the other entries unchanged; granted counts only if it holds every permission
    // in PERMISSIONS, so a partial grant passes false.
    state.value = state.value.copy(
        healthConnect = resolveHealthConnectPermissionState(
            manager,
            context,
            granted.containsAll(HealthConnectStepsManager.PERMISSIONS),
        ),
    )
}

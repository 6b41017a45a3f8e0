package com.zenladex.ddot

import android.content.Context

/**
 * The Health Connect row's state. [granted] is the result the permission sheet gave; without it the
 * manager is asked. Health Connect missing from the device counts as not granted.
 */
internal suspend fun resolveHealthConnectPermissionState(
    manager: HealthConnectStepsManager,
    context: Context,
    granted: Boolean? = null,
): PermissionState {
    if (manager.availabilityMessage() != null) return PermissionState(label = context.getString(R.string.settings_perm_badge_unavailable), granted = false)
    val isGranted = granted ?: runCatching { manager.hasReadStepsPermission() }.getOrDefault(false)
    return PermissionState(
        label = context.getString(if (isGranted) R.string.device_onboarding_granted else R.string.onboarding_grant_permission),
        granted = isGranted,
    )
}

/*
 * Zero-argument action that requests POST_NOTIFICATIONS through the given launcher. Below API 33
 * (Tiramisu) it does nothing, because that runtime permission exists only from 33.
 */
package com.zenladex.ddot

import android.Manifest
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher

internal class SystemPermissionsNotificationRequest(
    private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

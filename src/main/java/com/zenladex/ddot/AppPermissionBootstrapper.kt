/*
 * Asks for runtime permissions from a composable: notification permission on Android 13 and later,
 * Bluetooth reconnect permissions when the caller requests them, and the full-screen alert screen
 * when lock-screen alerts are on. Each request runs in its own LaunchedEffect, keyed on the
 * current grant state and a saveable "asked" flag, so it launches at most once until that saved
 * state is lost. A notification grant triggers an FCM token refresh and sync.
 */
package com.zenladex.ddot

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.zenladex.ddot.api.AlertSettingsRepository

@Composable
fun AppPermissionBootstrapper(requestBlePermissions: Boolean) {
    val context = LocalContext.current
    var askedNotificationsThisSession by rememberSaveable { mutableStateOf(false) }
    var askedBleThisSession by rememberSaveable { mutableStateOf(false) }
    var askedFullScreenThisSession by rememberSaveable { mutableStateOf(false) }
    // Set only by the prompt callback, so a fresh grant counts at once instead of waiting for the
    // next checkSelfPermission read.
    var notificationGrantedByPrompt by remember { mutableStateOf(false) }

    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            notificationGrantedByPrompt = true
            FcmTokenManager.refreshAndSync(context)
        }
    }
    // The result is ignored; grants are read again through checkSelfPermission on each
    // recomposition.
    val blePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    val hasNotificationPermission = notificationGrantedByPrompt || ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED
    val hasBlePermissions = requiredBleReconnectPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
    val fullScreenPermissionIntent = GlucoseAlertManager.get(context).fullScreenPermissionIntent()
    val lockScreenAlertsEnabled =
        AlertSettingsRepository.get(context).cachedAlertSettings().lockScreenAlert

    LaunchedEffect(hasNotificationPermission, askedNotificationsThisSession) {
        if (hasNotificationPermission) {
            FcmTokenManager.refreshAndSync(context)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !askedNotificationsThisSession) {
            // The flag is set before launching, so a rerun of this effect cannot open a second
            // prompt.
            askedNotificationsThisSession = true
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    LaunchedEffect(requestBlePermissions, hasBlePermissions, askedBleThisSession) {
        if (
            requestBlePermissions &&
            !hasBlePermissions &&
            !askedBleThisSession
        ) {
            askedBleThisSession = true
            blePermissionLauncher.launch(requiredBleReconnectPermissions())
        }
    }

    LaunchedEffect(
        hasNotificationPermission,
        fullScreenPermissionIntent,
        lockScreenAlertsEnabled,
        askedFullScreenThisSession
    ) {
        // For example, with notifications granted, lock-screen alerts on and a non-null intent,
        // the settings screen opens once, then the flag blocks further launches.
        if (
            hasNotificationPermission &&
            lockScreenAlertsEnabled &&
            fullScreenPermissionIntent != null &&
            !askedFullScreenThisSession
        ) {
            askedFullScreenThisSession = true
            context.startActivity(fullScreenPermissionIntent)
        }
    }
}

/**
 * From Android 12 (S), reconnecting needs the scan and connect permissions; earlier versions use
 * fine location instead.
 */
private fun requiredBleReconnectPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

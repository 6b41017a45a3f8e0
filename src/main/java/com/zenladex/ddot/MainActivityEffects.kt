package com.zenladex.ddot

import android.bluetooth.BluetoothManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.DeviceRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Picks the start destination: the language first, then Welcome until signed in, then Home once
 * the welcome flow is complete (or the profile on the server shows it is), else PersonalDetails.
 */
internal suspend fun routeEffect(
    authRepo: AuthRepository,
    startDestination: MutableState<String?>,
    hasCompletedWelcome: State<Boolean>,
    hasLanguageSelected: State<Boolean>
) {
    startDestination.value = when {
        !hasLanguageSelected.value -> "LanguageSelection"
        !authRepo.isAuthenticated() -> "Welcome"
        hasCompletedWelcome.value || authRepo.syncWelcomeStateFromProfile() -> "Home"
        else -> "PersonalDetails"
    }
}

/** Reconnects the stored sensor once, the first time the app starts on Home. */
internal suspend fun startupEffect(
    startDest: String?,
    sensorStatusStore: SensorStatusStore,
    activity: MainActivity,
    bluetoothManager: BluetoothManager?,
    sessionManager: D3BleSessionManager,
    startupReconnectRequested: MutableState<Boolean>,
    deviceRepo: DeviceRepository
) {
    if (startDest != "Home" || startupReconnectRequested.value) return
    startupReconnectRequested.value = true
    runCatching { deviceRepo.refreshStoredDeviceStatus(sensorStatusStore.deviceId) }
    if (!sensorStatusStore.hasReconnectableStoredSensor() || bluetoothManager?.adapter?.isEnabled != true) return
    D3ConnectionForegroundService.start(activity)
    sessionManager.reconnectIfPossible()
}

/** Opens a pending deep link once the signed-in graph is shown, then clears it. */
internal fun navigationEffect(
    navController: NavHostController,
    startDest: String?,
    activity: MainActivity,
    authRepo: AuthRepository
) {
    val target = activity.pendingDeepLink ?: return
    if (startDest != "Home" || !authRepo.isAuthenticated()) return
    activity.pendingDeepLink = null
    DeepLinkRouter.navigate(navController, target)
}

internal fun navHostBuilder(
    navController: NavHostController,
    prefs: DdotPrefs,
    scope: CoroutineScope,
    authRepo: AuthRepository
): NavGraphBuilder.() -> Unit = AppNavGraph(navController, prefs, scope, authRepo)

/*
 * Builds the app's root Compose screen. It collects the language and welcome flags from prefs and
 * lets routeEffect choose a start destination. Only once that destination exists does it host
 * navigation. Repository, BLE session and sensor status singletons are fetched once and kept
 * across recompositions, then handed to the effect helpers. The NavHost is recreated whenever the
 * destination changes.
 */
package com.zenladex.ddot

import android.bluetooth.BluetoothManager
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController

import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.DeviceRepository

internal class MainActivityContent(
    private val prefs: DdotPrefs,
    private val activity: MainActivity
) {
    @Composable
    operator fun invoke() {
        MaterialTheme {
            Surface(modifier = Modifier.fillMaxSize()) {
                // Both flags read false until the flow first emits, so the first frame treats them
                // as unset; the effect on the next launch reruns when either value changes.
                val hasLanguageSelected = prefs.hasSelectedLanguage.collectAsState(initial = false)
                val hasCompletedWelcome = prefs.hasCompletedWelcome.collectAsState(initial = false)
                val authRepo = remember { AuthRepository.get(activity.applicationContext) }
                val deviceRepo = remember { DeviceRepository.get(activity.applicationContext) }
                val sessionManager = remember { D3BleSessionManager.get(activity.applicationContext) }
                val sensorStatusStore = remember { SensorStatusStore.get(activity.applicationContext) }
                val bluetoothManager = remember {
                    activity.applicationContext.getSystemService(BluetoothManager::class.java)
                }
                // Null means no route has been chosen yet; the navigation block below stays empty
                // until routeEffect writes a value here.
                val startDestination = remember { mutableStateOf<String?>(null) }
                // Kept across recompositions so startupEffect can read and update the same flag on
                // every run.
                val startupReconnectRequested = remember { mutableStateOf(false) }
                
                LaunchedEffect(hasLanguageSelected.value, hasCompletedWelcome.value) {
                    routeEffect(authRepo, startDestination, hasCompletedWelcome, hasLanguageSelected)
                }
                
                val startDest = startDestination.value
                // Keyed on startDest, so this effect restarts, cancelling any earlier run, on the
                // initial null and again on each new destination.
                LaunchedEffect(startDest) {
                    startupEffect(startDest, sensorStatusStore, activity, bluetoothManager, sessionManager, 
                        startupReconnectRequested, deviceRepo)
                }
                
                if (startDest != null) {
                    // Rebuild the navigation graph whenever the start destination changes
                    key(startDest) {
                        val navController = rememberNavController()
                        val scope = rememberCoroutineScope()
                        
                        // Reassigned on every recomposition of this block, so the activity holds
                        // the controller of the graph currently shown.
                        activity.navControllerRef = navController
                        
                        // pendingDeepLink is a key, so a changed value seen during recomposition
                        // restarts navigationEffect against the same controller.
                        LaunchedEffect(startDest, activity.pendingDeepLink) {
                            navigationEffect(navController, startDest, activity, authRepo)
                        }
                        
                        NavHost(
                            navController = navController,
                            startDestination = startDest,
                            modifier = Modifier.fillMaxSize(),
                            builder = navHostBuilder(navController, prefs, scope, authRepo)
                        )
                    }
                }
            }
        }
    }
}

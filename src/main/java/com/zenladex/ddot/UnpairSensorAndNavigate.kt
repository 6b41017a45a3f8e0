/*
 * Unpairs a sensor through the coordinator while raising a progress flag. On success it closes the
 * dialog, clears the chosen sensor and opens WatchVideo. On failure it shows a long toast with the
 * error.
 */
package com.zenladex.ddot

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal suspend fun unpairSensorAndNavigate(
    coordinator: SensorUnpairCoordinator,
    snapshot: RemovableSensorSnapshot,
    isRemovingSensor: MutableState<Boolean>,
    navController: NavHostController,
    showRemoveSensorDialog: MutableState<Boolean>,
    removableSensor: MutableState<RemovableSensorSnapshot?>,
    context: Context,
) {
    isRemovingSensor.value = true
    val result = coordinator.unpairSensor(snapshot)
    // The flag is lowered before the result is checked, so progress ends on both success and
    // failure.
    isRemovingSensor.value = false
    if (result.isSuccess) {
        showRemoveSensorDialog.value = false
        removableSensor.value = null
        navController.navigate("WatchVideo") {
            // Home stays on the stack, and launchSingleTop stops a second WatchVideo from being
            // stacked on top.
            popUpTo("Home") { inclusive = false }
            launchSingleTop = true
        }
    }
    // Uses the try-again text when the exception has no message.
    result.exceptionOrNull()?.let {
        Toast.makeText(
            context,
            context.getString(R.string.profile_remove_sensor_failed, it.message ?: context.getString(R.string.profile_try_again)),
            Toast.LENGTH_LONG
        ).show()
    }
}

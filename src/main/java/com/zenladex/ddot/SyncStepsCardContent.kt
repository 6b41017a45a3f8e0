/*
 * Shows a card that asks the user to grant Health Connect step access. It draws inside a caller's
 * ColumnScope. All state is owned by the caller: the card only reads permissionDeniedCount, and it
 * writes errorMessage and hasAttemptedPermissionPrompt. It offers two routes to the permission:
 * launching the system request with the shared PERMISSIONS set, or opening Health Connect's
 * manage-access screen. A failure on that second route is reported through errorMessage.
 */
package com.zenladex.ddot

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenladex.ddot.api.toDisplayMessage

/**
 * The ColumnScope receiver means this can only be called inside a Column; the inner Column adds
 * its own 16dp padding and 10dp spacing between the title, explanation, buttons and hint.
 */
@Composable
internal fun ColumnScope.SyncStepsCardContent(
    healthConnectManager: HealthConnectStepsManager,
    permissionDeniedCount: MutableState<Int>,
    permissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    errorMessage: MutableState<String?>,
    hasAttemptedPermissionPrompt: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Fixed heading; the explanatory text below switches wording once permissionDeniedCount
        // reaches 2.
        Text(
            text = "Allow step access",
            color = Color(0xFF1F2933),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        // After repeated denials the system no longer shows the permission sheet
        Text(
            text = if (permissionDeniedCount.value >= 2) {
                "Android stopped showing the permission sheet. Open Health Connect and turn on step access for D Dot in system permissions."
            } else {
                "We need Health Connect permission to read your Google/phone step data. Once allowed, the app will sync the real step count."
            },
            color = Color(0xFF667085),
            fontSize = 14.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Clears any earlier error and sets hasAttemptedPermissionPrompt before launching, so
            // the flag is already true whenever the permission result comes back.
            Button(
                onClick = {
                    errorMessage.value = null
                    hasAttemptedPermissionPrompt.value = true
                    permissionLauncher.launch(HealthConnectStepsManager.PERMISSIONS)
                },
                colors = ButtonDefaults.buttonColors(containerColor = AccentBlue)
            ) {
                Text("Allow access")
            }
            // openManageAccess is wrapped in runCatching, so an exception from it becomes a
            // readable errorMessage instead of propagating out of the click handler.
            OutlinedButton(
                onClick = {
                    runCatching { healthConnectManager.openManageAccess() }
                        .onFailure { errorMessage.value = it.toDisplayMessage() }
                }
            ) {
                Text("Open Health Connect")
            }
        }
        // The hint comes from the manager and is read again on each recomposition of this card.
        Text(
            text = healthConnectManager.healthConnectSettingsHint(),
            color = Color(0xFF98A2B3),
            fontSize = 12.sp
        )
    }
}

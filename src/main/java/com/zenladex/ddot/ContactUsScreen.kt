/*
 * Shows the support page inside SettingsPage, with a body text and one button that shares the
 * app's diagnostic logs through the system's app picker. A failed share is caught and shown to the
 * user as a toast, so the screen stays open.
 */
package com.zenladex.ddot

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.logging.D3LogShareHelper

/** How to reach support: send the diagnostic logs with your question through any app you pick. */
@Composable
fun ContactUsScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    // Read here, outside the click lambda, because LocalContext.current can only be read during
    // composition; the button's handler captures this value.
    val context = LocalContext.current
    // SettingsPage draws the title bar, and its back action pops this screen off the navigation
    // stack.
    SettingsPage(
        title = stringResource(R.string.profile_menu_contact_us),
        onBack = { navController.popBackStack() },
        modifier = modifier,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Text(
                stringResource(R.string.settings_contact_body),
                color = ProfileTextSecondary,
                fontSize = 14.sp,
            )
            // shareDiagnostics runs inside runCatching, so any exception it throws becomes a long
            // toast instead of crashing the app. The toast shows the exception's message, or the
            // try-again string when the message is null, inside the share-failed text.
            Button(
                onClick = {
                    runCatching { D3LogShareHelper.shareDiagnostics(context) }
                        .onFailure { e ->
                            Toast.makeText(
                                context,
                                context.getString(
                                    R.string.profile_share_logs_failed,
                                    e.message ?: context.getString(R.string.profile_try_again),
                                ),
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SettingsBlue),
            ) { Text(stringResource(R.string.profile_menu_share_logs)) }
        }
    }
}

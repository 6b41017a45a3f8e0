/*
 * Shows the help center page inside SettingsPage, with an export-and-share button, a status line
 * and a link to the Contact us screen. The only writer of exportMessage that this screen has is
 * the export action it is passed to. The line below the button shows it whenever it is non-null.
 * The back arrow pops the navigation stack.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/** The Profile tab's help center: exports the debug report to share, and leads on to Contact us. */
@Composable
fun HelpCenterScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The export manager is looked up once per Context and not on every recomposition.
    val debugExportManager = remember(context) { D3DebugExportManager.get(context) }
    // Null hides the status line, which is the state the screen starts in.
    val exportMessage = remember { mutableStateOf<String?>(null) }

    SettingsPage(
        title = stringResource(R.string.profile_menu_help_center),
        onBack = { navController.popBackStack() },
        modifier = modifier,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            // A new action object is built on every recomposition. It carries the scope, manager,
            // context and the message state.
            Button(
                onClick = HelpCenterExportAction(scope, debugExportManager, context, exportMessage),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SettingsBlue),
            ) { Text(stringResource(R.string.settings_help_share_chooser)) }
            // The message is drawn only when it is not null.
            exportMessage.value?.let {
                Text(it, modifier = Modifier.padding(top = 12.dp), color = ProfileTextSecondary, fontSize = 13.sp)
            }
            // Navigation goes by the route string "ContactUs", which must match a route registered
            // on this NavHostController.
            TextButton(onClick = { navController.navigate("ContactUs") }) {
                Text(stringResource(R.string.profile_menu_contact_us), color = SettingsBlue)
            }
        }
    }
}

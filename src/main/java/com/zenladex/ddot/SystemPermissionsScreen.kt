package com.zenladex.ddot

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.health.connect.client.PermissionController
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/** The Profile tab's system permissions: one row a permission, each asking for it when tapped. */
@Composable
fun SystemPermissionsScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val healthConnectManager = remember(context) { HealthConnectStepsManager.get(context) }
    val notReadYet = PermissionState(label = "", granted = false)
    val permissions = remember { mutableStateOf(PermissionSnapshot(notReadYet, notReadYet, notReadYet, notReadYet, notReadYet, notReadYet)) }
    val widgetMessage = remember { mutableStateOf<String?>(null) }
    val reread: (Any) -> Unit = { scope.launch { permissions.value = readPermissionStates(context) } }
    val bluetoothLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), reread)
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), reread)
    val contactsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), reread)
    val healthConnectLauncher =
        rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
            scope.launch { refreshHealthConnectPermission(healthConnectManager, context, granted, permissions) }
        }
    LaunchedEffect(Unit) { permissions.value = readPermissionStates(context) }

    SettingsPage(
        title = stringResource(R.string.profile_menu_system_permissions),
        onBack = { navController.popBackStack() },
        modifier = modifier,
    ) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                SystemPermissionRows(
                    permissions = permissions,
                    bluetoothLauncher = bluetoothLauncher,
                    notificationLauncher = notificationLauncher,
                    contactsLauncher = contactsLauncher,
                    scope = scope,
                    healthConnectManager = healthConnectManager,
                    context = context,
                    healthConnectLauncher = healthConnectLauncher,
                    widgetMessage = widgetMessage,
                )
            }
        }
        widgetMessage.value?.let {
            Text(it, modifier = Modifier.padding(20.dp), color = ProfileTextSecondary, fontSize = 13.sp)
        }
    }
}

/** One permission: its icon, name and use, its state, and a switch that asks for it. */
@Composable
internal fun PermissionRow(
    icon: ImageVector,
    title: String,
    body: String,
    state: PermissionState,
    onAction: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = SettingsBlue)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(body, color = ProfileTextSecondary, fontSize = 13.sp)
            Text(state.label, color = if (state.granted) SettingsBlue else ProfileTextSecondary, fontSize = 12.sp)
        }
        Switch(checked = state.granted, onCheckedChange = PermissionRowToggle(onAction))
    }
}

/** Reads every permission the screen shows, the widget counting as granted once one is placed. */
internal suspend fun readPermissionStates(context: Context): PermissionSnapshot {
    fun state(granted: Boolean) = PermissionState(
        label = context.getString(if (granted) R.string.device_onboarding_granted else R.string.onboarding_grant_permission),
        granted = granted,
    )
    fun has(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    val widgetIds = AppWidgetManager.getInstance(context)
        .getAppWidgetIds(ComponentName(context, D3GlucoseWidgetProvider::class.java))
    return PermissionSnapshot(
        bluetooth = state(requiredBlePermissions().all(::has)),
        notifications = state(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || has(Manifest.permission.POST_NOTIFICATIONS),
        ),
        contacts = state(has(Manifest.permission.READ_CONTACTS)),
        healthConnect = resolveHealthConnectPermissionState(HealthConnectStepsManager.get(context), context),
        network = state(has(Manifest.permission.INTERNET)),
        lockScreenWidget = state(widgetIds.isNotEmpty()),
    )
}

/** Asks the launcher to pin the glucose widget; false when it can't. */
internal fun requestD3WidgetPin(context: Context): Boolean {
    val manager = AppWidgetManager.getInstance(context)
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        manager.isRequestPinAppWidgetSupported &&
        manager.requestPinAppWidget(ComponentName(context, D3GlucoseWidgetProvider::class.java), null, null)
}

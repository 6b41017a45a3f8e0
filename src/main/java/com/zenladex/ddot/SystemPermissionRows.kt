/*
 * Renders six permission rows in a settings column, separated by thin dividers, each showing the
 * matching field of the shared permission snapshot. The Bluetooth, notification, contacts and
 * Health Connect rows hand their activity-result launcher to a request object that runs on tap,
 * while the network row gets SystemPermissionsEmptyRequest. The widget row asks to pin a widget,
 * records a confirmation or unsupported message, and re-reads all permission states after a delay.
 * Because every row reads permissions.value, any write to that state recomposes the rows with
 * fresh states.
 */
package com.zenladex.ddot

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.SystemPermissionRows(
    permissions: MutableState<PermissionSnapshot>,
    bluetoothLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    contactsLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    healthConnectManager: HealthConnectStepsManager,
    context: Context,
    healthConnectLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    widgetMessage: MutableState<String?>,
) {
    // Request objects are built anew on each recomposition from the launchers passed in, so they
    // always wrap the caller's current launcher.
    PermissionRow(
        icon = Icons.Default.Bluetooth,
        title = stringResource(R.string.settings_perm_bluetooth),
        body = stringResource(R.string.settings_perm_bluetooth_body),
        state = permissions.value.bluetooth,
        onAction = SystemPermissionsBluetoothRequest(bluetoothLauncher),
    )
    HorizontalDivider(thickness = 0.5.dp, color = SettingsDivider)
    PermissionRow(
        icon = Icons.Default.Notifications,
        title = stringResource(R.string.settings_perm_notifications),
        body = stringResource(R.string.settings_perm_notifications_body),
        state = permissions.value.notifications,
        onAction = SystemPermissionsNotificationRequest(notificationLauncher),
    )
    HorizontalDivider(thickness = 0.5.dp, color = SettingsDivider)
    PermissionRow(
        icon = Icons.Default.Contacts,
        title = stringResource(R.string.settings_perm_contacts),
        body = stringResource(R.string.settings_perm_contacts_body),
        state = permissions.value.contacts,
        onAction = SystemPermissionsContactsRequest(contactsLauncher),
    )
    HorizontalDivider(thickness = 0.5.dp, color = SettingsDivider)
    // This request is the only one given the coroutine scope, the Health Connect manager, the
    // context and the shared snapshot state in addition to its launcher.
    PermissionRow(
        icon = Icons.Default.DirectionsWalk,
        title = stringResource(R.string.settings_perm_health),
        body = stringResource(R.string.settings_perm_health_body),
        state = permissions.value.healthConnect,
        onAction = SystemPermissionsHealthConnectRequest(
            scope = scope,
            healthConnectManager = healthConnectManager,
            context = context,
            healthConnectLauncher = healthConnectLauncher,
            permissions = permissions,
        ),
    )
    HorizontalDivider(thickness = 0.5.dp, color = SettingsDivider)
    // Network state is displayed, but the row's action is the empty request rather than a launcher
    // call.
    PermissionRow(
        icon = Icons.Default.Wifi,
        title = stringResource(R.string.settings_perm_network),
        body = stringResource(R.string.settings_perm_network_body),
        state = permissions.value.network,
        onAction = SystemPermissionsEmptyRequest,
    )
    HorizontalDivider(thickness = 0.5.dp, color = SettingsDivider)
    // The boolean from requestD3WidgetPin picks the message: true sets the confirm text, while
    // false sets the unsupported text and also shows a long toast with the manual-setup string.
    PermissionRow(
        icon = Icons.Default.Info,
        title = stringResource(R.string.settings_perm_widget),
        body = stringResource(R.string.settings_perm_widget_body),
        state = permissions.value.lockScreenWidget,
        onAction = {
            val requested = requestD3WidgetPin(context)
            widgetMessage.value = context.getString(
                if (requested) R.string.settings_perm_widget_confirm
                else R.string.settings_perm_widget_unsupported,
            )
            if (!requested) {
                // The toast appears only on the false path, so a successful request sets only
                // widgetMessage.
                Toast.makeText(
                    context,
                    context.getString(R.string.settings_perm_widget_manual),
                    Toast.LENGTH_LONG,
                ).show()
            }
            scope.launch {
                // The 1,500 ms wait is fixed and runs on both paths; it is not tied to the pin
                // outcome, so a change that lands later is missed by this re-read.
                delay(1_500)
                // Replaces the whole snapshot, not just the widget field, so every row recomposes
                // with freshly read states.
                permissions.value = readPermissionStates(context)
            }
        },
    )
}

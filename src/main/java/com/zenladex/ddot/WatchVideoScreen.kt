/*
 * Runs a device onboarding flow in Compose: three illustrated steps advanced by one button, then a
 * permissions page. On that page, rows and a bulk button request Bluetooth, notification, camera
 * and contacts permissions. WatchVideoScreen wires navigation and preference updates into
 * WatchVideoContent, which keeps the step counter and one granted flag per permission in
 * remembered state. Each flag starts from a live check by the Context helpers at the bottom of the
 * file, and the matching activity-result launcher callback overwrites it. The activate button
 * unlocks only when the Bluetooth, notification and network flags are all true; camera and
 * contacts do not gate it.
 */
package com.zenladex.ddot

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Page background color, applied by the outer Box of WatchVideoContent.
 */
private val WatchBg = Color(0xFFF2F5FA)
/**
 * Fill color shared by the step button, the grant-all button and the enabled activate button.
 */
private val WatchBlue = Color(0xFF0A6BA3)

/**
 * Adapts WatchVideoContent to navigation. Activating goes to the "ActivateSensor" route, and any
 * footer tab goes to "Home" with launchSingleTop, so repeated taps reuse the top entry instead of
 * stacking copies. The all-done callback launches markWelcomeCompleted on a main-thread scope only
 * when prefs is non-null, then navigates home without waiting for that coroutine; with null prefs
 * it only navigates.
 */
@Composable
fun WatchVideoScreen(navController: NavHostController, prefs: DdotPrefs? = null, modifier: Modifier = Modifier) {
    WatchVideoContent(userName = rememberCurrentUserName(), profilePhotoUrl = rememberCurrentUserPhotoUrl(), onActivateSensor = { navController.navigate("ActivateSensor") }, onAllDone = { prefs?.let { CoroutineScope(Dispatchers.Main).launch { markWelcomeCompleted(it) } }; navController.navigate("Home") { launchSingleTop = true } }, onFooterTabSelected = { navController.navigate("Home") { launchSingleTop = true } }, modifier = modifier)
}

/**
 * Shows either the illustrated steps (step 0 to 2) or the permission list (step 3 and up) inside a
 * scrolling column, with the bottom bar below it. All state lives in remember rather than saved
 * state, so recreating the composable restarts at step 0 and re-reads every flag from the system.
 */
@Composable
fun WatchVideoContent(
    userName: String,
    profilePhotoUrl: String? = null,
    onActivateSensor: () -> Unit,
    onAllDone: () -> Unit,
    onFooterTabSelected: (HomeTab) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Values 0, 1 and 2 pick an illustration; each button tap adds one, and reaching 3 swaps in
    // the permissions page. Nothing here decrements it.
    var step by remember { mutableStateOf(0) }
    // Initial values come from live permission checks, so a permission granted earlier already
    // shows as granted.
    var bluetoothGranted by remember { mutableStateOf(context.hasBluetoothPermissions()) }
    var notificationsGranted by remember { mutableStateOf(context.hasNotificationPermission()) }
    var cameraGranted by remember { mutableStateOf(context.hasCameraPermission()) }
    var contactsGranted by remember { mutableStateOf(context.hasContactsPermission()) }
    // Has no system check; it starts true, and its row toggle and the grant-all button only set it
    // true again.
    var networkGranted by remember { mutableStateOf(true) }
    // Gates the activate button. Camera and contacts are left out, so declining them still allows
    // activation.
    val allPermissionsGranted = bluetoothGranted && notificationsGranted && networkGranted

    // The result map is keyed by permission name, and a missing key falls back to a fresh check.
    // Example: on API 31+, if SCAN is granted and CONNECT is denied, all() yields false and the
    // row stays not granted.
    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        bluetoothGranted = requiredBluetoothPermissions().all { permission ->
            results[permission] ?: context.hasPermission(permission)
        }
    }
    // Only launched on API 33 and up, where POST_NOTIFICATIONS is a runtime permission.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> notificationsGranted = granted }
    // The camera and contacts launchers each write only their own flag, which never feeds
    // allPermissionsGranted.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> cameraGranted = granted }
    val contactsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> contactsGranted = granted }
    // Receives the combined request from the grant-all button and updates every flag from one
    // result map.
    val grantAllPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        bluetoothGranted = requiredBluetoothPermissions().all { permission ->
            results[permission] ?: context.hasPermission(permission)
        }
        // Below API 33 this key is never requested, so the fallback check supplies the value, and
        // it returns true there.
        notificationsGranted = results[Manifest.permission.POST_NOTIFICATIONS] ?: context.hasNotificationPermission()
        cameraGranted = results[Manifest.permission.CAMERA] ?: context.hasCameraPermission()
        contactsGranted = results[Manifest.permission.READ_CONTACTS] ?: context.hasContactsPermission()
    }

    Box(modifier = modifier.fillMaxSize().background(WatchBg), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives this scrolling column whatever height the bottom bar leaves,
            // keeping the bar fixed below while the content scrolls.
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                val subtitleOnboardingStep = stringResource(R.string.device_onboarding_subtitle)
                PageHeader(userName = userName, subtitle = subtitleOnboardingStep, profilePhotoUrl = profilePhotoUrl, modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp))
        // Steps 0 to 2 share one layout; only the image and the button label change.
        if (step < 3) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Step 0 maps to the first drawable, 1 to the second, and 2 (the else branch) to
                // the third.
                val illustration = when (step) { 0 -> R.drawable.onboarding_step_1; 1 -> R.drawable.onboarding_step_2; else -> R.drawable.onboarding_step_3 }
                Box(modifier = Modifier.widthIn(max = 322.dp).fillMaxWidth().height(322.dp), contentAlignment = Alignment.Center) {
                    Image(painter = painterResource(illustration), contentDescription = null, modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(20.dp)).background(Color.White, RoundedCornerShape(20.dp)), contentScale = ContentScale.Fit)
                }
                // A tap on step 2 sets step to 3, which recomposes into the permissions branch.
                Button(onClick = { step += 1 }, modifier = Modifier.widthIn(max = 322.dp).fillMaxWidth().padding(top = 24.dp).height(56.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = WatchBlue)) {
                    // Steps 0 and 1 show the next label; step 2 shows the continue-to-permissions
                    // label.
                    Text(if (step < 2) stringResource(R.string.device_onboarding_next) else stringResource(R.string.device_onboarding_continue_permissions), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            Column(modifier = Modifier.padding(bottom = 100.dp)) {
                Text(stringResource(R.string.device_onboarding_permissions_title), modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = Color(0xFF353535), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Requests the whole Bluetooth set for this API level; the callback marks the row
                // granted only if every permission in the set is granted.
                PermissionRowUi(
                    title = stringResource(R.string.device_perm_bluetooth),
                    purpose = stringResource(R.string.device_perm_bluetooth_desc),
                    granted = bluetoothGranted,
                    onToggle = { bluetoothPermissionLauncher.launch(requiredBluetoothPermissions()) }
                )
                // Before API 33 notifications need no runtime grant, so the toggle sets the flag
                // directly instead of launching a request.
                PermissionRowUi(
                    title = stringResource(R.string.device_perm_notifications),
                    purpose = stringResource(R.string.device_perm_notifications_desc),
                    granted = notificationsGranted,
                    onToggle = {
                        if (Build.VERSION.SDK_INT >= 33) {
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            notificationsGranted = true
                        }
                    }
                )
                // Shares notificationsGranted with the row above, so both rows always show the
                // same state. Its toggle opens this app's system notification settings and does
                // not change the flag itself.
                PermissionRowUi(
                    title = stringResource(R.string.device_perm_alarm),
                    purpose = stringResource(R.string.device_perm_alarm_desc),
                    granted = notificationsGranted,
                    onToggle = { context.openAppNotificationSettings() }
                )
                PermissionRowUi(
                    title = stringResource(R.string.device_perm_camera),
                    purpose = stringResource(R.string.device_perm_camera_desc),
                    granted = cameraGranted,
                    onToggle = { cameraPermissionLauncher.launch(Manifest.permission.CAMERA) }
                )
                PermissionRowUi(
                    title = stringResource(R.string.device_perm_contacts),
                    purpose = stringResource(R.string.device_perm_contacts_desc),
                    granted = contactsGranted,
                    onToggle = { contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS) }
                )
                // Network access has no runtime request here; the toggle just sets the flag.
                PermissionRowUi(
                    title = stringResource(R.string.device_perm_network),
                    purpose = stringResource(R.string.device_perm_network_desc),
                    granted = networkGranted,
                    onToggle = { networkGranted = true }
                )
                // Fires every request in one tap. The results arrive together through one launcher
                // callback, which updates each flag.
                Button(
                    onClick = {
                        val permissions = requiredBluetoothPermissions().toMutableList()
                        if (Build.VERSION.SDK_INT >= 33) {
                            // Added only on API 33+. Earlier levels mark notifications granted at
                            // once, matching hasNotificationPermission.
                            permissions += Manifest.permission.POST_NOTIFICATIONS
                        } else {
                            notificationsGranted = true
                        }
                        permissions += Manifest.permission.CAMERA
                        permissions += Manifest.permission.READ_CONTACTS
                        grantAllPermissionLauncher.launch(permissions.toTypedArray())
                        networkGranted = true
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).height(56.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = WatchBlue)
                ) { Text(stringResource(R.string.onboarding_grant_permission)) }
                // Enabled only while allPermissionsGranted holds. When disabled, it uses the
                // disabled container color here and the alternate label color on the next line.
                Button(onClick = onActivateSensor, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp).height(56.dp), enabled = allPermissionsGranted, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = WatchBlue, disabledContainerColor = Color(0x33777777))) {
                    Text(stringResource(R.string.device_onboarding_activate), color = if (allPermissionsGranted) Color.White else Color(0xFF8F8F94), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
            }
            // The bar always highlights the Add tab; whichever tab is tapped is passed to
            // onFooterTabSelected.
            BottomNavigationBar(selectedTab = HomeTab.Add, onTabSelected = onFooterTabSelected)
        }
    }
}

/**
 * Renders one permission as a card with a title, status label, switch and purpose text. The switch
 * is driven entirely by granted: its new value is ignored, and any flip, on or off, only calls
 * onToggle. The switch therefore moves only once the caller updates the flag. Tapping a granted
 * row calls onToggle again rather than revoking anything.
 */
@Composable
private fun PermissionRowUi(title: String, purpose: String, granted: Boolean, onToggle: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(if (granted) stringResource(R.string.device_onboarding_granted) else stringResource(R.string.device_onboarding_not_set), color = if (granted) Color(0xFF33B267) else Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.width(8.dp))
                Switch(checked = granted, onCheckedChange = { onToggle() })
            }
            Text(purpose, modifier = Modifier.padding(top = 6.dp), color = Color.Gray, fontSize = 13.sp)
        }
    }
}

/**
 * Previews the first onboarding step with stub callbacks, so no prefs or navigation controller are
 * needed.
 */
@Preview(showBackground = true)
@Composable
fun WatchVideoContentPreview() { MaterialTheme { WatchVideoContent(userName = "Friend", onActivateSensor = {}, onAllDone = {}) } }

/**
 * API 31 (S) and up need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older levels ask for
 * ACCESS_FINE_LOCATION instead, which Bluetooth scanning required there. The same array drives
 * both the requests and the all() checks.
 */
private fun requiredBluetoothPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * True only if every permission for the current API level is granted; on API 31+ that means both
 * Bluetooth permissions.
 */
private fun Context.hasBluetoothPermissions(): Boolean = requiredBluetoothPermissions().all { permission -> ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED }

private fun Context.hasCameraPermission(): Boolean = hasPermission(Manifest.permission.CAMERA)

private fun Context.hasContactsPermission(): Boolean = hasPermission(Manifest.permission.READ_CONTACTS)

/**
 * Returns true below API 33, where the permission is not a runtime one, so those devices always
 * start with notifications granted.
 */
private fun Context.hasNotificationPermission(): Boolean =
    Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

/**
 * Shared check behind the camera and contacts helpers, and the fallback when a launcher result
 * lacks a key.
 */
private fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * On API 26+ this opens the app's notification settings page, passing the package as an extra.
 * Older levels fall back to the app details page addressed by a package URI.
 * FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the receiver is not an Activity context.
 */
private fun Context.openAppNotificationSettings() {
    val intent = if (Build.VERSION.SDK_INT >= 26) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    } else {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:$packageName"))
    }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

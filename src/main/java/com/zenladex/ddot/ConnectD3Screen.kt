/*
 * Builds the Compose screen that finds a Bluetooth sensor and connects to it. The screen reads
 * state from a ConnectD3ViewModel and passes permission and Bluetooth-enable results back to it.
 * It also collects the view model's side effects through a collector that holds both activity
 * launchers and the NavHostController. While a factory-code prompt is pending, a code-entry page
 * replaces the whole screen. Otherwise ConnectD3Content draws a list: a header, a summary of the
 * scanned sensor, and then either a setup card or the scan status, the found devices and a Refresh
 * button. Every composable below the screen takes plain values and callbacks, so each state change
 * goes back through the view model.
 */
package com.zenladex.ddot

import android.Manifest
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay

/**
 * BleBg is private, so only this file uses it, for the backgrounds of its two full-screen layouts.
 * The blue and muted colors are internal so other composables in the module can share them.
 */
private val BleBg = Color(0xFFF2F5FA)
internal val BleBlue = Color(0xFF0A6BA3)
internal val BleMuted = Color(0xFF6B7280)

@Composable
fun ConnectD3Screen(
    navController: NavHostController,
    requireFactoryCodeBeforeConnect: Boolean = false,
    modifier: Modifier = Modifier,
    vm: ConnectD3ViewModel = viewModel()
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // state makes every composable that reads uiState below recompose.
    val uiState by vm.uiState.collectAsStateWithLifecycle()

    // Keyed on the flag, so the effect runs on first composition and runs again only when the
    // caller passes a different value. The view model therefore always gets the current setting.
    LaunchedEffect(requireFactoryCodeBeforeConnect) {
        vm.configureRequireFactoryCodeBeforeConnect(requireFactoryCodeBeforeConnect)
    }

    // The contract returns a map from each permission to whether it was granted. all { it } passes
    // true only if every entry is true, so one denial gives false. An empty map also gives true,
    // because all() is true on an empty collection.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { result ->
            vm.onPermissionsResult(result.values.all { it })
        }
    )

    // The activity's result code and data are not read. onBluetoothEnableResult takes no argument,
    // so no information about whether Bluetooth was turned on is passed from here.
    val bluetoothEnableLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { vm.onBluetoothEnableResult() }
    )

    // The collector captures both launchers, so they are created first. All three are registered
    // before the early return below, so they stay in the composition in both branches. Keying on
    // vm restarts collection only if a different view model instance is supplied.
    LaunchedEffect(vm) {
        vm.sideEffects.collect(ConnectD3ScreenEffectCollector(permissionLauncher, bluetoothEnableLauncher, navController))
    }

    // In this branch the system back press dismisses the prompt instead of leaving the screen. The
    // BackHandler inside ConnectD3Content is not composed here, so it cannot pop the back stack.
    if (uiState.showFactoryCodePrompt) {
        BackHandler {
            vm.onDismissFactoryCode()
        }
        // The label falls back to "this sensor" when there is no pending device, its displayName
        // is null, or the name is blank. For example, a name of "  " gives "this sensor".
        BleSelectFactoryCodePage(
            deviceLabel = uiState.pendingFactoryCodeDevice?.displayName?.takeIf { it.isNotBlank() }
                ?: "this sensor",
            factoryCode = uiState.factoryCodeInput,
            errorMessage = uiState.factoryCodeError,
            onFactoryCodeChange = vm::onFactoryCodeInputChange,
            onConfirm = vm::onConfirmFactoryCode,
            onBack = vm::onDismissFactoryCode,
            modifier = modifier
        )
        // Returning here means the device list is not composed at all while the prompt is up.
        return
    }

    // Every argument is a plain value read from uiState or a view model callback. onBack tells the
    // view model first and only then pops the navigation back stack.
    ConnectD3Content(
        devices = uiState.visibleDevices,
        isScanning = uiState.isScanning,
        isConnecting = uiState.isConnecting,
        activeDeviceId = uiState.activeVisibleDeviceId,
        errorMessage = uiState.errorMessage,
        hasBlePermission = uiState.hasBlePermission,
        isBluetoothEnabled = uiState.isBluetoothEnabled,
        targetSerialSuffix = uiState.targetSerialSuffix,
        displaySerial = uiState.displaySerial,
        scannedPayload = uiState.lastQrPayload,
        factoryCode = uiState.factoryCodeDisplay,
        bleStatus = when {
            // A missing permission and Bluetooth being off both give the same label. "Configured"
            // appears only when both checks pass.
            !uiState.hasBlePermission -> "Needs setup"
            !uiState.isBluetoothEnabled -> "Needs setup"
            else -> "Configured"
        },
        sensorStatus = uiState.statusLabel,
        handshakeStep = uiState.bleSession.handshakeStep,
        warmupRemaining = uiState.warmupRemainingText,
        connectedAddress = uiState.connectedAddress,
        expiresAt = uiState.expiresAt,
        canUseScannedSensor = uiState.canUseScannedSensor,
        scannedSerial = uiState.scannedSerial,
        onBack = {
            vm.onBackFromScreen()
            navController.popBackStack()
        },
        onGrantPermissions = vm::onGrantPermissionsClicked,
        onEnableBluetooth = vm::onEnableBluetoothClicked,
        onRefresh = vm::onRefreshScan,
        onUseScannedSensor = vm::switchToScannedSensorTarget,
        onSelectDevice = { device -> vm.onSelectDevice(device) },
        modifier = modifier
    )
}

/**
 * A stateless page for entering the code. The caller owns the text, receives each edit through
 * onFactoryCodeChange, and decides on confirm. The length checks count characters. The numeric
 * password keyboard type only selects the keyboard, so whether the stored text is all digits
 * depends on what the caller accepts.
 */
@Composable
private fun BleSelectFactoryCodePage(
    deviceLabel: String,
    factoryCode: String,
    errorMessage: String?,
    onFactoryCodeChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so the same requester survives recomposition and stays attached to the text field
    // through the focusRequester modifier.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on Unit, so this runs once each time the page enters composition. It waits 200 ms,
    // focuses the field, then asks for the keyboard. If there is no keyboard controller, only
    // focus is requested.
    LaunchedEffect(Unit) {
        delay(200)
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BleBg),
        contentAlignment = Alignment.TopStart
    ) {
        // imePadding shrinks the column while the keyboard is shown, and verticalScroll lets the
        // field and buttons be scrolled back into view on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(40.dp))

            Text(
                "Enter factory code",
                fontSize = 24.sp,
                color = Color.Black,
                fontWeight = FontWeight.Bold
            )

            Text(
                "Enter the 4-digit factory code from your sensor package to activate $deviceLabel.",
                fontSize = 16.sp,
                color = Color.Gray,
                modifier = Modifier.padding(top = 8.dp)
            )

            Spacer(Modifier.height(20.dp))

            // Only a non-null, non-blank message is shown. An empty or whitespace-only error takes
            // no space.
            errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
                Text(
                    text = message,
                    fontSize = 14.sp,
                    color = Color(0xFFD13B2C),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp)
                )
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(
                        "Factory code (4 digits)",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                    // onDone confirms only at exactly four characters, the same rule that enables
                    // the Confirm button. Pressing Done on the keyboard therefore cannot skip the
                    // button's check. Typing "123" and pressing Done does nothing.
                    OutlinedTextField(
                        value = factoryCode,
                        onValueChange = onFactoryCodeChange,
                        placeholder = {
                            Text("Enter 4-digit code", color = Color.LightGray)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                            .focusRequester(focusRequester),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { if (factoryCode.length == 4) onConfirm() }
                        ),
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = BleBlue,
                            unfocusedBorderColor = Color(0xFFE5E8EF),
                            focusedContainerColor = Color.White,
                            unfocusedContainerColor = Color.White
                        )
                    )

                    // Enabled only when the text is exactly four characters long. "123" leaves the
                    // button disabled, shown in BleBlue at 45% opacity, and "1234" enables it.
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 20.dp)
                            .height(54.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = BleBlue,
                            disabledContainerColor = BleBlue.copy(alpha = 0.45f)
                        ),
                        enabled = factoryCode.length == 4
                    ) {
                        Text("Confirm", fontWeight = FontWeight.Bold)
                    }

                    // ConnectD3Screen passes the same dismiss callback here and to its
                    // BackHandler, so this button and the system back press do the same thing.
                    TextButton(
                        onClick = onBack,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp)
                    ) {
                        Text("Back", fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(Modifier.height(48.dp))
        }
    }
}

/**
 * A stateless body for the screen, also used by the preview. Items are added top to bottom. The
 * builder returns early when setup is missing, so later items are left out. The final Refresh
 * button appears only once permission is granted and Bluetooth is on.
 */
@Composable
fun ConnectD3Content(
    devices: List<BleDeviceUi>,
    isScanning: Boolean,
    isConnecting: Boolean,
    activeDeviceId: String?,
    errorMessage: String?,
    hasBlePermission: Boolean,
    isBluetoothEnabled: Boolean,
    targetSerialSuffix: String?,
    displaySerial: String? = null,
    scannedPayload: String? = null,
    factoryCode: String? = null,
    bleStatus: String,
    sensorStatus: String,
    handshakeStep: String?,
    warmupRemaining: String?,
    connectedAddress: String?,
    expiresAt: String?,
    canUseScannedSensor: Boolean,
    scannedSerial: String?,
    onBack: () -> Unit,
    onGrantPermissions: () -> Unit,
    onEnableBluetooth: () -> Unit,
    onRefresh: () -> Unit,
    onUseScannedSensor: () -> Unit,
    onSelectDevice: (BleDeviceUi) -> Unit,
    modifier: Modifier = Modifier
) {
    // Both values are read during composition and used only for the header avatar.
    val currentUserName = rememberCurrentUserName()
    val profilePhotoUrl = rememberCurrentUserPhotoUrl()
    // Handles the system back press while the list is shown. In ConnectD3Screen the callback
    // notifies the view model and then pops the back stack.
    BackHandler(onBack = onBack)
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(BleBg),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Connect D3", fontSize = 24.sp, color = Color.Black, fontWeight = FontWeight.Bold)
                    Text("Scannable sensors for this connection", fontSize = 14.sp, color = BleMuted)
                }
                AppProfileAvatar(
                    imageModel = profilePhotoUrl,
                    fullName = currentUserName,
                    contentDescription = currentUserName,
                    modifier = Modifier.size(48.dp)
                )
            }
        }

        item {
            ScanSummaryCard(
                displaySerial = displaySerial,
                factoryCode = factoryCode,
                payload = scannedPayload,
                bleStatus = bleStatus,
                sensorStatus = sensorStatus,
                handshakeStep = handshakeStep,
                warmupRemaining = warmupRemaining,
                connectedAddress = connectedAddress,
                disposalMessage = expiresAt,
                canUseScannedSensor = canUseScannedSensor,
                scannedSerial = scannedSerial,
                onUseScannedSensor = onUseScannedSensor
            )
        }

        // return@LazyColumn leaves the item builder, so without permission the list ends after the
        // summary card. Because this check comes first, a user missing both permission and
        // Bluetooth sees only this card.
        if (!hasBlePermission) {
            item {
                PermissionCard(
                    title = "Allow Bluetooth access",
                    body = "We use Bluetooth Scan and Connect to find this screen's live sensor.",
                    actionLabel = "Allow Bluetooth",
                    onAction = onGrantPermissions
                )
            }
            return@LazyColumn
        }

        // Reached only with permission granted. With Bluetooth off, the list again stops after the
        // setup card: there is no status card, device list or Refresh button.
        if (!isBluetoothEnabled) {
            item {
                PermissionCard(
                    title = "Turn on Bluetooth",
                    body = "Bluetooth is off. Turn it on so we can scan for the real sensor.",
                    actionLabel = "Turn on Bluetooth",
                    onAction = onEnableBluetooth
                )
            }
            return@LazyColumn
        }

        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The heading depends only on isScanning. Whether any devices were found does
                    // not change it.
                    Text(
                        if (isScanning) "Scanning for target sensor..." else "Sensor ready",
                        fontSize = 16.sp,
                        color = Color.Black,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Uses the first non-null value in order: targetSerialSuffix, then
                    // displaySerial, then a generic sentence. For example, a null suffix with
                    // displaySerial "D3-PREVIEW" shows "Scanning for sensor D3-PREVIEW".
                    Text(
                        targetSerialSuffix?.let { "Looking for serial %$it" }
                            ?: displaySerial?.let { "Scanning for sensor $it" }
                            ?: "Looking for the sensor tied to this screen.",
                        fontSize = 13.sp,
                        color = Color.Gray
                    )
                    // Same rule as on the code page: a blank or null error shows nothing.
                    errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
                        Text(
                            text = message,
                            fontSize = 13.sp,
                            color = Color(0xFFB42318),
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFFFF1F0), RoundedCornerShape(12.dp))
                                .padding(12.dp)
                        )
                    }
                }
            }
        }

        // There are three cases. An empty list while scanning shows a spinner placeholder. An
        // empty list when not scanning shows an empty-state card with its own Refresh button. Any
        // devices produce one row each, whatever the scanning flag is.
        if (devices.isEmpty() && isScanning) {
            item { LoadingDevicePlaceholder() }
        } else if (devices.isEmpty()) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(18.dp))
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        "No target sensor found yet.",
                        fontSize = 15.sp,
                        color = Color.Black,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Keep the sensor active and nearby. Scanning stays fixed to the QR payload serial.",
                        fontSize = 13.sp,
                        color = Color.Gray
                    )
                    PrimaryButton(
                        text = "Refresh",
                        onClick = onRefresh,
                        fillMaxWidth = true
                    )
                }
            }
        } else {
            // The key joins the identifier with the activation serial, using an empty string for
            // null. The same address with two serials gets two distinct keys, such as "AA:BB|S1"
            // and "AA:BB|". LazyColumn requires keys to be unique within the list.
            itemsIndexed(
                items = devices,
                key = { _, device ->
                    "${device.identifier}|${device.activationSerial.orEmpty()}"
                }
            ) { index, device ->
                BleDeviceRow(
                    device = device,
                    rank = index + 1,
                    isFirst = index == 0,
                    isConnecting = isConnecting && device.identifier == activeDeviceId,
                    onClick = { onSelectDevice(device) }
                )
            }
        }

        // This trailing Refresh button is added whenever the builder gets this far, after the
        // status card and the device area.
        item {
            PrimaryButton(onClick = onRefresh, text = "Refresh", modifier = Modifier.height(55.dp))
        }
    }
}

/**
 * Full-width blue action button of this screen.
 */
@Composable
private fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fillMaxWidth: Boolean = true
) {
    // fillMaxWidth is added at the end of the caller's chain. The list's Refresh button therefore
    // becomes height(55.dp) followed by fillMaxWidth().
    Button(
        onClick = onClick,
        modifier = if (fillMaxWidth) modifier.fillMaxWidth() else modifier,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BleBlue)
    ) {
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/**
 * Shown while scanning with nothing found yet.
 */
@Composable
private fun LoadingDevicePlaceholder() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(18.dp))
            .padding(20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner and text match the connecting indicator in BleDeviceRow. The text comes from
        // a string resource rather than a literal.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = BleBlue, strokeWidth = 2.dp)
        Text(stringResource(R.string.connect_d3_searching), fontSize = 14.sp, color = BleMuted, modifier = Modifier.padding(start = 12.dp))
    }
}

/**
 * The title gets the strongest-signal suffix only when the device is an aggregated target and is
 * the first row. An aggregated device at index 0 reads "Name · strongest nearby signal", the same
 * device at index 1 reads just "Name", and a non-aggregated device never gets the suffix.
 */
@Composable
internal fun BleDeviceRow(
    device: BleDeviceUi,
    rank: Int = 1,
    isFirst: Boolean = false,
    isConnecting: Boolean = false,
    onClick: () -> Unit
) {
    val displayName = if (device.isAggregatedTarget) {
        "${device.displayName}${if (isFirst) " · strongest nearby signal" else ""}"
    } else {
        device.displayName
    }

    // Clicks are turned off only on the row that is currently connecting, so tapping it again does
    // not call onSelectDevice twice. Other rows stay clickable.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isConnecting, onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(Color(0xFFE8F4FC), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.BluetoothSearching,
                    contentDescription = null,
                    tint = BleBlue
                )
            }

            Column(modifier = Modifier.padding(start = 14.dp)) {
                Text(displayName, fontSize = 16.sp, color = Color.Black, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                // An aggregated target shows a fixed explanation instead of its identifier,
                // because it stands for several candidates rather than one address.
                Text(
                    text = if (device.isAggregatedTarget) {
                        "Android will try the nearest D3 candidates automatically"
                    } else {
                        device.identifier
                    },
                    fontSize = 12.sp,
                    color = BleMuted
                )
                // The signal value is shown unchanged. For example, rssi -46 reads "RSSI -46 dBm".
                Text("RSSI ${device.rssi} dBm", fontSize = 12.sp, color = BleMuted)
                // The badge appears only for the device flagged as the stored target, in addition
                // to the normal subtitle.
                if (device.isStoredTarget) {
                    Text(
                        "Matches your stored sensor",
                        fontSize = 12.sp,
                        color = BleBlue,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // The weighted spacer takes the remaining width and pushes the trailing indicator to
            // the right edge.
            Spacer(Modifier.weight(1f))

            // While connecting, the spinner replaces the chevron, matching the disabled click
            // above.
            if (isConnecting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = BleBlue,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = BleMuted
                )
            }
        }
    }
}

/**
 * A generic setup card. The content uses it for both the permission request and the Bluetooth-on
 * request, and only the texts and the action differ.
 */
@Composable
internal fun PermissionCard(
    title: String,
    body: String,
    actionLabel: String,
    onAction: () -> Unit
) {
    // The card fills the width, and its single button also fills the width, so the action spans
    // the card.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(title, fontSize = 18.sp, color = Color.Black, fontWeight = FontWeight.SemiBold)
            Text(body, fontSize = 14.sp, color = BleMuted)
            Button(
                onClick = onAction,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BleBlue)
            ) {
                Text(actionLabel, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Always shown, even before setup is complete. The three pills always appear, using "--" for
 * missing values. Each labelled line appears only for a non-blank value. Disposal and the QR
 * payload may wrap to two lines, and every other line is cut with an ellipsis after one.
 */
@Composable
internal fun ScanSummaryCard(
    displaySerial: String?,
    factoryCode: String?,
    payload: String?,
    bleStatus: String,
    sensorStatus: String,
    handshakeStep: String?,
    warmupRemaining: String?,
    connectedAddress: String?,
    disposalMessage: String?,
    canUseScannedSensor: Boolean,
    scannedSerial: String?,
    onUseScannedSensor: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Scanned Sensor", fontSize = 17.sp, color = Color.Black, fontWeight = FontWeight.SemiBold)
            // For example, a null serial, factory code "1234" and status "Configured" give the
            // pills "SN: --", "Factory: 1234" and "BLE: Configured".
            SummaryPillRow(
                listOf(
                    "SN: ${displaySerial ?: "--"}",
                    "Factory: ${factoryCode ?: "--"}",
                    "BLE: $bleStatus"
                )
            )
            SummaryLine(label = "Sensor Status", value = sensorStatus)
            // isNullOrBlank declares a contract, so inside each of these branches the checked
            // value is smart-cast to a non-null String and can be passed directly.
            if (!handshakeStep.isNullOrBlank()) {
                SummaryLine(label = "Stage", value = handshakeStep)
            }
            if (!warmupRemaining.isNullOrBlank()) {
                SummaryLine(label = "Warm-up Remaining", value = warmupRemaining)
            }
            if (!connectedAddress.isNullOrBlank()) {
                SummaryLine(label = "BLE Address", value = connectedAddress)
            }
            // The content passes its expiresAt value as disposalMessage, so this line shows that
            // text under the Disposal label.
            if (!disposalMessage.isNullOrBlank()) {
                SummaryLine(label = "Disposal", value = disposalMessage, maxLines = 2)
            }
            if (!payload.isNullOrBlank()) {
                SummaryLine(label = "QR Payload", value = payload, maxLines = 2)
            }
            // The button appears only when canUseScannedSensor is true. The label appends
            // scannedSerial when there is one; a null serial leaves only the trailing space after
            // "Sensor".
            if (canUseScannedSensor) {
                Button(
                    onClick = onUseScannedSensor,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = BleBlue)
                ) {
                    Text("Use Scanned Sensor ${scannedSerial ?: ""}")
                }
            }
        }
    }
}

/**
 * Each value gets weight 1f, so three values split the width evenly after two 8 dp gaps. Long text
 * wraps to two lines and then ends with an ellipsis.
 */
@Composable
private fun SummaryPillRow(values: List<String>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        values.forEach { value ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(Color(0xFFEAF4FB), RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 10.dp)
            ) {
                Text(
                    value,
                    fontSize = 12.sp,
                    color = BleBlue,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Shows a small muted label above a bold value. The value is cut with an ellipsis after maxLines,
 * which is one line unless the caller asks for more.
 */
@Composable
private fun SummaryLine(
    label: String,
    value: String,
    maxLines: Int = 1
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, fontSize = 11.sp, color = BleMuted, fontWeight = FontWeight.Medium)
        Text(
            value,
            fontSize = 14.sp,
            color = Color.Black,
            fontWeight = FontWeight.SemiBold,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The preview grants permission, turns Bluetooth on and is not scanning, so it reaches the status
 * card and the device list. Its single device is both aggregated and stored and sits at index 0,
 * so the row shows the strongest-signal suffix, the explanation text and the stored-sensor badge.
 * canUseScannedSensor is false, so the summary card has no Use button.
 */
@Preview(showBackground = true)
@Composable
private fun ConnectD3Preview() {
    MaterialTheme {
        ConnectD3Content(
            devices = listOf(
                BleDeviceUi(
                    displayName = "Ddot D3 Target Sensor",
                    identifier = "AA:BB:CC:DD:EE:FF",
                    activationSerial = "D3-PREVIEW",
                    rssi = -46,
                    isAggregatedTarget = true,
                    isStoredTarget = true
                )
            ),
            isScanning = false,
            isConnecting = false,
            activeDeviceId = null,
            errorMessage = null,
            hasBlePermission = true,
            isBluetoothEnabled = true,
            targetSerialSuffix = "D3-PREVIEW",
            displaySerial = "D3-PREVIEW",
            factoryCode = "12345678901234",
            bleStatus = "Configured",
            sensorStatus = "Warming up",
            handshakeStep = "AUTH_OK",
            warmupRemaining = "24m 50s",
            connectedAddress = "AA:BB:CC:DD:EE:FF",
            expiresAt = "Not ready yet. Expected disposal in ~162m.",
            canUseScannedSensor = false,
            scannedSerial = "D3-PREVIEW",
            onBack = {},
            onGrantPermissions = {},
            onEnableBluetooth = {},
            onRefresh = {},
            onUseScannedSensor = {},
            onSelectDevice = {}
        )
    }
}

/*
 * Drives the Bluetooth LE screen that finds a D3 sensor and connects to it, and exposes the result
 * as one immutable UI state plus one-shot side effects. Scan results arrive on the scanner
 * callback and are moved to the main thread. There they are filtered against the target serial,
 * merged into a local device list, and republished as visible devices, which may trigger an
 * automatic connect. A collector on the BLE session flow re-derives serial, status and warm-up
 * fields from the sensor store on every session change. The same collector advances or resets the
 * pending connection as sessions connect, fail or disconnect. A broadcast receiver and the
 * permission and enable callbacks re-check the environment and restart scanning once pairing has
 * been prepared.
 */
package com.zenladex.ddot

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenladex.ddot.api.ServerTimeProvider
import com.zenladex.ddot.api.toDisplayMessage
import com.zenladex.ddot.logging.DDotAuditLogger
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val tag = "ConnectD3"

class ConnectD3ViewModel(
    application: Application,
    private val bleSessionManager: D3BleSessionManager,
    private val sensorStatusStore: SensorStatusStore,
    private val guidedEntry: D3GuidedEntryCoordinator
) : AndroidViewModel(application) {

    /**
     * The single coroutine that refreshes the warm-up countdown each second; manageWarmupTicker
     * starts it and stops it.
     */
    private var warmupTickerJob: Job? = null

    private val appContext = application.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * Null when the device has no Bluetooth hardware or service; every scan path checks it with
     * the safe-call operator.
     */
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    /**
     * Working list of scanned devices keyed by identifier. It is only changed on the main thread
     * because both scan callbacks hop to Dispatchers.Main.immediate first, and it is republished
     * through publishVisibleDevices after each change.
     */
    private val discoveredDevices = mutableListOf<BleDeviceUi>()

    /**
     * The same callback instance is passed to both startScan and stopScan, so the scanner can
     * match and stop the running scan.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Scanner callbacks may arrive off the main thread. Relaunching on the main dispatcher
            // serializes access to discoveredDevices and the state updates.
            viewModelScope.launch(Dispatchers.Main.immediate) {
                onLeScanResult(result)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            viewModelScope.launch(Dispatchers.Main.immediate) {
                Log.e(tag, "scan failed errorCode=$errorCode")
                _state.update {
                    it.copy(
                        isScanning = false,
                        errorMessage = "Bluetooth scan failed ($errorCode)."
                    )
                }
            }
        }
    }

    /**
     * Single source of truth for the screen. Every change goes through update with copy, so
     * concurrent updates never overwrite each other's fields.
     */
    private val _state = MutableStateFlow(ConnectD3UiState())
    val uiState: StateFlow<ConnectD3UiState> = _state.asStateFlow()

    /**
     * There is no replay, so events emitted while nothing collects are lost. The one-slot buffer
     * lets tryEmit hand off an event without suspending when a slow collector is attached.
     */
    private val _sideEffects = MutableSharedFlow<ConnectD3SideEffect>(extraBufferCapacity = 1)
    val sideEffects: SharedFlow<ConnectD3SideEffect> = _sideEffects.asSharedFlow()

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only adapter on/off transitions matter here. A null intent or any other action is
            // ignored.
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            refreshBleEnvironment()
            Log.d(
                tag,
                "adapter state changed state=${intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)}"
            )
            // Runs after refreshBleEnvironment so the gate reads the new isBluetoothEnabled value.
            // When Bluetooth turns back on, scanning restarts without user action.
            maybeAutoStartScanAfterEnvironmentChange()
        }
    }

    /**
     * The receiver registered here is unregistered in onCleared.
     */
    init {
        sensorStatusStore.markGuidedConnectD3ViewModelReached()
        refreshBleEnvironment()
        appContext.registerReceiver(
            bluetoothStateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )

        // Order matters here. Manual pairing is prepared before manualPairingPrepared is set, and
        // the auto-scan gate refuses to start until that flag is true. Derived fields are rebuilt
        // from the current session before the first scan so that target filtering uses the right
        // serial.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            bleSessionManager.prepareForManualPairing()
            _state.update { it.copy(manualPairingPrepared = true) }
            rebuildStoreAndSessionDerived(bleSessionManager.session.value)
            maybeAutoStartScanAfterEnvironmentChange()
            // Each session change first rebuilds derived state. It then reacts to connect or
            // failure, and finally tries auto-connect against the refreshed state.
            bleSessionManager.session.collect { sessionValue ->
                rebuildStoreAndSessionDerived(sessionValue)
                reactToBleSession(sessionValue)
                maybeAutoConnect()
            }
        }
    }

    /**
     * Convenience constructor for the default ViewModel factory; it pulls the shared instances
     * from each get(application).
     */
    constructor(application: Application) : this(
        application,
        D3BleSessionManager.get(application),
        SensorStatusStore.get(application),
        D3GuidedEntryCoordinator.get(application)
    )

    /**
     * No-op when the value is unchanged. Turning the requirement off also clears any open
     * factory-code prompt and its input, so no stale dialog remains. Turning it on keeps the
     * existing prompt fields.
     */
    fun configureRequireFactoryCodeBeforeConnect(require: Boolean) {
        if (_state.value.requireFactoryCodeBeforeConnect == require) return
        _state.update {
            it.copy(
                requireFactoryCodeBeforeConnect = require,
                showFactoryCodePrompt = if (require) it.showFactoryCodePrompt else false,
                pendingFactoryCodeDevice = if (require) it.pendingFactoryCodeDevice else null,
                factoryCodeInput = if (require) it.factoryCodeInput else "",
                factoryCodeError = if (require) it.factoryCodeError else null
            )
        }
        Log.d(tag, "configureRequireFactoryCodeBeforeConnect require=$require")
    }

    private fun onLeScanResult(result: ScanResult) {
        val current = _state.value
        // The MAC address is the identity used for dedupe and for connect. The device's string
        // form is used only if address is null.
        val identifier = result.device.address ?: result.device.toString()
        // The advertised name in the scan record is preferred, and the cached device name is the
        // fallback. Blank names count as absent.
        val deviceName = result.scanRecord?.deviceName?.takeIf { it.isNotBlank() }
            ?: result.device.name?.takeIf { it.isNotBlank() }
        Log.d(
            tag,
            "raw scan result id=$identifier name=$deviceName rssi=${result.rssi} serviceMatch=${result.advertisesD3CgmService()} adv=${result.advertisementSummary()}"
        )
        val old = discoveredDevices.firstOrNull { it.identifier == identifier }
        // A null result means the advertisement is not treated as a candidate and is dropped. The
        // previous entry for the same identifier is passed in so the conversion can build on it.
        val candidate = result.toBleDeviceUi(old, current.targetSerialSuffix) ?: return
        val candidateSerial = candidate.activationSerial ?: candidate.displayName
        // Heuristic candidates bypass the identity filter, so they stay listed for the aggregated
        // target even when their serial cannot be compared. Non-heuristic devices are filtered
        // only when a target identity is known.
        val shouldFilterByIdentity =
            !candidate.isHeuristicCandidate && !current.targetIdentity.isNullOrBlank()
        if (shouldFilterByIdentity && !d3SerialsLikelyMatch(candidateSerial, current.targetIdentity)) {
            Log.d(
                tag,
                "ignoring scanned device id=$identifier name=${candidate.displayName} candidateSerial=$candidateSerial targetIdentity=${current.targetIdentity}"
            )
            return
        }
        Log.d(
            tag,
            "scan result id=$identifier name=${candidate.displayName} serial=${candidate.activationSerial} rssi=${result.rssi}"
        )
        // Replaces the entry in place so a device that re-advertises updates its RSSI and name
        // without being duplicated.
        val existingIndex = discoveredDevices.indexOfFirst { it.identifier == identifier }
        if (existingIndex >= 0) {
            discoveredDevices[existingIndex] = candidate
        } else {
            discoveredDevices.add(candidate)
        }
        // The list is trimmed before publishing, so the UI and maybeAutoConnect only see the
        // retained devices.
        trimDiscoveredDevices(discoveredDevices)
        publishVisibleDevices()
        maybeAutoConnect()
    }

    /**
     * Permission is granted only if every permission in requiredBlePermissions is granted. The
     * adapter counts as enabled only in STATE_ON, so turning-on and turning-off states count as
     * off.
     */
    fun refreshBleEnvironment() {
        val hasPermission = requiredBlePermissions().all { permission ->
            ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
        }
        val isEnabled = bluetoothAdapter?.state == BluetoothAdapter.STATE_ON
        Log.d(
            tag,
            "refreshBleEnvironment permissions=$hasPermission adapterState=${bluetoothAdapter?.state} bluetoothOn=$isEnabled"
        )
        _state.update {
            it.copy(
                hasBlePermission = hasPermission,
                isBluetoothEnabled = isEnabled,
                isScanning = it.isScanning && isEnabled
            )
        }
    }

    /**
     * The environment is re-read before acting, so the state reflects the real grant even if
     * allGranted disagrees. On denial an error is shown and no scan starts.
     */
    fun onPermissionsResult(allGranted: Boolean) {
        refreshBleEnvironment()
        Log.d(tag, "permission result allGranted=$allGranted")
        if (!allGranted) {
            _state.update {
                it.copy(errorMessage = "Bluetooth permission is required to discover nearby D3 sensors.")
            }
            return
        }
        maybeAutoStartScanAfterEnvironmentChange()
    }

    /**
     * Enabling Bluetooth is asynchronous, so the result is judged by the adapter state that was
     * just refreshed, not by the activity result.
     */
    fun onBluetoothEnableResult() {
        refreshBleEnvironment()
        if (_state.value.isBluetoothEnabled) {
            maybeAutoStartScanAfterEnvironmentChange()
        } else {
            _state.update {
                it.copy(errorMessage = "Bluetooth is still off. Turn it on and try again.")
            }
        }
    }

    /**
     * Only asks the UI layer to launch the permission request; the answer comes back through
     * onPermissionsResult.
     */
    fun onGrantPermissionsClicked() {
        _sideEffects.tryEmit(ConnectD3SideEffect.RequestBlePermissions)
    }

    fun onEnableBluetoothClicked() {
        _sideEffects.tryEmit(ConnectD3SideEffect.RequestEnableBluetooth)
    }

    /**
     * Stopping first lets attemptStartScan clear the list and start a fresh scan instead of
     * stacking scans on the same callback.
     */
    fun onRefreshScan() {
        stopScan()
        attemptStartScan()
    }

    /** Point manual pairing at the QR-scanned SN and reset BLE-related UI for that target. */
    fun switchToScannedSensorTarget() {
        // Captured before the switch, and used only in the log line that records the target
        // change.
        val previousTarget = sensorStatusStore.bestKnownSerialNumber()
        stopScan()
        // Any in-flight connection bookkeeping is dropped first, so session callbacks for the old
        // target cannot advance this flow. autoConnectedTargetIdentity is cleared so the new
        // target can be auto-selected.
        _state.update {
            it.copy(
                isConnecting = false,
                activeVisibleDeviceId = null,
                pendingActivation = null,
                pendingCandidateQueue = emptyList(),
                autoConnectedTargetIdentity = null
            )
        }
        when (
            val result = guidedEntry.switchConnectTargetToLastScannedQr {
                bleSessionManager.prepareForManualPairing()
            }
        ) {
            is D3GuidedEntryCoordinator.SwitchToScannedQrTargetResult.Error -> {
                _state.update { it.copy(errorMessage = result.message) }
            }
            is D3GuidedEntryCoordinator.SwitchToScannedQrTargetResult.Prepared -> {
                Log.d(
                    tag,
                    "switching manual pairing target from=$previousTarget to=${result.qrSerial}"
                )
                // Bumping sensorUiVersion changes the state even when the other fields are equal.
                // The coordinator's status message is shown in the error slot.
                _state.update {
                    it.copy(
                        sensorUiVersion = it.sensorUiVersion + 1L,
                        errorMessage = result.statusMessage,
                        manualPairingPrepared = true
                    )
                }
                // Re-derives the target suffix and identity from the store, which now holds the QR
                // serial, before scanning, so new results are filtered against the new target.
                rebuildStoreAndSessionDerived(bleSessionManager.session.value)
                attemptStartScan()
            }
        }
    }

    /**
     * When a factory code is required, selection only opens the prompt and remembers the device.
     * The connect happens in onConfirmFactoryCode.
     */
    fun onSelectDevice(device: BleDeviceUi) {
        Log.d(tag, "device selected id=${device.identifier} name=${device.displayName}")
        if (_state.value.requireFactoryCodeBeforeConnect) {
            Log.d(tag, "ble_select_factory_prompt device=${device.identifier}")
            _state.update {
                it.copy(
                    errorMessage = null,
                    showFactoryCodePrompt = true,
                    pendingFactoryCodeDevice = device,
                    factoryCodeInput = "",
                    factoryCodeError = null
                )
            }
            return
        }
        beginConnectAfterDeviceSelection(device)
    }

    fun onFactoryCodeInputChange(raw: String) {
        // Keeps at most four digits and drops everything else, so "12a3-456" becomes "1234". Any
        // earlier validation error is cleared on each keystroke.
        val digits = raw.filter { it.isDigit() }.take(4)
        _state.update {
            it.copy(factoryCodeInput = digits, factoryCodeError = null)
        }
    }

    fun onConfirmFactoryCode() {
        // With no pending device there is nothing to confirm, so the prompt is just closed.
        val device = _state.value.pendingFactoryCodeDevice ?: run {
            onDismissFactoryCode()
            return
        }
        // Input shorter than four digits is rejected here, because onFactoryCodeInputChange only
        // caps the length.
        val parsed = D3GuidedEntryCoordinator.parseStrictFourDigitFactoryCode(_state.value.factoryCodeInput)
        if (parsed == null) {
            Log.w(tag, "ble_select_factory_invalid")
            _state.update { it.copy(factoryCodeError = "Enter the 4-digit factory code from your sensor packaging.") }
            return
        }
        // The activation serial is preferred and the display name is the fallback. Each is used
        // only if it passes isLikelyD3Serial, otherwise the switch starts with a null serial.
        val resolvedSerial = device.activationSerial?.takeIf { isLikelyD3Serial(it) }
            ?: device.displayName?.takeIf { isLikelyD3Serial(it) }
        // The store is updated before connecting, so the serial hint, code and activation
        // preference are in place by the time session events arrive.
        sensorStatusStore.beginExplicitSensorSwitch(resolvedSerial)
        sensorStatusStore.storeFactoryCode(parsed)
        // The user entered this peripheral's code explicitly, so the stored code is used for the next Activate.
        sensorStatusStore.preferPersistedFactoryCodeForActivate = true
        sensorStatusStore.markGuidedConnectD3ViewModelReached()
        Log.d(
            tag,
            "ble_select_factory_confirmed code=${logFactoryCode(parsed)} serialHint=${resolvedSerial ?: "-"}"
        )
        _state.update {
            it.copy(
                showFactoryCodePrompt = false,
                pendingFactoryCodeDevice = null,
                factoryCodeInput = "",
                factoryCodeError = null
            )
        }
        // Refreshes displayed fields such as the factory code from the updated store before the
        // connect starts.
        rebuildStoreAndSessionDerived(bleSessionManager.session.value)
        beginConnectAfterDeviceSelection(device)
    }

    /**
     * Resets every prompt field together so that reopening starts from an empty input.
     */
    fun onDismissFactoryCode() {
        Log.d(tag, "ble_select_factory_dismissed")
        _state.update {
            it.copy(
                showFactoryCodePrompt = false,
                pendingFactoryCodeDevice = null,
                factoryCodeInput = "",
                factoryCodeError = null
            )
        }
    }

    /**
     * The aggregated entry stands for the known target when several heuristic candidates may be
     * the sensor. Up to four are tried in falling signal strength, with the strongest first and
     * the rest queued. For example, with RSSI -40, -50, -55, -60 and -70, the device at -40
     * connects first and the queue holds -50, -55 and -60.
     */
    private fun beginConnectAfterDeviceSelection(device: BleDeviceUi) {
        if (device.isAggregatedTarget) {
            val candidates = discoveredDevices
                .filter { it.isHeuristicCandidate }
                .sortedByDescending { it.rssi }
                .take(4)
            if (candidates.isEmpty()) {
                _state.update {
                    it.copy(errorMessage = "No nearby sensor candidates found. Hold the phone close to the sensor and rescan.")
                }
                return
            }

            _state.update {
                it.copy(
                    pendingCandidateQueue = candidates.drop(1)
                )
            }
            // The aggregated identifier is kept as the visible id. A failure handler uses it to
            // recognise the fallback walk.
            connectToCandidate(candidates.first(), device.identifier)
            return
        }

        // A direct selection has no fallbacks, so any leftover queue from an earlier aggregated
        // attempt is cleared.
        _state.update {
            it.copy(
                pendingCandidateQueue = emptyList()
            )
        }
        connectToCandidate(device, device.identifier)
    }

    fun onBackFromScreen() {
        stopScan()
        // A session is torn down only while a connection attempt is pending. An already finished
        // connection is left alone.
        if (_state.value.pendingActivation != null) {
            bleSessionManager.disconnect()
        }
    }

    /**
     * State is read before the update, but only displaySerial is taken from it. The connect name
     * comes from the stored serial first, then the candidate's serial, the screen's display
     * serial, and finally the advertised name.
     */
    private fun connectToCandidate(candidate: BleDeviceUi, visibleId: String) {
        val currentState = _state.value
        _state.update {
            it.copy(
                isConnecting = true,
                activeVisibleDeviceId = visibleId,
                pendingActivation = candidate,
                errorMessage = null
            )
        }
        // Scanning stops before the connect call, so the scan does not keep running during the
        // connection attempt.
        stopScan()
        bleSessionManager.connect(
            deviceAddress = candidate.identifier,
            deviceName = sensorStatusStore.serialNumber
                ?: candidate.activationSerial
                ?: currentState.displaySerial
                ?: candidate.displayName
        )
    }

    /**
     * The scanner is only touched when permission is held. Without it the call could throw, and
     * there is nothing to stop. isScanning is still reset in every case, and errors from stopScan
     * are only logged.
     */
    private fun stopScan() {
        if (_state.value.hasBlePermission) {
            runCatching {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            }.onFailure { Log.e(tag, "stopScan failed", it) }
        }
        Log.d(tag, "stopScan")
        _state.update { it.copy(isScanning = false) }
    }

    private fun attemptStartScan() {
        // Clearing autoConnectedTargetIdentity lets each fresh scan auto-connect once more to the
        // same target.
        _state.update { it.copy(errorMessage = null, autoConnectedTargetIdentity = null) }
        refreshBleEnvironment()
        // Checks run in order: permission, adapter present, adapter on, then scanner available.
        // Each failure either asks the UI to resolve it or sets a message, and then returns before
        // any scan state changes.
        if (!_state.value.hasBlePermission) {
            Log.w(tag, "startScan blocked: missing permissions")
            _sideEffects.tryEmit(ConnectD3SideEffect.RequestBlePermissions)
            return
        }

        val adapter = bluetoothAdapter
        if (adapter == null) {
            Log.e(tag, "startScan blocked: no adapter")
            _state.update { it.copy(errorMessage = "Bluetooth is not available on this device.") }
            return
        }
        if (adapter.state != BluetoothAdapter.STATE_ON) {
            Log.w(tag, "startScan blocked: adapterState=${adapter.state}")
            _sideEffects.tryEmit(ConnectD3SideEffect.RequestEnableBluetooth)
            return
        }

        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            Log.e(tag, "startScan blocked: scanner is null")
            _state.update {
                it.copy(
                    isScanning = false,
                    errorMessage = "Bluetooth scanner is not ready yet. Wait a moment and try again."
                )
            }
            return
        }

        // Results from the previous scan are discarded, so only devices seen in this scan are
        // listed.
        discoveredDevices.clear()
        publishVisibleDevices()
        _state.update { it.copy(isScanning = true, isBluetoothEnabled = true) }
        Log.d(tag, "startScan scannerReady=true filter=none")

        runCatching {
            // No scan filters are passed, so every advertisement is delivered. Matching happens in
            // onLeScanResult. Low-latency mode trades battery for faster discovery.
            scanner.startScan(
                emptyList<ScanFilter>(),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback
            )
            DDotAuditLogger.bleScanStarted()
        }.onFailure {
            Log.e(tag, "startScan failed", it)
            _state.update { state ->
                state.copy(
                    isScanning = false,
                    errorMessage = it.toDisplayMessage()
                )
            }
        }
    }

    /**
     * Scanning starts automatically only after manual pairing is prepared and permission and
     * Bluetooth are both available. If a scan is already running, nothing happens.
     */
    private fun maybeAutoStartScanAfterEnvironmentChange() {
        val state = _state.value
        if (!state.manualPairingPrepared || !state.hasBlePermission || !state.isBluetoothEnabled) return
        if (state.isScanning) return
        attemptStartScan()
    }

    private fun publishVisibleDevices() {
        val state = _state.value
        // The list is sorted with bleDeviceComparator before it is reduced to visible entries. The
        // target fields come from the state read at entry.
        val sorted = discoveredDevices.sortedWith(bleDeviceComparator())
        _state.update {
            it.copy(visibleDevices = buildVisibleDevices(
                sorted,
                state.targetSerialSuffix,
                state.displaySerial,
                state.targetIdentity
            ))
        }
    }

    /**
     * Runs on startup, on every session emission, and after target or factory-code changes. Each
     * call recomputes every store- and session-derived field in one update, then syncs the warm-up
     * ticker and the visible list.
     */
    private fun rebuildStoreAndSessionDerived(sessionValue: BleSessionSnapshot) {
        val serialNumber = sensorStatusStore.bestKnownSerialNumber()
        val qrSerialNumber = extractSerialFromQrPayload(sensorStatusStore.lastQrPayload)
        // Suffix: keep letters and digits of the best known serial, take the last four, uppercase.
        // For example, "x1y2-z3w4" becomes "x1y2z3w4", then "z3w4", then "Z3W4".
        val suffix = serialNumber?.filter { it.isLetterOrDigit() }?.takeLast(4)?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT)
        val displaySerial = formatSensorDisplaySerial(serialNumber)
        val qrPayload = sensorStatusStore.lastQrPayload
        val scannedFactoryCode = Gs1Parser.parse(qrPayload.orEmpty()).sensorCode?.let(::normalizeFactoryCode)
        val normalizedSn = normalizeD3SerialIdentity(serialNumber)
        val normalizedQrSn = normalizeD3SerialIdentity(qrSerialNumber)
        // The scanned sensor is offered only when a QR serial exists and its normalized form
        // differs from the current target's.
        val qrMismatch = !normalizedQrSn.isNullOrBlank() &&
            normalizedQrSn != normalizedSn
        // Pairing counts as in progress either when guided activation is pending in the store or
        // when the session's handshake step is a pairing step.
        val isPairingFlow = sensorStatusStore.isGuidedActivationPending ||
            isPairingHandshakeStep(sessionValue.handshakeStep)
        val status = sessionValue.state.toConnectStatusLabel(
            fallback = sensorStatusStore.status,
            warmupStartAt = sensorStatusStore.resolvedWarmupAnchor(),
            warmupRemainingSeconds = sensorStatusStore.warmupRemainingSeconds,
            pairingInProgress = isPairingFlow,
            handshakeStep = sessionValue.handshakeStep
        )
        val now = ServerTimeProvider.currentTimeMillis()
        // Synthetic identifier for the aggregated visible entry. It exists only when a suffix is
        // known, so with suffix "Z3W4" it is "known-target:Z3W4".
        val aggregatedTargetId = suffix?.let { "known-target:$it" }
        _state.update {
            it.copy(
                bleSession = sessionValue,
                targetSerialSuffix = suffix,
                displaySerial = displaySerial,
                scannedSerial = qrSerialNumber,
                scannedFactoryCode = scannedFactoryCode,
                canUseScannedSensor = qrMismatch,
                targetIdentity = normalizedSn ?: normalizeD3SerialIdentity(displaySerial),
                statusLabel = status,
                pairingInProgress = isPairingFlow,
                aggregatedTargetId = aggregatedTargetId,
                statusNowMillis = now,
                lastQrPayload = qrPayload,
                factoryCodeDisplay = scannedFactoryCode ?: formatFactoryCode(sensorStatusStore.factoryCode),
                expiresAt = sensorStatusStore.expiresAt,
                connectedAddress = sessionValue.deviceAddress ?: sensorStatusStore.bleIdentifier,
                warmupRemainingText = if (status == "Warming up") computeWarmupRemainingText(
                    warmupStartAt = sensorStatusStore.resolvedWarmupAnchor(),
                    warmupRemainingSeconds = sensorStatusStore.warmupRemainingSeconds,
                    nowMillis = now
                ) else null
            )
        }
        manageWarmupTicker(status)
        publishVisibleDevices()
    }

    /**
     * At most one ticker runs: a second call during warm-up returns early. Any other label cancels
     * the ticker. The loop ticks every second, writes the new time and countdown, and ends by
     * itself once the label changes.
     */
    private fun manageWarmupTicker(statusLabel: String?) {
        if (statusLabel == "Warming up") {
            if (warmupTickerJob?.isActive == true) return
            warmupTickerJob = viewModelScope.launch(Dispatchers.Main.immediate) {
                // Guards against the label having left warm-up before the coroutine body runs.
                if (_state.value.statusLabel != "Warming up") return@launch
                while (true) {
                    delay(1_000)
                    val now = ServerTimeProvider.currentTimeMillis()
                    val updatedRemaining = computeWarmupRemainingText(
                        warmupStartAt = sensorStatusStore.resolvedWarmupAnchor(),
                        warmupRemainingSeconds = sensorStatusStore.warmupRemainingSeconds,
                        nowMillis = now
                    )
                    _state.update { it.copy(statusNowMillis = now, warmupRemainingText = updatedRemaining) }
                    if (_state.value.statusLabel != "Warming up") break
                }
            }
        } else {
            warmupTickerJob?.cancel()
            warmupTickerJob = null
        }
    }

    /**
     * Handles only terminal session states. A connect on the pending device leads home. A connect
     * without a known serial either waits or aborts. A failure or disconnect moves to the next
     * queued candidate or clears the attempt.
     */
    private fun reactToBleSession(sessionValue: BleSessionSnapshot) {
        when (sessionValue.state) {
            BleConnectionState.Connected -> {
                val pendingActivation = _state.value.pendingActivation
                // Navigating home requires that the pending device is the one connected and that
                // pairing is no longer active, both in the store and in the handshake step.
                if (
                    pendingActivation != null &&
                    pendingActivation.identifier == sessionValue.deviceAddress &&
                    !sensorStatusStore.isPairingInProgress &&
                    !isPairingHandshakeStep(sessionValue.handshakeStep)
                ) {
                    _state.update { it.copy(errorMessage = null) }
                    stopScan()
                    _state.update {
                        it.copy(
                            isConnecting = false,
                            activeVisibleDeviceId = null,
                            pendingActivation = null,
                            pendingCandidateQueue = emptyList()
                        )
                    }
                    // emit suspends when the one-slot buffer is full instead of failing, so this
                    // navigation is not lost the way a failed tryEmit would drop it.
                    viewModelScope.launch { _sideEffects.emit(ConnectD3SideEffect.NavigateHome) }
                    return
                }
                // Connected, but the pending device advertised no serial. The code keeps waiting
                // if a serial is available from the store or from a likely-serial device name.
                // Otherwise it resets and disconnects, with guidance to enter the serial another
                // way.
                if (pendingActivation != null && pendingActivation.activationSerial == null) {
                    val resolvedSensorSerial = sensorStatusStore.serialNumber?.takeIf { it.isNotBlank() }
                        ?: sessionValue.deviceName?.takeIf(::isLikelyD3Serial)
                    if (!resolvedSensorSerial.isNullOrBlank()) {
                        return
                    }
                    _state.update {
                        it.copy(
                            isConnecting = false,
                            activeVisibleDeviceId = null,
                            pendingActivation = null,
                            pendingCandidateQueue = emptyList(),
                            errorMessage = "Sensor serial number not found. Use Scan QR or Enter SN."
                        )
                    }
                    bleSessionManager.disconnect()
                }
            }

            BleConnectionState.Failed, BleConnectionState.Disconnected -> {
                val state = _state.value
                // Failover applies only to an attempt launched from the aggregated entry, which is
                // recognised by its visible id, and only while queued candidates remain.
                if (state.pendingActivation != null && state.activeVisibleDeviceId == state.aggregatedTargetId &&
                    state.pendingCandidateQueue.isNotEmpty()
                ) {
                    val nextCandidate = state.pendingCandidateQueue.first()
                    val remaining = state.pendingCandidateQueue.drop(1)
                    _state.update {
                        it.copy(
                            pendingActivation = nextCandidate,
                            pendingCandidateQueue = remaining,
                            errorMessage = "Trying another nearby sensor candidate..."
                        )
                    }
                    bleSessionManager.connect(
                        deviceAddress = nextCandidate.identifier,
                        deviceName = sensorStatusStore.serialNumber
                            ?: nextCandidate.activationSerial
                            ?: _state.value.displaySerial
                            ?: nextCandidate.displayName
                    )
                } else if (state.pendingActivation != null) {
                    _state.update {
                        it.copy(
                            isConnecting = false,
                            activeVisibleDeviceId = null,
                            pendingActivation = null,
                            pendingCandidateQueue = emptyList(),
                            errorMessage = sessionValue.errorMessage
                                ?: "Unable to connect to the selected D3 device."
                        )
                    }
                }
            }

            else -> Unit
        }
    }

    /**
     * Connects automatically to the first visible non-aggregated device whose serial likely
     * matches the target. Nothing happens when a factory code is required, no target is known, or
     * a connection is already pending or under way.
     */
    private fun maybeAutoConnect() {
        val state = _state.value
        if (state.requireFactoryCodeBeforeConnect) return
        if (state.targetIdentity.isNullOrBlank() || state.isConnecting || state.pendingActivation != null ||
            state.bleSession.state == BleConnectionState.Connecting ||
            state.bleSession.state == BleConnectionState.Discovering ||
            state.bleSession.state == BleConnectionState.Connected
        ) {
            return
        }
        val matched = state.visibleDevices.firstOrNull { candidate ->
            !candidate.isAggregatedTarget && d3SerialsLikelyMatch(
                candidateSerial = candidate.activationSerial ?: candidate.displayName,
                targetSerial = state.targetIdentity
            )
        } ?: return
        // Each target identity is auto-connected at most once. attemptStartScan and
        // switchToScannedSensorTarget clear the marker, which allows another attempt.
        if (state.autoConnectedTargetIdentity == state.targetIdentity) return
        _state.update { it.copy(autoConnectedTargetIdentity = state.targetIdentity) }
        Log.d(
            tag,
            "auto-selecting scanned sensor id=${matched.identifier} name=${matched.displayName} targetIdentity=${state.targetIdentity}"
        )
        _state.update { it.copy(pendingCandidateQueue = emptyList()) }
        connectToCandidate(matched, matched.identifier)
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, so runCatching keeps clearing
     * from failing. The scan is stopped and the ticker cancelled, so nothing keeps running after
     * the ViewModel is gone.
     */
    override fun onCleared() {
        stopScan()
        runCatching { appContext.unregisterReceiver(bluetoothStateReceiver) }
        warmupTickerJob?.cancel()
        super.onCleared()
    }
}

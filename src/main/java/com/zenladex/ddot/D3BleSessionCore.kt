/*
 * Coordinates one Bluetooth LE session with a D3 sensor, from connect request to streaming.
 * connect() and performConnectInternal() pass a chain of guards (quarantine, single-flight, sensor
 * expiry, adapter state) before opening GATT. reconnectIfPossible() and ensureReconnectIfNeeded()
 * turn stored sensor state into a connect, scan, backoff or no-op. activateForBleThenReadFeature()
 * may activate with the backend, then queues CCCD writes and the 2AA8 read, while the handshake
 * controller drives password and activate commands through HandshakeBridge. Shared state lives in
 * _session, runtime and discoveredCharacteristics, which the coordinators built with this instance
 * read and write directly; IO work posts its results back through mainHandler, which also runs
 * every timeout.
 */
package com.zenladex.ddot

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zenladex.ddot.api.DeviceActivationRepository
import com.zenladex.ddot.api.DeviceRepository
import com.zenladex.ddot.api.ServerTimeProvider
import com.zenladex.ddot.logging.D3DiagnosticLogger
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Shared D3 BLE session orchestrator: connect/reconnect, handshake, measurement and backfill.
 */
internal class D3BleSessionCore(context: Context) {
    /**
     * Writable view of the same flow as session, for collaborators in this module that publish
     * snapshots. It returns _session, which is declared further down but is only read when the
     * getter runs.
     */
    internal val mutableSession: MutableStateFlow<BleSessionSnapshot>
        get() = _session

    /**
     * The pending 20-second activate-failure grace callback, or null. It is kept so that a
     * reschedule or a handshake failure can remove it from mainHandler before it fires.
     */
    private var activateFailureGraceRunnable: Runnable? = null

    /**
     * Removes the pending grace callback, if there is one, and forgets it. With nothing scheduled
     * the call has no effect.
     */
    private fun cancelActivateFailureGraceTimeoutInternal() {
        activateFailureGraceRunnable?.let(mainHandler::removeCallbacks)
        activateFailureGraceRunnable = null
    }

    /**
     * The application context is kept instead of the caller's, so the stores and repositories
     * below are bound to the application.
     */
    private val appContext = context.applicationContext
    internal val diagnosticLogger = D3DiagnosticLogger.get(appContext)
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    /**
     * Null when the device has no Bluetooth service or adapter. connect() reports Failed on null,
     * while performConnectInternal() simply returns.
     */
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
    internal val sensorStatusStore = SensorStatusStore.get(appContext)
    private val passwordStore = D3PasswordStore.get(appContext)
    internal val securityManager = D3SecurityManager()
    /**
     * The same securityManager instance is passed to protocolManager and readingParser. The bridge
     * updates its custom key and prepareForManualPairing() clears it.
     */
    internal val protocolManager = D3ProtocolManager(securityManager)
    internal val passwordFlow = D3PasswordFlow(passwordStore, protocolManager)
    internal val readingParser = D3ReadingParser(securityManager)
    internal val syncManager = D3SyncManager.get(appContext)
    internal val backfillFlow = D3BackfillFlow(syncManager)
    internal val deviceActivationRepository: DeviceActivationRepository = DeviceActivationRepository.get(appContext)
    internal val deviceRepository: DeviceRepository = DeviceRepository.get(appContext)
    /**
     * Used only by activateForBleThenReadFeature() to activate with the backend and obtain a
     * provisioned password.
     */
    private val newSensorActivationFlow = D3NewSensorActivationFlow(
        deviceActivationRepository = deviceActivationRepository,
        sensorStatusStore = sensorStatusStore,
        diagnosticLogger = diagnosticLogger,
    )
    internal val glucoseAlertManager = GlucoseAlertManager.get(appContext)
    /**
     * Makes the reconnect, quarantine and manual-pair decisions consulted by every connect entry
     * point in this class.
     */
    internal val reconnectCoordinator = D3ReconnectCoordinator(sensorStatusStore)
    /**
     * SupervisorJob lets one background job fail without cancelling the others on this scope.
     * Results that touch session or runtime state are posted back to mainHandler before they are
     * applied.
     */
    internal val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every timeout here runs on the main looper: connect attempt, 2AAC response, activate grace,
     * the delayed queue kick and the verify-recovery retry. They therefore run one after another,
     * together with the posted IO results.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Discovered GATT characteristics, keyed by the full lowercase 128-bit UUID string; lookups
     * such as hasRequiredD3Characteristics() match keys exactly. The same map instance is handed
     * to scanReconnect and read live by gattQueue, and closeCurrentConnection() empties it.
     */
    internal val discoveredCharacteristics = mutableMapOf<String, BluetoothGattCharacteristic>()

    /**
     * Backing state for session. Every write replaces the whole BleSessionSnapshot, either with a
     * fresh instance or with a copy of the current one.
     */
    private val _session = MutableStateFlow(BleSessionSnapshot())
    /**
     * Read-only view for observers outside this class.
     */
    val session: StateFlow<BleSessionSnapshot> = _session.asStateFlow()

    internal val handshakeState = D3HandshakeState()

    /**
     * Mutable connect, handshake, measurement, recovery and control-point fields, shared with
     * scanReconnect and the coordinators; this class is one of several writers.
     */
    internal val runtime = D3BleSessionRuntimeState()

    /**
     * The coordinators below receive this instance while the constructor is still running. Fields
     * declared after them, such as gattClient, gattQueue, scanReconnect and handshake, are not yet
     * initialised at that point, so their constructors must not read those fields.
     */
    internal val controlPointCoordinator = D3BleControlPointCoordinator(this)

    internal val backfillCoordinator = D3BleBackfillCoordinator(this)

    internal val measurementCoordinator = D3BleMeasurementCoordinator(this)

    internal val cgmCharacteristicHandler = D3BleCgmCharacteristicHandler(this)

    /**
     * Routes characteristic values to their handlers. Feature, status and session-start values go
     * to cgmCharacteristicHandler, measurements to measurementCoordinator, control-point responses
     * to the handshake controller through handle2AacResponse(), and record-access responses to
     * backfillCoordinator.
     */
    internal val characteristicDispatcher = D3CharacteristicDispatcher(
        object : D3CharacteristicValueSink {
            override fun onCgmFeature(value: ByteArray) = cgmCharacteristicHandler.handleCgmFeatureCharacteristicValue(value)
            override fun onCgmStatus(value: ByteArray) = cgmCharacteristicHandler.handleCgmStatusCharacteristicValue(value)
            override fun onCgmSessionStartTime(value: ByteArray) = cgmCharacteristicHandler.handleCgmSessionStartCharacteristicValue(value)
            override fun onCgmMeasurement(value: ByteArray) = measurementCoordinator.handleMeasurementPacket(value)
            override fun onCgmSpecificOps(value: ByteArray) = handle2AacResponse(value)
            override fun onRecordAccess(value: ByteArray) = backfillCoordinator.handle2A52Response(value)
        },
    )

    private val gattEventCoordinator = D3GattEventCoordinator(this)
    /**
     * GATT callbacks from this client are delivered to gattEventCoordinator, which holds a
     * reference back to this core.
     */
    internal val gattClient = D3GattClient(appContext, gattEventCoordinator)
    /**
     * The scheduler gets callbacks rather than a reference to this class. onConnect runs the full
     * guard chain in connect(), while onPerformConnect skips straight to performConnectInternal().
     */
    internal val scanReconnect = D3BleScanReconnectScheduler(
        appContext = appContext,
        bluetoothAdapter = bluetoothAdapter,
        mainHandler = mainHandler,
        sensorStatusStore = sensorStatusStore,
        sensorInventoryStore = D3SensorInventoryStore.get(appContext),
        reconnectCoordinator = reconnectCoordinator,
        sessionFlow = _session,
        runtime = runtime,
        gattClient = gattClient,
        discoveredCharacteristics = discoveredCharacteristics,
        diagnosticLogger = diagnosticLogger,
        onConnect = { address, name -> connect(address, name) },
        onPerformConnect = { address, name -> performConnectInternal(address, name) },
        onCloseConnection = { updateState -> closeCurrentConnection(updateState) },
        onReconnectIfPossible = { reconnectIfPossible() },
    )

    /**
     * The GATT handle and the characteristic map are supplied as lambdas, so they are read when
     * the queue uses them rather than when it is built. cccdValueFor lets the control-point
     * coordinator choose the descriptor value for each characteristic.
     */
    internal val gattQueue = D3GattOperationQueue(
        gattProvider = { gattClient.gatt },
        characteristics = { discoveredCharacteristics },
        cccdValueFor = { ch -> controlPointCoordinator.cccdValueFor(ch) },
    )

    /**
     * The handshake controller owns the password, verify and activate sequence and reaches back
     * into this core only through HandshakeBridge.
     */
    internal val handshake = D3HandshakeController(
        state = handshakeState,
        bridge = HandshakeBridge(),
        passwordFlow = passwordFlow,
        protocolManager = protocolManager,
        deviceActivationRepository = deviceActivationRepository,
        diagnosticLogger = diagnosticLogger,
    )

    /**
     * Assigned in init rather than at declaration; the runnable calls into handshake, which is
     * declared above.
     */
    private lateinit var aacResponseTimeoutRunnable: Runnable

    /**
     * Runs after every property above has been initialised, because
     * tryRecoverStaleRePairRequired() reads the stores, the password flow and _session at
     * construction time.
     */
    init {
        aacResponseTimeoutRunnable = Runnable {
            handshake.on2AacResponseTimeout()
        }
        tryRecoverStaleRePairRequired()
    }

    /**
     * Starts the queue only when it is idle and holds work, so no second GATT operation is issued
     * while one is outstanding. The reason is used only for logging.
     */
    private fun ensureGattQueueKicked(reason: String) {
        if (gattQueue.currentOperation == null && gattQueue.hasPendingOperations()) {
            Log.d(
                "D3Ble",
                "ensureGattQueueKicked reason=$reason current=null pending=true ble=${_session.value.deviceAddress}",
            )
            gattQueue.processNext()
        }
    }

    /**
     * The guards run in a fixed order: quarantine first (which schedules a follow-up scan), then
     * the single-flight duplicate check, then the expired-sensor check, then adapter presence and
     * power. Each guard returns early without touching the auto-reconnect timer or scan.
     */
    fun connect(deviceAddress: String, deviceName: String?) {
        if (reconnectCoordinator.shouldSkipBleForReconnect(deviceAddress)) {
            Log.w("D3Ble", "connect blocked: quarantined/timed out address=$deviceAddress")
            diagnosticLogger.warn(
                "ble_reconnect",
                "scan_skip_quarantined",
                mapOf("ble" to deviceAddress, "reason" to "connect_blocked"),
            )
            scanReconnect.schedulePostConnectFailureScan("connect_blocked_quarantined")
            return
        }

        // The duplicate decision is left to D3ConnectSingleFlight, given the session state and the
        // in-flight and pending addresses. On a skip, a warning and an info entry are logged and
        // nothing else changes.
        if (
            D3ConnectSingleFlight.shouldSkipDuplicateConnect(
                sessionState = _session.value.state,
                connectAttemptAddress = runtime.connect.connectAttemptAddress,
                requestedAddress = deviceAddress,
                pendingConnectAddress = runtime.connect.pendingConnectAddress,
            )
        ) {
            Log.w(
                "D3Ble",
                "connect blocked: single-flight guard existing=${runtime.connect.connectAttemptAddress} " +
                    "pending=${runtime.connect.pendingConnectAddress} requested=$deviceAddress state=${_session.value.state}",
            )
            diagnosticLogger.warn(
                "ble_reconnect",
                "connect_guard_skip_duplicate",
                mapOf(
                    "requested" to deviceAddress,
                    "existing" to (runtime.connect.connectAttemptAddress ?: ""),
                    "state" to _session.value.state.name,
                    "reason" to "connect",
                ),
            )
            diagnosticLogger.info(
                "ble_reconnect",
                "connect_guard_existing_attempt",
                mapOf(
                    "ble" to (runtime.connect.connectAttemptAddress ?: runtime.connect.pendingConnectAddress ?: ""),
                    "state" to _session.value.state.name,
                ),
            )
            return
        }

        // An expired stored sensor is refused only when this address or name matches it. A
        // different sensor still gets through, so a new one can be paired.
        if (
            sensorStatusStore.isStoredSensorExpired() &&
            sensorStatusStore.matchesStoredSensor(deviceAddress, deviceName)
        ) {
            Log.w(
                "D3Ble",
                "connect blocked: refusing expired stored sensor address=$deviceAddress name=$deviceName serial=${sensorStatusStore.bestKnownSerialNumber()} expiresAt=${sensorStatusStore.expiresAt}",
            )
            diagnosticLogger.warn(
                "ble_session",
                "connect_blocked_expired_sensor",
                mapOf(
                    "ble" to deviceAddress,
                    "expiresAt" to (sensorStatusStore.expiresAt ?: ""),
                ),
            )
            // Replaces the whole snapshot, so services, characteristics and the handshake step
            // from an earlier session are dropped.
            _session.value = BleSessionSnapshot(
                state = BleConnectionState.Failed,
                deviceAddress = deviceAddress,
                deviceName = deviceName,
                errorMessage = "This sensor has expired. Pair a valid sensor to continue.",
            )
            return
        }

        // The manual-pair block is cleared before the adapter checks, so it stays cleared even
        // when one of those checks then fails.
        reconnectCoordinator.clearManualPairBlock()
        val adapter = bluetoothAdapter
        if (adapter == null) {
            Log.e("D3Ble", "connect blocked: no Bluetooth adapter")
            // No address or name is kept here, unlike in the expired-sensor and adapter-off cases.
            _session.value = BleSessionSnapshot(
                state = BleConnectionState.Failed,
                errorMessage = "Bluetooth is not available on this device.",
            )
            return
        }
        if (adapter.state != BluetoothAdapter.STATE_ON) {
            Log.e("D3Ble", "connect blocked: adapterState=${adapter.state} deviceAddress=$deviceAddress")
            _session.value = BleSessionSnapshot(
                state = BleConnectionState.Failed,
                deviceAddress = deviceAddress,
                deviceName = deviceName,
                errorMessage = "Bluetooth is turned off.",
            )
            return
        }

        // Reached only when all guards have passed. The manual-disconnect flag and recent
        // measurement identities are reset, and any auto-reconnect timer or scan is stopped before
        // the new attempt begins.
        runtime.connect.manualDisconnectRequested = false
        measurementCoordinator.clearRecentMeasurementIdentities()
        scanReconnect.cancelAutoReconnectTimer()
        scanReconnect.stopAutoReconnectScan()
        glucoseAlertManager.refreshSettingsIfStale()

        // When an old GATT is still open, the single-flight marker and a Connecting snapshot are
        // set now, but this path returns after disconnecting. performConnectInternal() is not
        // called here; the target survives only in runtime.connect.pendingConnectAddress and
        // pendingConnectName, and scheduleForceCloseGattFallback() is armed after the disconnect
        // request.
        val existingGatt = gattClient.gatt
        if (existingGatt != null) {
            beginConnectSingleFlight(deviceAddress, "replace_existing_gatt")
            _session.value = BleSessionSnapshot(
                state = BleConnectionState.Connecting,
                deviceAddress = deviceAddress,
                deviceName = deviceName,
                handshakeStep = "Reconnecting",
                errorMessage = null,
            )
            persistConnectingStatus(deviceAddress, deviceName)
            runtime.connect.pendingConnectAddress = deviceAddress
            runtime.connect.pendingConnectName = deviceName
            // The current GATT is marked as being replaced before disconnect() is issued, so the
            // flag is already set when the disconnect is processed.
            gattClient.markReplacingCurrent()
            Log.d("D3Ble", "Disconnecting previous GATT before connecting to $deviceAddress")
            diagnosticLogger.info(
                "ble_reconnect",
                "gatt_closed_before_retry",
                mapOf("ble" to deviceAddress, "reason" to "replace_existing_gatt", "cooldownMs" to "2500"),
            )
            existingGatt.disconnect()
            scanReconnect.scheduleForceCloseGattFallback()
            return
        }

        performConnectInternal(deviceAddress, deviceName)
    }

    /**
     * Opens the GATT connection. It is reached both from connect() and directly from scanReconnect
     * through onPerformConnect, which is why it repeats the quarantine check. On quarantine it
     * also clears the single-flight marker, which connect() does not.
     */
    internal fun performConnectInternal(deviceAddress: String, deviceName: String?) {
        if (reconnectCoordinator.shouldSkipBleForReconnect(deviceAddress)) {
            Log.w("D3Ble", "performConnect blocked: quarantined/timed out address=$deviceAddress")
            diagnosticLogger.warn(
                "ble_reconnect",
                "scan_skip_quarantined",
                mapOf("ble" to deviceAddress, "reason" to "perform_connect_blocked"),
            )
            clearConnectSingleFlight("perform_connect_quarantined")
            scanReconnect.schedulePostConnectFailureScan("perform_connect_blocked_quarantined")
            return
        }

        // Single-flight rule: an attempt for a different address blocks this one, and the same
        // address proceeds only while no GATT is open; comparison ignores case. Example: the
        // replace path in connect() sets connectAttemptAddress to A and returns. A later call here
        // for A passes once gattClient.gatt is null, while a call for B is refused.
        val inFlight = runtime.connect.connectAttemptAddress
        if (!inFlight.isNullOrBlank() && !inFlight.equals(deviceAddress, ignoreCase = true)) {
            Log.w(
                "D3Ble",
                "performConnect blocked: single-flight other attempt existing=$inFlight requested=$deviceAddress",
            )
            diagnosticLogger.warn(
                "ble_reconnect",
                "connect_guard_skip_duplicate",
                mapOf(
                    "requested" to deviceAddress,
                    "existing" to inFlight,
                    "state" to _session.value.state.name,
                    "reason" to "perform_connect",
                ),
            )
            return
        }
        if (
            !inFlight.isNullOrBlank() &&
            inFlight.equals(deviceAddress, ignoreCase = true) &&
            gattClient.gatt != null
        ) {
            Log.w(
                "D3Ble",
                "performConnect blocked: GATT already open for in-flight attempt=$deviceAddress",
            )
            diagnosticLogger.warn(
                "ble_reconnect",
                "connect_guard_skip_duplicate",
                mapOf(
                    "requested" to deviceAddress,
                    "existing" to inFlight,
                    "state" to _session.value.state.name,
                    "reason" to "gatt_already_open",
                ),
            )
            return
        }

        // Without an adapter this returns silently and leaves the session snapshot and the
        // single-flight marker as they are.
        val adapter = bluetoothAdapter ?: return
        // getRemoteDevice throws for a malformed address; runCatching turns that into null, which
        // leads to the Failed branch below.
        val device = runCatching { adapter.getRemoteDevice(deviceAddress) }.getOrNull()
        if (device == null) {
            Log.e("D3Ble", "performConnect blocked: getRemoteDevice failed for address=$deviceAddress")
            clearConnectSingleFlight("getRemoteDevice_failed")
            _session.value = BleSessionSnapshot(
                state = BleConnectionState.Failed,
                deviceAddress = deviceAddress,
                deviceName = deviceName,
                errorMessage = "Unable to access the selected device.",
            )
            return
        }

        // Use the advertised name only when it looks like a D3 serial; otherwise fall back to
        // the requested name, then to the advertised name.
        val resolvedDeviceName = device.name
            ?.takeIf(::d3BleIsLikelyReconnectName)
            ?: deviceName
            ?: device.name

        // The marker is set before connectGatt, so the in-flight checks above and in
        // reconnectIfPossible() see this attempt while it runs.
        beginConnectSingleFlight(deviceAddress, "perform_connect")
        _session.value = BleSessionSnapshot(
            state = BleConnectionState.Connecting,
            deviceAddress = deviceAddress,
            deviceName = resolvedDeviceName,
            handshakeStep = "Connecting",
            errorMessage = null,
        )
        Log.d("D3Ble", "connectGatt address=$deviceAddress name=$resolvedDeviceName")
        diagnosticLogger.info("ble_session", "connectGatt_started", mapOf("ble" to deviceAddress, "hasName" to (!resolvedDeviceName.isNullOrBlank()).toString()))
        persistConnectingStatus(deviceAddress, resolvedDeviceName)
        // The serial is stored only when the resolved name passes d3BleIsLikelyReconnectName, so a
        // generic advertised name never overwrites it.
        if (!resolvedDeviceName.isNullOrBlank() && d3BleIsLikelyReconnectName(resolvedDeviceName)) {
            sensorStatusStore.setSerial(resolvedDeviceName)
        }
        // A null result means the connection did not start: the timeout runnable is removed, a
        // timeout is counted against this address and the marker is cleared. If
        // handleConnectFailurePublic() returns true, the scheduler has taken over; otherwise the
        // session goes to Failed with no address and a post-failure scan is scheduled.
        val connectStarted = gattClient.connectLe(device)
        if (connectStarted == null) {
            mainHandler.removeCallbacks(scanReconnect.connectAttemptTimeoutRunnable)
            reconnectCoordinator.recordConnectAttemptTimeout(deviceAddress)
            diagnosticLogger.warn(
                "ble_reconnect",
                "reconnect_connect_timeout",
                mapOf(
                    "ble" to deviceAddress,
                    "count" to reconnectCoordinator.connectTimeoutCountForAddress(deviceAddress).toString(),
                    "max" to "2",
                    "state" to "connectGatt_null",
                ),
            )
            clearConnectSingleFlight("connectGatt_null")
            if (scanReconnect.handleConnectFailurePublic(deviceAddress, "connectGatt_null")) return
            // deviceAddress is null here, whereas the getRemoteDevice failure above keeps the
            // address.
            _session.value = BleSessionSnapshot(
                state = BleConnectionState.Failed,
                deviceAddress = null,
                deviceName = deviceName ?: device.name,
                errorMessage = "Unable to start Bluetooth connection.",
            )
            scanReconnect.schedulePostConnectFailureScan("connectGatt_null")
        } else {
            // The attempt timeout uses the shared runnable that disconnect(),
            // prepareForManualPairing() and the null branch above remove.
            mainHandler.postDelayed(scanReconnect.connectAttemptTimeoutRunnable, connectAttemptTimeoutMs())
        }
    }

    /**
     * Records the in-flight address, overwriting any earlier marker without checking it. The
     * reason and the current state are only logged.
     */
    private fun beginConnectSingleFlight(address: String, reason: String) {
        runtime.connect.connectAttemptAddress = address
        diagnosticLogger.info(
            "ble_reconnect",
            "connect_singleflight_start",
            mapOf("ble" to address, "reason" to reason, "state" to _session.value.state.name),
        )
        Log.d("D3Ble", "connect_singleflight_start ble=$address reason=$reason")
    }

    /**
     * Clears the marker unconditionally. A log entry is written only when there was a non-blank
     * address, so repeated clears produce no output.
     */
    internal fun clearConnectSingleFlight(reason: String) {
        val previous = runtime.connect.connectAttemptAddress
        runtime.connect.connectAttemptAddress = null
        if (!previous.isNullOrBlank()) {
            diagnosticLogger.info(
                "ble_reconnect",
                "connect_singleflight_clear",
                mapOf("ble" to previous, "reason" to reason),
            )
            Log.d("D3Ble", "connect_singleflight_clear ble=$previous reason=$reason")
        }
    }

    /**
     * Refreshes stored identity first (re-pair block, cached inventory, promotion of the
     * remembered BLE identifier), so the coordinator decides on current data. NoOp returns.
     * StartScan resets the manual-disconnect flag, forgets a timed-out stored address, then tries
     * a direct reconnect before scanning. Connect runs the duplicate check and then connect(),
     * passing the decision's serial as the name.
     */
    fun reconnectIfPossible() {
        reconnectCoordinator.mergeRePairBlockFromStore()
        scanReconnect.restoreBleFromCachedInventory()
        sensorStatusStore.promoteRememberedBleToPrimary()
        val storedBle = sensorStatusStore.bleIdentifier
        val storedSerial = sensorStatusStore.bestKnownSerialNumber()
        Log.d(
            "D3Ble",
            "stage=reconnectIfPossible state=${_session.value.state} deviceId=${sensorStatusStore.deviceId} serial=$storedSerial ble=$storedBle status=${sensorStatusStore.status}",
        )
        val decision = reconnectCoordinator.evaluateReconnectIfPossible(_session.value.state)
        if (decision == ReconnectIfPossibleResult.NoOp) {
            if (sensorStatusStore.isStoredSensorExpired()) {
                Log.w("D3Ble", "reconnectIfPossible blocked: stored sensor expired serial=$storedSerial expiresAt=${sensorStatusStore.expiresAt}")
            }
            return
        }
        if (decision == ReconnectIfPossibleResult.StartScan) {
            runtime.connect.manualDisconnectRequested = false
            val storedBleCheck = sensorStatusStore.bleIdentifier
            if (reconnectCoordinator.shouldForgetTimedOutStoredBle(storedBleCheck)) {
                scanReconnect.forgetStaleBleIdentifier(storedBleCheck, "reconnectIfPossible")
            }
            // Inventory restore runs a second time after the forget step, so the direct reconnect
            // sees the identifier as it stands after both steps.
            scanReconnect.restoreBleFromCachedInventory()
            if (scanReconnect.tryDirectReconnectBeforeScan()) return
            scanReconnect.startAutoReconnectScan()
            return
        }
        // Any other decision type ends here without action.
        val connect = decision as? ReconnectIfPossibleResult.Connect ?: return
        runtime.connect.manualDisconnectRequested = false
        if (
            D3ConnectSingleFlight.shouldSkipDuplicateConnect(
                sessionState = _session.value.state,
                connectAttemptAddress = runtime.connect.connectAttemptAddress,
                requestedAddress = connect.address,
                pendingConnectAddress = runtime.connect.pendingConnectAddress,
            )
        ) {
            diagnosticLogger.warn(
                "ble_reconnect",
                "connect_guard_skip_duplicate",
                mapOf(
                    "requested" to connect.address,
                    "existing" to (runtime.connect.connectAttemptAddress ?: ""),
                    "state" to _session.value.state.name,
                    "reason" to "reconnect_if_possible",
                ),
            )
            return
        }
        connect(connect.address, connect.serial)
    }

    /**
     * Tries to clear a stale re-pair flag and refreshes stored identity before deciding. When the
     * stored sensor lacks a BLE identifier or a saved password, credentials are fetched from the
     * backend asynchronously and this call ends there. Otherwise it continues with the local
     * decision.
     */
    fun ensureReconnectIfNeeded() {
        tryRecoverStaleRePairRequired()
        reconnectCoordinator.mergeRePairBlockFromStore()
        scanReconnect.restoreBleFromCachedInventory()
        sensorStatusStore.promoteRememberedBleToPrimary()
        if (shouldRestoreReconnectCredentialsFromBackend()) {
            restoreReconnectCredentialsFromBackend()
            return
        }
        ensureReconnectIfNeededAfterLocalRestore()
    }

    /**
     * True only when no restore is running, a reconnectable sensor and a deviceId are stored, and
     * either the remembered BLE identifier or the saved password is missing. Example: a BLE
     * identifier but no saved password gives true, while having both gives false.
     */
    private fun shouldRestoreReconnectCredentialsFromBackend(): Boolean {
        if (runtime.connect.backendReconnectRestoreInFlight) return false
        if (!sensorStatusStore.hasReconnectableStoredSensor()) return false
        val deviceId = sensorStatusStore.deviceId
        if (deviceId.isNullOrBlank()) return false
        val storedBle = sensorStatusStore.rememberedReconnectBleIdentifier()
        val needsBleRestore = storedBle.isNullOrBlank()
        val needsPasswordRestore = passwordFlow.findSavedPassword(passwordLookupContext()) == null
        return needsBleRestore || needsPasswordRestore
    }

    /**
     * The in-flight flag is set before launching, so a second call returns at once. The restore
     * job runs on IO with this core and receives deviceId, which is empty when none is stored.
     */
    private fun restoreReconnectCredentialsFromBackend() {
        if (runtime.connect.backendReconnectRestoreInFlight) return
        runtime.connect.backendReconnectRestoreInFlight = true
        val deviceId = sensorStatusStore.deviceId.orEmpty()
        Log.d(
            "D3Ble",
            "backend_reconnect_restore start deviceId=$deviceId serial=${sensorStatusStore.bestKnownSerialNumber()} ble=${sensorStatusStore.bleIdentifier}",
        )
        ioScope.launch {
            D3BleSessionCoreRestoreReconnectCredentials(deviceId, this@D3BleSessionCore).run()
        }
    }

    /**
     * Asks the coordinator, passing the manual-disconnect flag, session state, pending verify
     * recovery, adapter state and stored BLE identifier. NoOp only logs why. RetryAfterGiveUp
     * resets attempt counts and then acts like StartScan: direct reconnect first, scan second.
     * ScheduleBackoff passes its reason to scheduleAutoReconnect with false as the second
     * argument.
     */
    internal fun ensureReconnectIfNeededAfterLocalRestore() {
        val storedBle = sensorStatusStore.bleIdentifier
        Log.d(
            "D3Ble",
            "stage=ensureReconnectIfNeeded state=${_session.value.state} manualDisconnect=${runtime.connect.manualDisconnectRequested} deviceId=${sensorStatusStore.deviceId} serial=${sensorStatusStore.bestKnownSerialNumber()} ble=$storedBle status=${sensorStatusStore.status} adapterState=${bluetoothAdapter?.state} pendingVerifyRecovery=${runtime.recovery.pendingVerifyRecoveryAddress != null}",
        )
        val decision = reconnectCoordinator.evaluateEnsureReconnectIfNeeded(
            manualDisconnectRequested = runtime.connect.manualDisconnectRequested,
            sessionState = _session.value.state,
            pendingVerifyRecoveryAddress = runtime.recovery.pendingVerifyRecoveryAddress,
            adapterState = bluetoothAdapter?.state,
            bleIdentifier = storedBle,
        )
        if (decision == EnsureReconnectResult.NoOp) {
            if (sensorStatusStore.isStoredSensorExpired()) {
                Log.w(
                    "D3Ble",
                    "ensureReconnectIfNeeded blocked: stored sensor expired serial=${sensorStatusStore.bestKnownSerialNumber()} expiresAt=${sensorStatusStore.expiresAt}",
                )
            }
            if (runtime.recovery.pendingVerifyRecoveryAddress != null) {
                Log.d(
                    "D3Ble",
                    "Skipping Home screen reconnect: same-sensor verify recovery already in progress",
                )
            }
            return
        }
        if (decision == EnsureReconnectResult.RetryAfterGiveUp) {
            Log.w(
                "D3Ble",
                "ensureReconnectIfNeeded retry_after_give_up serial=${sensorStatusStore.bestKnownSerialNumber()} ble=$storedBle",
            )
            reconnectCoordinator.resetReconnectAttempts()
            scanReconnect.restoreBleFromCachedInventory()
            if (scanReconnect.tryDirectReconnectBeforeScan()) return
            scanReconnect.startAutoReconnectScan()
            return
        }
        if (decision == EnsureReconnectResult.StartScan) {
            scanReconnect.restoreBleFromCachedInventory()
            if (scanReconnect.tryDirectReconnectBeforeScan()) return
            scanReconnect.startAutoReconnectScan()
            return
        }
        val backoff = decision as? EnsureReconnectResult.ScheduleBackoff ?: return
        scanReconnect.scheduleAutoReconnect(backoff.reason, false)
    }

    /**
     * User-initiated teardown. manualDisconnectRequested stays true afterwards and is read by the
     * reconnect evaluation and the verify-recovery retry. It is cleared again only by connect(), a
     * StartScan or Connect decision, verify recovery, or the end of prepareForManualPairing().
     * Timers and pending connects are cancelled before closeCurrentConnection(true) publishes
     * Disconnected.
     */
    fun disconnect() {
        runtime.connect.manualDisconnectRequested = true
        scanReconnect.cancelAutoReconnect()
        scanReconnect.stopAutoReconnectScan()
        measurementCoordinator.cancelMeasurementWatchdog()
        mainHandler.removeCallbacks(scanReconnect.connectAttemptTimeoutRunnable)
        clearConnectSingleFlight("disconnect")
        runtime.connect.pendingConnectAddress = null
        runtime.connect.pendingConnectName = null
        gattClient.clearReplacingGatt()
        measurementCoordinator.stopStatusRefresh()
        backfillCoordinator.resetBackfillState()
        clearGattOperations()
        closeCurrentConnection(updateState = true)
    }

    /**
     * Tears down BLE/session state for a forced re-pair while leaving manual connects allowed
     * afterwards.
     */
    fun prepareForManualPairing() {
        Log.d(
            "D3Ble",
            "prepareForManualPairing state=${_session.value.state} pendingCommand=${handshake.pendingCommand} serial=${sensorStatusStore.bestKnownSerialNumber()} ble=${sensorStatusStore.bleIdentifier}",
        )
        // Block reconnect gates while we tear down GATT for forced re-pair.
        runtime.connect.manualDisconnectRequested = true
        scanReconnect.cancelAutoReconnect()
        scanReconnect.stopAutoReconnectScan()
        measurementCoordinator.cancelMeasurementWatchdog()
        cancel2AacResponseTimeout()
        mainHandler.removeCallbacks(scanReconnect.connectAttemptTimeoutRunnable)
        clearConnectSingleFlight("prepare_manual_pairing")
        runtime.connect.pendingConnectAddress = null
        runtime.connect.pendingConnectName = null
        gattClient.clearReplacingGatt()
        measurementCoordinator.stopStatusRefresh()
        backfillCoordinator.resetBackfillState()
        clearGattOperations()
        // Beyond what disconnect() resets, this clears handshake state, the runtime handshake,
        // recovery and measurement fields, and the custom security key, so nothing from the old
        // sensor carries into the next pairing.
        handshake.clearForPrepareManualPairing()
        runtime.handshake.strictPostVerifySetupQueued = false
        runtime.handshake.activationInFlight = false
        runtime.handshake.serverProvisionedPassword = null
        runtime.handshake.sessionStartTimeUtc = null
        runtime.measurement.lastLiveMeasurementReceivedAtMillis = null
        runtime.measurement.measurementWatchdogStage = 0
        // Nulling this makes a still-pending 800 ms verify-recovery retry find a mismatch and do
        // nothing.
        runtime.recovery.pendingVerifyRecoveryAddress = null
        runtime.recovery.activateRecovery2AaaSessionStart = null
        runtime.recovery.passiveSessionRecoveryActive = false
        measurementCoordinator.clearFirstLiveMeasurementWait()
        reconnectCoordinator.clearManualPairBlock()
        measurementCoordinator.clearRecentMeasurementIdentities()
        securityManager.clearCustomKey()
        // Closes without publishing Disconnected, then installs a blank snapshot instead of a
        // Disconnected copy of the old one.
        closeCurrentConnection(updateState = false)
        _session.value = BleSessionSnapshot()
        // User initiates the next scan/connect from the pairing UI — do not block it.
        runtime.connect.manualDisconnectRequested = false
    }

    /**
     * The GATT reference is captured before disconnectCurrent(), so the method can tell afterwards
     * whether a connection existed. Both branches clear discovered characteristics and, when
     * updateState is true, publish Disconnected with empty lists; an Idle session is never turned
     * into Disconnected. The force-close fallback is scheduled only when a GATT existed.
     */
    internal fun closeCurrentConnection(updateState: Boolean) {
        val existingGatt = gattClient.gatt
        gattClient.disconnectCurrent()
        measurementCoordinator.cancelMeasurementWatchdog()
        measurementCoordinator.clearFirstLiveMeasurementWait()
        measurementCoordinator.clearRecentMeasurementIdentities()
        if (existingGatt == null) {
            discoveredCharacteristics.clear()
            if (updateState && _session.value.state != BleConnectionState.Idle) {
                _session.value = _session.value.copy(
                    state = BleConnectionState.Disconnected,
                    services = emptyList(),
                    characteristics = emptyList(),
                    handshakeStep = null,
                )
            }
            return
        }
        discoveredCharacteristics.clear()
        if (updateState && _session.value.state != BleConnectionState.Idle) {
            _session.value = _session.value.copy(
                state = BleConnectionState.Disconnected,
                services = emptyList(),
                characteristics = emptyList(),
                handshakeStep = null,
            )
        }
        scanReconnect.scheduleForceCloseGattFallback()
    }

    /**
     * Activates the sensor with the backend before starting the feature read sequence.
     */
    internal fun activateForBleThenReadFeature(bleIdentifier: String) {
        // A second call while activation is running is ignored.
        if (runtime.handshake.activationInFlight) return
        // With a reusable backend session, any provisioned password from an earlier activation is
        // dropped and the feature read starts without a backend call.
        if (reconnectCoordinator.hasReusableBackendSession()) {
            runtime.handshake.serverProvisionedPassword = null
            Log.d(
                "D3Ble",
                "Skipping backend activate before feature read: reusing existing device/session deviceId=${sensorStatusStore.deviceId} sessionId=${sensorStatusStore.sessionId} status=${sensorStatusStore.status} serial=${currentSerialNumber()} ble=$bleIdentifier",
            )
            beginFeatureReadSequence()
            return
        }
        // The flag is set before the serial check and reset on the missing-serial path, so it
        // stays true only while the IO activation is outstanding.
        runtime.handshake.activationInFlight = true
        val serialNumber = currentSerialNumber()
        Log.d(
            "D3Ble",
            "stage=activateForBleThenReadFeature backendDeviceId=${sensorStatusStore.deviceId} serial=$serialNumber ble=$bleIdentifier sessionId=${sensorStatusStore.sessionId}",
        )
        if (serialNumber.isNullOrBlank()) {
            Log.w("D3Ble", "Skipping BLE activate before feature read: missing serial")
            runtime.handshake.activationInFlight = false
            beginFeatureReadSequence()
            return
        }
        ioScope.launch {
            val outcome = newSensorActivationFlow.activateBackendBindIdentityAndProvisionPassword(
                serialNumber = serialNumber,
                connectedBleIdentifier = bleIdentifier,
            )
            // The outcome is applied on the main looper, where the flag is cleared for both
            // outcomes before branching. ReadyForFeatureRead stores the provisioned password,
            // persisting it locally when present, and starts the feature read. HandshakeFailed
            // ends the handshake with the backend's message.
            mainHandler.post {
                runtime.handshake.activationInFlight = false
                when (outcome) {
                    is NewSensorActivationOutcome.ReadyForFeatureRead -> {
                        runtime.handshake.serverProvisionedPassword = outcome.provisionedPassword
                        diagnosticLogger.info(
                            "activation",
                            "backend_activate_ready_for_feature_read",
                            mapOf(
                                "deviceId" to outcome.canonicalDeviceId,
                                "hasProvisionedPassword" to (outcome.provisionedPassword != null).toString(),
                            ),
                        )
                        if (outcome.provisionedPassword != null) {
                            persistPasswordLocally(outcome.provisionedPassword)
                            Log.d(
                                "D3Ble",
                                "Received provisioned D3 password before feature read deviceId=${outcome.canonicalDeviceId} serial=$serialNumber ble=$bleIdentifier",
                            )
                        } else {
                            Log.w(
                                "D3Ble",
                                "No provisioned D3 password available before feature read deviceId=${outcome.canonicalDeviceId} serial=$serialNumber ble=$bleIdentifier",
                            )
                        }
                        beginFeatureReadSequence()
                    }
                    is NewSensorActivationOutcome.HandshakeFailed -> {
                        Log.e(
                            "D3Ble",
                            "New sensor backend activation failed for $bleIdentifier: ${outcome.message}",
                        )
                        failHandshake(outcome.message)
                    }
                }
            }
        }
    }

    /**
     * Strict mode depends only on Build.MODEL. The method resets the per-attempt control-point,
     * watchdog and verify flags and drops queued GATT work. It then queues the 2AAC CCCD write, in
     * non-strict mode also the 2A52 and 2AA7 CCCD writes, and finally the 2AA8 read: four
     * operations normally, two in strict mode.
     */
    private fun beginFeatureReadSequence() {
        val strictFlow = shouldUseStrict861VerifyFlow()
        val has2AA8 = discoveredCharacteristics.containsKey("00002aa8-0000-1000-8000-00805f9b34fb")
        val has2AAC = discoveredCharacteristics.containsKey("00002aac-0000-1000-8000-00805f9b34fb")
        D3MeasurementPipelineLog.step(
            "CONN_03_FEATURE_READ_SEQ",
            D3MeasurementPipelineLog.Outcome.OK,
            if (strictFlow) {
                "beginFeatureReadSequence strict861 verify-first: enqueue 2AAC CCCD then read 2AA8 " +
                    "deviceId=${sensorStatusStore.deviceId} serial=${currentSerialNumber()} ble=${_session.value.deviceAddress} sessionId=${sensorStatusStore.sessionId}"
            } else {
                "beginFeatureReadSequence enqueue 2AAC+2A52+2AA7 CCCD then read 2AA8 " +
                    "deviceId=${sensorStatusStore.deviceId} serial=${currentSerialNumber()} ble=${_session.value.deviceAddress} sessionId=${sensorStatusStore.sessionId}"
            },
        )
        Log.d(
            "D3Ble",
            "stage=beginFeatureReadSequence strictFlow=$strictFlow deviceId=${sensorStatusStore.deviceId} serial=${currentSerialNumber()} ble=${_session.value.deviceAddress} sessionId=${sensorStatusStore.sessionId} hasGatt=${gattClient.gatt != null} has2AA8=$has2AA8 has2AAC=$has2AAC discovered=${discoveredCharacteristics.keys.sorted()}",
        )
        _session.value = _session.value.copy(handshakeStep = "Reading sensor features", errorMessage = null)
        runtime.measurement.measurementWatchdogStage = 0
        runtime.controlPoint.is2AacIndicationReady = false
        runtime.controlPoint.last2AacIndicationEnabledAtMillis = null
        handshake.clearVerifyServerRestoreAttempted()
        runtime.handshake.strictPostVerifySetupQueued = false
        clearGattOperations()
        // Same queue serializes the 2AAC CCCD write before the 2AA8 read.
        gattQueue.enqueue(GattOperation.EnableNotifications("00002aac-0000-1000-8000-00805f9b34fb"))
        if (!strictFlow) {
            gattQueue.enqueue(GattOperation.EnableNotifications("00002a52-0000-1000-8000-00805f9b34fb"))
            gattQueue.enqueue(GattOperation.EnableNotifications("00002aa7-0000-1000-8000-00805f9b34fb"))
        }
        gattQueue.enqueue(GattOperation.ReadCharacteristic("00002aa8-0000-1000-8000-00805f9b34fb"))
        // Kicks the queue now and again after 250 ms. Each kick does nothing unless the queue is
        // idle with work pending, so the second kick matters only if the first found the queue
        // busy.
        ensureGattQueueKicked("beginFeatureReadSequence immediate")
        // Re-check the queue after a short delay in case it is still idle.
        mainHandler.postDelayed({
            ensureGattQueueKicked("beginFeatureReadSequence delayed")
        }, 250L)
    }

    /**
     * Also drops the deferred 2AAC write, which the control-point coordinator keeps apart from the
     * queue.
     */
    internal fun clearGattOperations() {
        gattQueue.clear()
        controlPointCoordinator.clearDeferred2AacWrite()
    }

    /**
     * True only when all six D3 characteristics are in the map; keys must match these lowercase
     * full UUID strings exactly.
     */
    internal fun hasRequiredD3Characteristics(): Boolean {
        val required = listOf(
            "00002aa7-0000-1000-8000-00805f9b34fb",
            "00002aa8-0000-1000-8000-00805f9b34fb",
            "00002aa9-0000-1000-8000-00805f9b34fb",
            "00002aaa-0000-1000-8000-00805f9b34fb",
            "00002a52-0000-1000-8000-00805f9b34fb",
            "00002aac-0000-1000-8000-00805f9b34fb",
        )
        return required.all(discoveredCharacteristics::containsKey)
    }

    /**
     * Entry point for collaborators; passwordExists is passed through unchanged.
     */
    internal fun beginHandshakeInternal(passwordExists: Boolean) {
        handshake.beginHandshake(passwordExists)
    }

    /**
     * Adapter that gives the handshake controller access to session state, stores, timeouts, GATT
     * writes and scheduling without a reference to the whole core. Most members forward directly;
     * those that add logic are noted below.
     */
    private inner class HandshakeBridge : D3HandshakeBridge {
        override fun sessionSnapshot(): BleSessionSnapshot = _session.value

        /**
         * Replaces the snapshot with transform applied to the current value; fields a transform
         * leaves alone stay as they were when it uses copy().
         */
        override fun updateSession(transform: (BleSessionSnapshot) -> BleSessionSnapshot) {
            _session.value = transform(_session.value)
        }

        override fun failHandshake(message: String) = this@D3BleSessionCore.failHandshake(message)

        override fun currentSerialNumber(): String? = this@D3BleSessionCore.currentSerialNumber()

        override fun currentDeviceKey(): String? = this@D3BleSessionCore.currentDeviceKey()

        override fun findSavedPasswordWithKey(): Pair<String, String>? =
            this@D3BleSessionCore.findSavedPasswordWithKey()

        override fun passwordLookupContext(): PasswordLookupContext =
            this@D3BleSessionCore.passwordLookupContext()

        override fun passwordPersistenceContext(): PasswordPersistenceContext =
            this@D3BleSessionCore.passwordPersistenceContext()

        override val sensorStatusStore: SensorStatusStore = this@D3BleSessionCore.sensorStatusStore

        override val reconnectCoordinator: D3ReconnectCoordinator = this@D3BleSessionCore.reconnectCoordinator

        /**
         * A reconnect counts as true exactly when the coordinator has a reusable backend session,
         * the same test that lets activateForBleThenReadFeature() skip backend activation.
         */
        override fun isTrueReconnect(): Boolean = reconnectCoordinator.hasReusableBackendSession()

        override var serverProvisionedPassword: String?
            get() = runtime.handshake.serverProvisionedPassword
            set(password) {
                runtime.handshake.serverProvisionedPassword = password
            }

        override val passwordStore: D3PasswordStore = this@D3BleSessionCore.passwordStore

        /**
         * Clears both the coordinator's manual-pair block and the store's re-pair flag, the same
         * pair of calls the stored-lifecycle continuation makes.
         */
        override fun clearReconnectPasswordBlock() {
            reconnectCoordinator.clearManualPairBlock()
            sensorStatusStore.clearRePairRequiredWhenBackupVerified()
        }

        /**
         * Auto-reconnects are cancelled before the handshake is failed, so no scheduled retry
         * follows this failure.
         */
        override fun handleReconnectAuthOrBackendFailure(message: String) {
            scanReconnect.cancelAutoReconnect()
            this@D3BleSessionCore.failHandshake(message)
        }

        override fun clearVerifyRecoveryReconnectBackoff() {
            handshakeState.verifyRecoveryReconnectCount = 0
        }

        override fun securityUpdateCustomKey(password: String) {
            securityManager.updateCustomKey(password)
        }

        /**
         * Protocol writes are not queued directly here; they go through scheduleOrFlush2AacWrite,
         * the same path performSendActivate() uses.
         */
        override fun writeProtocolCommand(packet: ByteArray, refreshIndicationBeforeWrite: Boolean) {
            controlPointCoordinator.scheduleOrFlush2AacWrite(packet, refreshIndicationBeforeWrite)
        }

        override fun sendActivate(factoryCode: Int, forceVariantB: Boolean, refreshIndicationBeforeWrite: Boolean) {
            performSendActivate(factoryCode, forceVariantB, refreshIndicationBeforeWrite)
        }

        override fun shouldRefresh2AacBeforeVerifyWrite(): Boolean =
            this@D3BleSessionCore.shouldRefresh2AacBeforeVerifyWrite()

        override fun logFactoryCode(code: Int): String = com.zenladex.ddot.logFactoryCode(code)

        override fun queuePostVerifySetupAndReadStatus(reason: String) {
            controlPointCoordinator.queuePostVerifySetupAndReadStatus(reason)
        }

        /**
         * Queues reads of 2AAA and then 2AA9 without kicking the queue, so they run when the queue
         * next processes.
         */
        override fun enqueueActivateRecoveryReads() {
            gattQueue.enqueue(GattOperation.ReadCharacteristic("00002aaa-0000-1000-8000-00805f9b34fb"))
            gattQueue.enqueue(GattOperation.ReadCharacteristic("00002aa9-0000-1000-8000-00805f9b34fb"))
        }

        override fun cancel2AacResponseTimeout() = this@D3BleSessionCore.cancel2AacResponseTimeout()

        override fun start2AacResponseTimeout() = this@D3BleSessionCore.start2AacResponseTimeout()

        override fun scheduleAutoReconnect(reason: String) =
            scanReconnect.scheduleAutoReconnect(reason)

        override fun closeCurrentConnection(updateState: Boolean) =
            this@D3BleSessionCore.closeCurrentConnection(updateState)

        override fun confirmVerifiedPasswordAsync() {
            this@D3BleSessionCore.confirmVerifiedPasswordAsync()
        }

        override fun persistPasswordLocally(password: String) =
            this@D3BleSessionCore.persistPasswordLocally(password)

        override fun ensureBackendSessionForStreaming(onReady: () -> Unit) =
            this@D3BleSessionCore.ensureBackendSessionForStreamingInternal(onReady)

        override fun armStreamingAfterActivation(reason: String) =
            measurementCoordinator.armStreamingAfterActivation(reason)

        override fun refreshMeasurementNotificationsIfNeeded(reason: String) =
            measurementCoordinator.refreshMeasurementNotificationsIfNeeded(reason)

        override fun readCharacteristic(characteristicUuid: String) =
            this@D3BleSessionCore.readCharacteristic(characteristicUuid)

        override fun startStatusRefresh() = measurementCoordinator.startStatusRefresh()

        override fun scheduleMeasurementWatchdog() = measurementCoordinator.scheduleMeasurementWatchdog()

        override fun handleMissingSecretBackup() = this@D3BleSessionCore.handleMissingSecretBackup()

        /**
         * launchIo and postMain give the controller the same IO-then-main pattern that this class
         * uses for backend activation.
         */
        override fun launchIo(block: suspend () -> Unit) {
            ioScope.launch { block() }
        }

        override fun postMain(block: () -> Unit) {
            mainHandler.post { block() }
        }

        override fun continueWithStoredSessionEvidenceAfterMissingResponse(step: String): Boolean =
            this@D3BleSessionCore.continueWithStoredSessionEvidenceAfterMissingResponse(step)

        override fun trySameSensorVerifyRecovery(): Boolean =
            this@D3BleSessionCore.trySameSensorVerifyRecovery()

        override fun setPassiveSessionRecoveryActive(value: Boolean) {
            runtime.recovery.passiveSessionRecoveryActive = value
        }

        override var sessionStartTimeUtc: Date?
            get() = runtime.handshake.sessionStartTimeUtc
            set(value) {
                runtime.handshake.sessionStartTimeUtc = value
            }

        override fun rememberLocalActivationAnchor(iso: String?) {
            sensorStatusStore.rememberLocalActivationAnchor(iso)
        }

        override fun clearActivateRecovery2AaaSessionStart() {
            runtime.recovery.activateRecovery2AaaSessionStart = null
        }

        override fun resolveAppVersionName(): String = this@D3BleSessionCore.resolveAppVersionName()

        override fun deviceCurrentTimeMillis(): Long = this@D3BleSessionCore.deviceCurrentTimeMillis()

        /**
         * Built from the trusted time source, not from the system clock.
         */
        override fun nowDate(): Date = Date(deviceCurrentTimeMillis())

        override fun isoDateTime(date: Date): String = com.zenladex.ddot.isoDateTime(date)

        override fun isActivationInFlight(): Boolean = runtime.handshake.activationInFlight

        override fun hasRecentLiveMeasurementEvidence(): Boolean =
            measurementCoordinator.hasRecentLiveMeasurementEvidence()

        override fun hasRecentStatusEvidence(): Boolean =
            measurementCoordinator.hasRecentStatusEvidence()

        /**
         * Cancels any pending grace first, so at most one is scheduled, then posts a 20-second
         * callback. The runnable clears its own reference before calling the handshake, so a new
         * grace scheduled from handleActivateFailureGraceExpired() is not wiped.
         */
        override fun scheduleActivateFailureGraceTimeout() {
            cancelActivateFailureGraceTimeoutInternal()
            val runnable = Runnable {
                activateFailureGraceRunnable = null
                handshake.handleActivateFailureGraceExpired()
            }
            activateFailureGraceRunnable = runnable
            mainHandler.postDelayed(runnable, 20_000L)
        }

        override fun cancelActivateFailureGraceTimeout() {
            cancelActivateFailureGraceTimeoutInternal()
        }
    }

    /**
     * Falls back to 1.0.0 both when the lookup throws (the return inside getOrElse exits the whole
     * function) and when versionName is null.
     */
    private fun resolveAppVersionName(): String {
        return runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 1).versionName
        }.getOrElse { return "1.0.0" } ?: "1.0.0"
    }

    /**
     * Attempts backend recovery through activateWithBle only when deviceId or sessionId is
     * missing, using the serial and the session or stored BLE address. onReady runs once on every
     * path: right away when the ids exist or inputs are missing, otherwise on the main looper
     * after the IO call, whether it succeeded or failed; failures are only logged.
     */
    internal fun ensureBackendSessionForStreamingInternal(onReady: () -> Unit) {
        if (sensorStatusStore.deviceId.isNullOrBlank() || sensorStatusStore.sessionId.isNullOrBlank()) {
            val serialNumber = currentSerialNumber()
            val storedBle = _session.value.deviceAddress ?: sensorStatusStore.bleIdentifier
            if (serialNumber.isNullOrBlank() || storedBle.isNullOrBlank()) {
                Log.w("D3Ble", "Skipping backend session recovery after activate: missing serial or BLE address serial=$serialNumber ble=$storedBle")
                onReady()
                return
            }
            Log.d(
                "D3Ble",
                "Recovering backend session after activate serial=$serialNumber ble=$storedBle currentDeviceId=${sensorStatusStore.deviceId} currentSessionId=${sensorStatusStore.sessionId}",
            )
            ioScope.launch {
                runCatching {
                    deviceActivationRepository.activateWithBle(serialNumber, storedBle)
                }.onFailure { error ->
                    Log.w("D3Ble", "Backend session recovery after activate failed serial=$serialNumber ble=$storedBle", error)
                }
                mainHandler.post { onReady() }
            }
            return
        }
        onReady()
    }

    /**
     * Tolerates missing SetPassword/Verify responses while the stored backend lifecycle already
     * indicates warm-up or activation.
     */
    internal fun continueWithStoredSessionEvidenceAfterMissingResponse(step: String): Boolean {
        val deviceId = sensorStatusStore.deviceId
        val sessionId = sensorStatusStore.sessionId
        // Status is trimmed and lowercased with Locale.US, so every comparison below is
        // case-insensitive.
        val trimmedStatus = sensorStatusStore.status?.trim().orEmpty()
        val status = trimmedStatus.lowercase(Locale.US)
        val warmupStartAt = sensorStatusStore.resolvedWarmupAnchor()
        // During an active pairing, a missing VerifyPassword response is never tolerated; other
        // steps still go through the evidence check.
        if (step == "VerifyPassword" && sensorStatusStore.isPairingInProgress) {
            Log.w(
                "D3Ble",
                "Stored-lifecycle continuation DENIED during active pairing step=$step deviceId=$deviceId sessionId=$sessionId status=$trimmedStatus warmupStartAt=$warmupStartAt serial=${currentSerialNumber()} ble=${_session.value.deviceAddress ?: gattClient.gatt?.device?.address}",
            )
            return false
        }
        // Evidence needs both ids plus one of: a status containing warm, an exact active,
        // activated, connected or reconnecting, or a warm-up anchor. Example: both ids set and
        // status " Warming Up " normalise to "warming up", which contains warm, so the step is
        // accepted.
        val hasEvidence = !deviceId.isNullOrBlank() &&
            !sessionId.isNullOrBlank() &&
            (status.contains("warm") || status == "active" || status == "activated" || status == "connected" || status == "reconnecting" || !warmupStartAt.isNullOrBlank())
        if (!hasEvidence) {
            Log.w(
                "D3Ble",
                "Stored-lifecycle continuation DENIED for step=$step deviceId=$deviceId sessionId=$sessionId status=$trimmedStatus warmupStartAt=$warmupStartAt serial=${currentSerialNumber()} ble=${_session.value.deviceAddress ?: gattClient.gatt?.device?.address}",
            )
            return false
        }
        Log.w(
            "D3Ble",
            "Stored-lifecycle continuation ACCEPTED for step=$step deviceId=$deviceId sessionId=$sessionId status=$trimmedStatus warmupStartAt=$warmupStartAt serial=${currentSerialNumber()} ble=${_session.value.deviceAddress ?: gattClient.gatt?.device?.address}",
        )
        // Ends the 2AAC wait and clears handshake state, the activate-recovery start and both
        // re-pair blocks before publishing the new step.
        cancel2AacResponseTimeout()
        handshake.clearHandshakeForStoredLifecycleContinuation()
        runtime.recovery.activateRecovery2AaaSessionStart = null
        reconnectCoordinator.clearManualPairBlock()
        sensorStatusStore.clearRePairRequiredWhenBackupVerified()
        // An existing session start time is kept; otherwise the warm-up anchor is parsed, and the
        // current trusted time is the last fallback.
        runtime.handshake.sessionStartTimeUtc = runtime.handshake.sessionStartTimeUtc
            ?: warmupStartAt?.let(::parseIsoUtc)
            ?: Date(deviceCurrentTimeMillis())
        // Only active, activated and connected count as streaming; other accepted statuses turn on
        // passive session recovery. Example: reconnecting gives the step Monitoring existing
        // session and the stored status Connected, while warming up gives Monitoring warm-up
        // session and Warming up.
        val isStreaming = status == "active" || status == "activated" || status == "connected"
        runtime.recovery.passiveSessionRecoveryActive = !isStreaming
        _session.value = _session.value.copy(
            handshakeStep = when {
                isStreaming -> "Streaming"
                status.contains("warm") -> "Monitoring warm-up session"
                else -> "Monitoring existing session"
            },
            errorMessage = null,
        )
        // deviceId and sessionId are passed as null here, while status, BLE identifier and serial
        // are refreshed.
        sensorStatusStore.updateFromActivate(
            deviceId = null,
            bleIdentifier = _session.value.deviceAddress ?: sensorStatusStore.bleIdentifier,
            sessionId = null,
            status = if (status.contains("warm")) "Warming up" else "Connected",
            serialNumber = currentSerialNumber(),
            warmupStartAt = null,
            warmupRemainingSeconds = null,
            expiresAt = null,
        )
        sensorStatusStore.clearPairingInProgress()
        reconnectCoordinator.markReconnectSucceeded()
        // Streaming arms measurement directly. Otherwise notifications are refreshed, 2AAA and
        // 2AA9 reads are queued, and status refresh and the measurement watchdog start.
        if (isStreaming) {
            measurementCoordinator.armStreamingAfterActivation("stored lifecycle continuation ($step)")
        } else {
            measurementCoordinator.refreshMeasurementNotificationsIfNeeded("stored lifecycle continuation")
            readCharacteristic("00002aaa-0000-1000-8000-00805f9b34fb")
            readCharacteristic("00002aa9-0000-1000-8000-00805f9b34fb")
            measurementCoordinator.startStatusRefresh()
            measurementCoordinator.scheduleMeasurementWatchdog()
        }
        return true
    }

    /**
     * Same-sensor verify recovery: reconnect to the same sensor once and retry verification
     * with the local password. Does NOT clear local password, sensor identity, or other sensor state.
     */
    private fun trySameSensorVerifyRecovery(): Boolean {
        val gattAddress = gattClient.gatt?.device?.address
        val sessionAddress = _session.value.deviceAddress
        val storedBle = sensorStatusStore.bleIdentifier
        // Address preference: the open GATT's device first, then the session, then the store.
        val bleAddress = gattAddress ?: sessionAddress ?: storedBle
        val keyCandidates = passwordFlow.candidatePasswordKeys(passwordLookupContext())
        val savedPasswordPair = findSavedPasswordWithKey()
        Log.w(
            "D3Ble",
            "trySameSensorVerifyRecovery: gattAddr=$gattAddress sessionAddr=$sessionAddress storedBle=$storedBle resolvedAddr=$bleAddress verifyRecoveryReconnectCount=${handshake.verifyRecoveryReconnectCount} keys=$keyCandidates hasPassword=${savedPasswordPair != null}",
        )
        // Allows at most one attempt: a count of 1 or more denies recovery.
        if (handshake.verifyRecoveryReconnectCount >= 1) {
            Log.w("D3Ble", "Same-sensor verify recovery DENIED: already attempted ${handshake.verifyRecoveryReconnectCount} times (max=1)")
            return false
        }
        if (bleAddress.isNullOrBlank()) {
            Log.w("D3Ble", "Same-sensor verify recovery DENIED: no BLE address (gatt=$gattAddress session=$sessionAddress stored=$storedBle)")
            return false
        }
        // The retry verifies with the locally saved password, so without one recovery is refused.
        if (savedPasswordPair == null) {
            Log.w("D3Ble", "Same-sensor verify recovery DENIED: no local password for keys=$keyCandidates")
            return false
        }
        val serial = currentSerialNumber() ?: sensorStatusStore.bestKnownSerialNumber()
        val deviceId = sensorStatusStore.deviceId
        Log.w(
            "D3Ble",
            "Entering same-sensor verify recovery: serial=$serial ble=$bleAddress deviceId=$deviceId localPasswordKept=true backendActivationReuse=yes",
        )
        handshake.incrementVerifyRecoveryReconnectCount()
        scanReconnect.cancelAutoReconnect()
        scanReconnect.stopAutoReconnectScan()
        cancel2AacResponseTimeout()
        clearGattOperations()
        measurementCoordinator.cancelMeasurementWatchdog()
        // Clear handshake/runtime state but NOT local password, sensor identity, or storage.
        handshake.clearForSameSensorVerifyRecovery()
        backfillCoordinator.resetBackfillState()
        // Mark that we should reconnect to the same explicit address.
        runtime.recovery.pendingVerifyRecoveryAddress = bleAddress
        runtime.connect.manualDisconnectRequested = false
        reconnectCoordinator.clearManualPairBlock()
        // The marker is set now, so the in-flight checks see an attempt for this address during
        // the 800 ms wait.
        beginConnectSingleFlight(bleAddress, "same_sensor_verify_recovery")
        _session.value = _session.value.copy(
            state = BleConnectionState.Reconnecting,
            handshakeStep = "Reconnecting for verification retry",
            errorMessage = null,
        )
        // The store gets status Reconnecting with the current ids and the resolved address;
        // warm-up and expiry fields are passed as null.
        sensorStatusStore.updateFromActivate(
            deviceId = deviceId,
            bleIdentifier = bleAddress,
            sessionId = sensorStatusStore.sessionId,
            status = "Reconnecting",
            serialNumber = serial,
            warmupStartAt = null, warmupRemainingSeconds = null, expiresAt = null,
        )
        // Close the current GATT without clearing pendingVerifyRecoveryAddress.
        closeCurrentConnection(updateState = false)
        // After 800 ms the retry runs only if the pending address is still this one;
        // prepareForManualPairing() nulls it, which cancels the retry. A manual disconnect in the
        // meantime aborts and clears the marker. Otherwise the marker is cleared first, so the
        // same-address "GATT already open" guard cannot reject the retry while gattClient.gatt is
        // still set.
        mainHandler.postDelayed({
            val pendingAddress = runtime.recovery.pendingVerifyRecoveryAddress
            if (pendingAddress != bleAddress) return@postDelayed
            if (runtime.connect.manualDisconnectRequested) {
                Log.d("D3Ble", "Same-sensor verify recovery: user disconnected, skipping reconnect")
                runtime.recovery.pendingVerifyRecoveryAddress = null
                clearConnectSingleFlight("verify_recovery_aborted")
                return@postDelayed
            }
            runtime.recovery.pendingVerifyRecoveryAddress = null
            Log.d("D3Ble", "Same-sensor verify recovery: reconnecting to $bleAddress serial=$serial")
            diagnosticLogger.info(
                "ble_reconnect",
                "gatt_closed_before_retry",
                mapOf("ble" to bleAddress, "reason" to "same_sensor_verify_recovery", "cooldownMs" to "800"),
            )
            clearConnectSingleFlight("verify_recovery_before_delayed_connect")
            performConnectInternal(bleAddress, serial)
        }, 800L)
        return true
    }

    /**
     * Uploads on IO. Failures go to the pipeline log with their context and are not rethrown, so
     * callers get no result.
     */
    internal fun launchUploadQueuedReadings(
        deviceId: String,
        sessionId: String,
        context: String,
    ) {
        ioScope.launch {
            runCatching {
                syncManager.uploadQueuedReadings(deviceId, sessionId)
            }.onFailure { error ->
                D3MeasurementPipelineLog.step(
                    "SYNC_05_ERROR",
                    D3MeasurementPipelineLog.Outcome.FAIL,
                    "upload_failed context=$context deviceId=$deviceId sessionId=$sessionId",
                    error,
                )
            }
        }
    }

    /**
     * Only enqueues; the read starts when the queue next processes, and no kick is made here.
     */
    internal fun readCharacteristic(characteristicUuid: String) {
        gattQueue.enqueue(GattOperation.ReadCharacteristic(characteristicUuid))
    }

    /**
     * Timestamps built in this class come from this trusted time source rather than from the
     * system clock.
     */
    internal fun deviceCurrentTimeMillis(): Long {
        return ServerTimeProvider.trustedCurrentTimeMillis()
    }

    /**
     * Clears a stale "re-pair required" flag when deviceId, sessionId, a reconnectable BLE
     * identifier and a saved local password are all present.
     */
    private fun tryRecoverStaleRePairRequired() {
        // Runs from init and from ensureReconnectIfNeeded(). Every condition below must hold;
        // otherwise the flag stays set.
        if (!sensorStatusStore.isRePairRequired) return
        val deviceId = sensorStatusStore.deviceId
        val sessionId = sensorStatusStore.sessionId
        val ble = sensorStatusStore.bleIdentifier
        if (deviceId.isNullOrBlank() || sessionId.isNullOrBlank() || ble.isNullOrBlank()) return
        // An identifier that is present but not reconnectable also leaves the flag set.
        if (!ble.isReconnectableBluetoothIdentifier()) return
        if (findSavedPassword() == null) return

        Log.w(
            "D3Ble",
            "Stale 'Re-pair required' cleared: deviceId+sessionId+BLE+saved password present; reconnect no longer blocked",
        )
        sensorStatusStore.clearStaleRePairRequiredForRetry()
        reconnectCoordinator.clearManualPairBlock()

        // Also reset a re-pair message still shown in the session state.
        val step = _session.value.handshakeStep.orEmpty()
        val error = _session.value.errorMessage.orEmpty()
        if (
            step.contains("re-pair", ignoreCase = true) ||
            error.contains("re-pair", ignoreCase = true) ||
            error.contains("backup missing", ignoreCase = true)
        ) {
            _session.value = _session.value.copy(
                state = if (_session.value.state == BleConnectionState.Failed) BleConnectionState.Idle else _session.value.state,
                handshakeStep = null,
                errorMessage = null,
            )
        }
    }

    /**
     * Returns the saved password for the first matching key candidate, if any.
     */
    private fun findSavedPassword(): String? {
        // The pair's second element is the password; lookup and logging happen in
        // findSavedPasswordWithKey().
        val savedPasswordPair = findSavedPasswordWithKey()
        return savedPasswordPair?.second
    }

    /**
     * Each lookup is logged under the D3Ble tag, together with its context and result.
     */
    private fun findSavedPasswordWithKey(): Pair<String, String>? {
        val lookupContext = passwordLookupContext()
        val result = passwordFlow.findSavedPasswordWithKey(lookupContext)
        passwordFlow.logFindSavedPassword("D3Ble", lookupContext, result)
        return result
    }

    /**
     * The session's device name wins only when it passes d3BleIsLikelyReconnectName; otherwise the
     * store's best known serial is used, which may be null.
     */
    internal fun currentSerialNumber(): String? {
        return _session.value.deviceName
            ?.takeIf(::d3BleIsLikelyReconnectName)
            ?: sensorStatusStore.bestKnownSerialNumber()
    }

    /**
     * Decided by the device model alone, so the answer is the same for every connection on a given
     * phone.
     */
    internal fun shouldUseStrict861VerifyFlow(): Boolean = supportsStrict861VerifyFlow(Build.MODEL)

    /**
     * The strict flow skips the indication refresh before the verify write; every other flow
     * performs it.
     */
    private fun shouldRefresh2AacBeforeVerifyWrite(): Boolean = !shouldUseStrict861VerifyFlow()

    /**
     * Turns a missing password backup into a hard stop. It forces the manual-pair block, stops
     * auto-reconnect, the watchdog, status refresh and GATT work, and publishes Failed with a
     * re-pair message that tryRecoverStaleRePairRequired() later recognises. The stored status
     * becomes Re-pair required, and the ids are rewritten with their current values.
     */
    internal fun handleMissingSecretBackup() {
        sensorStatusStore.clearPairingInProgress()
        reconnectCoordinator.forceManualPairBlock()
        scanReconnect.cancelAutoReconnect()
        measurementCoordinator.cancelMeasurementWatchdog()
        measurementCoordinator.stopStatusRefresh()
        clearGattOperations()
        handshake.clearAfterMissingSecretBackup()
        runtime.recovery.passiveSessionRecoveryActive = false
        _session.value = _session.value.copy(
            state = BleConnectionState.Failed,
            handshakeStep = "Re-pair required",
            errorMessage = "Sensor password backup missing. Re-pair required.",
        )
        sensorStatusStore.updateFromActivate(
            deviceId = sensorStatusStore.deviceId,
            bleIdentifier = sensorStatusStore.bleIdentifier,
            sessionId = sensorStatusStore.sessionId,
            status = "Re-pair required",
            serialNumber = currentSerialNumber(),
            warmupStartAt = null, warmupRemainingSeconds = null, expiresAt = null,
        )
    }

    /**
     * Skipped for quarantined addresses, so a blocked sensor is not marked Reconnecting in the
     * store. The name, or else the best known serial, is stored as the serial number.
     */
    private fun persistConnectingStatus(deviceAddress: String, deviceName: String?) {
        if (reconnectCoordinator.shouldSkipBleForReconnect(deviceAddress)) {
            Log.w("D3Ble", "persistConnectingStatus skipped quarantined ble=$deviceAddress")
            diagnosticLogger.warn(
                "ble_reconnect",
                "scan_skip_quarantined",
                mapOf("ble" to deviceAddress, "reason" to "persist_connecting_blocked"),
            )
            return
        }
        sensorStatusStore.updateFromActivate(
            deviceId = null,
            bleIdentifier = deviceAddress,
            sessionId = null,
            status = "Reconnecting",
            serialNumber = deviceName ?: sensorStatusStore.bestKnownSerialNumber(),
            warmupStartAt = null, warmupRemainingSeconds = null, expiresAt = null,
        )
        diagnosticLogger.info("ble_reconnect", "status_reconnecting", mapOf("handshakeStep" to "Connecting", "ble" to deviceAddress))
    }

    /**
     * Promote app-level BLE session state from actual live 2AA7 evidence.
     */
    internal fun reconcileConnectedFromLiveMeasurement() {
        // Always cancels the reconnect timer, marks the reconnect as successful and logs. The
        // snapshot is replaced only when it is not already Connected, so repeated measurements do
        // not rewrite it.
        scanReconnect.cancelAutoReconnectTimer()
        reconnectCoordinator.markReconnectSucceeded()
        if (_session.value.state != BleConnectionState.Connected) {
            _session.value = _session.value.copy(
                state = BleConnectionState.Connected,
                handshakeStep = "Streaming",
                errorMessage = null,
            )
        }
        diagnosticLogger.info(
            "ble_reconnect",
            "status_connected_from_live_2aa7",
            mapOf("ble" to (_session.value.deviceAddress ?: "")),
        )
    }

    private fun currentDeviceKey(): String? {
        // Precedence: backend deviceId, then session address, then stored BLE identifier. This key
        // feeds the password persistence context.
        return sensorStatusStore.deviceId ?: _session.value.deviceAddress ?: sensorStatusStore.bleIdentifier
    }

    /**
     * Clears handshake, GATT queue, grace, 2AAC timeout, recovery and backfill state. The
     * connection state is left untouched: only handshakeStep and errorMessage change, and the GATT
     * is not closed here.
     */
    internal fun failHandshake(message: String) {
        val bleContext = _session.value.deviceAddress
        diagnosticLogger.error("ble_handshake", "handshake_failed", mapOf("message" to message, "ble" to (bleContext ?: "")))
        sensorStatusStore.clearPairingInProgress()
        clearGattOperations()
        activateFailureGraceRunnable?.let { mainHandler.removeCallbacks(it) }
        activateFailureGraceRunnable = null
        cancel2AacResponseTimeout()
        handshake.clearAfterHandshakeFailed()
        runtime.recovery.activateRecovery2AaaSessionStart = null
        runtime.recovery.passiveSessionRecoveryActive = false
        backfillCoordinator.resetBackfillState()
        measurementCoordinator.cancelMeasurementWatchdog()
        _session.value = _session.value.copy(handshakeStep = "Handshake failed", errorMessage = message)
    }

    /**
     * Returns true for exactly the four listed codes and false for every other value, including 0
     * and negatives.
     */
    internal fun isNotRunningStatus(runningStatus: Int): Boolean {
        return runningStatus == 1 ||
            runningStatus == 2 ||
            runningStatus == 14 ||
            runningStatus == 15
    }

    internal fun shouldBlockForMissingBackup(): Boolean {
        // Blocks for a missing backup only when no command, secret restore or activation is
        // pending and the coordinator agrees; any handshake activity defers the block.
        return handshake.pendingCommand == null &&
            !handshake.secretRestoreInFlight &&
            !runtime.handshake.activationInFlight &&
            reconnectCoordinator.shouldBlockHandshakeForMissingBackup()
    }

    internal fun handshakeInProgress(): Boolean {
        // True while any one of the four handshake activities is pending.
        return handshake.pendingCommand != null ||
            handshake.awaitingActivateAfterStatus ||
            handshake.secretRestoreInFlight ||
            runtime.handshake.activationInFlight
    }

    /**
     * Removing first keeps at most one pending timeout, and each call restarts the 5-second
     * window. This method does not set pending2AacStep.
     */
    internal fun start2AacResponseTimeout() {
        mainHandler.removeCallbacks(aacResponseTimeoutRunnable)
        mainHandler.postDelayed(aacResponseTimeoutRunnable, 5000L)
        Log.d(
            "D3Ble",
            "start2AacResponseTimeout pending2AacStep=${handshakeState.pending2AacStep} pendingCommand=${handshake.pendingCommand} serial=${currentSerialNumber()} ble=${_session.value.deviceAddress}",
        )
    }

    /**
     * Clears the pending step as well as the timer, and has no further effect when nothing is
     * scheduled.
     */
    internal fun cancel2AacResponseTimeout() {
        val hadStep = handshakeState.pending2AacStep
        handshakeState.pending2AacStep = null
        mainHandler.removeCallbacks(aacResponseTimeoutRunnable)
        Log.d(
            "D3Ble",
            "cancel2AacResponseTimeout hadStep=$hadStep pendingCommand=${handshake.pendingCommand} serial=${currentSerialNumber()} ble=${_session.value.deviceAddress}",
        )
    }

    /**
     * The defaults let callers send a plain activate; arguments are passed through unchanged.
     */
    internal fun sendActivateInternal(factoryCode: Int, forceVariantB: Boolean = false, refreshIndicationBeforeWrite: Boolean = false) {
        performSendActivate(factoryCode, forceVariantB, refreshIndicationBeforeWrite)
    }

    /** Protocol: 2AAC GATT write routes through [D3BleControlPointCoordinator.scheduleOrFlush2AacWrite]. */
    private fun performSendActivate(factoryCode: Int, forceVariantB: Boolean = false, refreshIndicationBeforeWrite: Boolean = false) {
        // The session start time is fixed on the first activate and reused on retries. The same
        // value is remembered as the local activation anchor in ISO form.
        runtime.handshake.sessionStartTimeUtc = runtime.handshake.sessionStartTimeUtc ?: Date(deviceCurrentTimeMillis())
        sensorStatusStore.rememberLocalActivationAnchor(runtime.handshake.sessionStartTimeUtc?.let(::isoDateTime))
        handshakeState.lastActivateFactoryCode = factoryCode
        // forceVariantB sends a zero timezone offset instead of the app zone offset. If the
        // protocol manager returns null, the handshake fails and nothing is written; the return
        // works because failHandshake() returns Unit.
        val packet = protocolManager.buildActivateCommand(
            startTimeUtc = runtime.handshake.sessionStartTimeUtc ?: Date(deviceCurrentTimeMillis()),
            factoryCalibrationCode = factoryCode,
            timezoneOffsetMinutes = if (forceVariantB) 0 else AppDateTime.appTimeZoneOffsetMinutes(deviceCurrentTimeMillis()),
            appVersion = resolveAppVersionName(),
        ) ?: return failHandshake("Unable to build activate command.")
        // pendingCommand is set before the write is scheduled, so the response can be matched to
        // Activate.
        handshakeState.pendingCommand = PendingCommand.Activate
        _session.value = _session.value.copy(handshakeStep = "Activating transmitter", errorMessage = null)
        // The log splits the code into bytes: for factoryCode 0x1234, factoryLow is 0x34 and
        // factoryHigh is 0x12.
        Log.d(
            "D3Ble",
            "stage=sendActivate opcode=0x1a factoryCode=${logFactoryCode(factoryCode)} factoryCodeHex=0x${factoryCode.toString(16)} factoryLow=0x${(factoryCode and 0xFF).toString(16).padStart(2, '0')} factoryHigh=0x${((factoryCode ushr 8) and 0xFF).toString(16).padStart(2, '0')} forceVariantB=$forceVariantB refreshIndication=$refreshIndicationBeforeWrite serial=${currentSerialNumber()} ble=${_session.value.deviceAddress} payload=${packet.joinToString("") { "%02x".format(it) }}",
        )
        controlPointCoordinator.scheduleOrFlush2AacWrite(packet, refreshIndicationBeforeWrite)
    }

    internal fun persistPasswordLocally(password: String) {
        // The persistence context is built at call time from the current session and store.
        passwordFlow.persistPasswordLocally(password, passwordPersistenceContext())
    }

    /**
     * Built fresh on each call, so it reflects the current session name and address and the stored
     * identifiers.
     */
    internal fun passwordLookupContext(): PasswordLookupContext = PasswordLookupContext(
        sessionDeviceAddress = _session.value.deviceAddress,
        sessionDeviceName = _session.value.deviceName,
        currentSerialNumber = currentSerialNumber(),
        storeBleIdentifier = sensorStatusStore.bleIdentifier,
        storeBestSerial = sensorStatusStore.bestKnownSerialNumber(),
        storeDeviceId = sensorStatusStore.deviceId,
    )

    private fun passwordPersistenceContext(): PasswordPersistenceContext = PasswordPersistenceContext(
        deviceKey = currentDeviceKey(),
        storeDeviceId = sensorStatusStore.deviceId,
        sessionDeviceAddress = _session.value.deviceAddress,
        storeBleIdentifier = sensorStatusStore.bleIdentifier,
        currentSerialNumber = currentSerialNumber(),
        sessionDeviceName = _session.value.deviceName,
    )

    private fun confirmVerifiedPasswordAsync() {
        // Does nothing without a backend deviceId, and a missing sessionId is sent as an empty
        // string. The password is read before launching, so later changes to
        // lastVerifyPasswordValue do not affect this job.
        val deviceId = sensorStatusStore.deviceId ?: return
        val sessionId = sensorStatusStore.sessionId.orEmpty()
        val password = handshakeState.lastVerifyPasswordValue
        ioScope.launch {
            D3BleSessionCoreConfirmVerifiedPasswordAsync(password, this@D3BleSessionCore, deviceId, sessionId).run()
        }
    }

    private fun handle2AacResponse(value: ByteArray) {
        // Control-point responses go straight to the handshake controller.
        handshake.process2AacResponse(value)
    }

}

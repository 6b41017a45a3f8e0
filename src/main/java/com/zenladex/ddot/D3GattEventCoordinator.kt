/*
 * Turns Android GATT client callbacks into changes on the shared BLE session core: connection
 * state, service discovery, reads, writes, descriptor writes and notifications. A connect clears
 * stale timers and per-link data, moves the session to Discovering and starts service discovery.
 * Discovery validates the characteristic layout and then hands off to activation. Read, write and
 * descriptor callbacks each finish the current queued GATT operation and start the next.
 * Notifications go to the characteristic dispatcher without touching the queue. A disconnect wipes
 * per-link runtime state, closes the GATT and picks one follow-up path: a delayed reconnect after
 * a replace, a post-failure scan, an auto reconnect, or nothing.
 */
package com.zenladex.ddot

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.util.Log
import com.zenladex.ddot.logging.DDotAuditLogger
import java.util.Locale

/**
 * Keeps no state of its own. Every flag, timer and map it changes lives on core, so the order of
 * mutations inside each callback is exactly what the other core components see.
 */
internal class D3GattEventCoordinator(private val core: D3BleSessionCore) : D3GattClient.Listener {
    /**
     * Only STATE_CONNECTED and STATE_DISCONNECTED have a branch; any other newState value is only
     * logged.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        Log.d("D3Ble", "onConnectionStateChange address=${gatt.device.address} status=$status newState=$newState")
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                D3MeasurementPipelineLog.step(
                    "CONN_01_STATE",
                    D3MeasurementPipelineLog.Outcome.OK,
                    "GATT_CONNECTED status=$status addr=${gatt.device.address} name=${gatt.device.name}",
                )
                DDotAuditLogger.bleConnected()
                core.diagnosticLogger.info(
                    category = "ble_gatt",
                    message = "gatt_connected",
                    meta = mapOf(
                        "ble" to gatt.device.address,
                        "status" to status.toString(),
                    ),
                )
                // A link now exists, so pending reconnect timers, the reconnect scan, the
                // measurement watchdog and the 2AAC response timeout are cancelled. Otherwise a
                // stale runnable could fire later and retry or tear down this new connection.
                core.scanReconnect.cancelAutoReconnectTimer()
                core.scanReconnect.stopAutoReconnectScan()
                core.measurementCoordinator.cancelMeasurementWatchdog()
                core.cancel2AacResponseTimeout()
                // The connect-attempt timeout is removed before the single-flight guard is
                // released, so no timeout can still fire for an attempt that has already
                // succeeded.
                core.mainHandler.removeCallbacks(core.scanReconnect.connectAttemptTimeoutRunnable)
                core.clearConnectSingleFlight("gatt_connected")
                // Resetting the manual flag here means a later disconnect on this link is judged
                // on its own, not by a request made for an earlier link.
                core.runtime.connect.manualDisconnectRequested = false
                // The Discovering state matters later: the disconnect branch treats a drop while
                // Connecting or Discovering as an abnormal disconnect before ready.
                core.mutableSession.value = core.mutableSession.value.copy(
                    state = BleConnectionState.Discovering,
                    handshakeStep = "Discovering services",
                    errorMessage = null,
                )
                // Characteristics and queued operations from any earlier link are dropped, so
                // discovery starts from an empty map and no old operation is waiting in the queue.
                core.discoveredCharacteristics.clear()
                core.clearGattOperations()
                core.sensorStatusStore.clearLegacyExpiryIfNoLifecycle()
                // Reports Connected to the status store. The device name falls back to the
                // session's current name when the device reports none.
                core.sensorStatusStore.updateFromActivate(
                    null,
                    null,
                    null,
                    "Connected",
                    gatt.device.name ?: core.mutableSession.value.deviceName,
                    null,
                    null,
                    null,
                )
                // The priority request is best effort. A thrown error or a false result is only
                // logged, and discovery goes ahead either way.
                runCatching { gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
                    .onSuccess { accepted ->
                        Log.d("D3Ble", "requestConnectionPriority(CONNECTION_PRIORITY_HIGH) accepted=$accepted address=${gatt.device.address}")
                    }
                    .onFailure { error ->
                        Log.w("D3Ble", "requestConnectionPriority(CONNECTION_PRIORITY_HIGH) failed address=${gatt.device.address}", error)
                    }
                // In the strict861 flow the GATT cache refresh runs first, and discovery is posted
                // 600 ms later.
                if (core.shouldUseStrict861VerifyFlow()) {
                    Log.d(
                        "D3Ble",
                        "strict861 gatt cache refresh invoked result=${core.gattClient.refreshGattCache(gatt)} address=${gatt.device.address}",
                    )
                    // Discover services only if this GATT is still the active one after the cache refresh settles.
                    core.mainHandler.postDelayed({
                        // The identity check skips discovery if this GATT was closed or replaced
                        // during the delay. A false return is only logged and nothing retries it.
                        if (core.gattClient.gatt === gatt && !core.gattClient.discoverServices(gatt)) {
                            Log.w(
                                "D3Ble",
                                "strict861 discoverServices returned false after cache refresh address=${gatt.device.address}",
                            )
                        }
                    }, 600L)
                } else {
                    // Non-strict path: discovery starts at once and its boolean result is ignored.
                    core.gattClient.discoverServices(gatt)
                }
            }

            // Disconnect handling runs in a fixed order: stop timers, decide on the single-flight
            // guard, wipe per-link state, snapshot values, close the GATT, update the session,
            // then choose a follow-up.
            BluetoothProfile.STATE_DISCONNECTED -> {
                // A non-success status is logged as WARN rather than FAIL. Both outcomes continue
                // through the same cleanup.
                D3MeasurementPipelineLog.step(
                    "CONN_01_STATE",
                    if (status == BluetoothGatt.GATT_SUCCESS) D3MeasurementPipelineLog.Outcome.OK else D3MeasurementPipelineLog.Outcome.WARN,
                    "GATT_DISCONNECTED status=$status addr=${gatt.device.address} (GATT_SUCCESS=0)",
                )
                core.diagnosticLogger.info(
                    category = "ble_gatt",
                    message = "gatt_disconnected",
                    meta = mapOf(
                        "ble" to gatt.device.address,
                        "status" to status.toString(),
                        "gattSuccess" to (status == BluetoothGatt.GATT_SUCCESS).toString(),
                    ),
                )
                // Stops the forced-close fallback, status refresh, watchdog and connect-attempt
                // timeout. None of these may act on a GATT that is about to be closed.
                core.mainHandler.removeCallbacks(core.scanReconnect.forceCloseGattFallbackRunnable)
                core.measurementCoordinator.stopStatusRefresh()
                core.measurementCoordinator.cancelMeasurementWatchdog()
                core.mainHandler.removeCallbacks(core.scanReconnect.connectAttemptTimeoutRunnable)
                // The guard stays held while a pending connect address exists, this GATT is the
                // one being replaced, or a verify recovery is pending. Each of those leads to a
                // planned follow-up connect. The replace path below releases the guard just before
                // posting its delayed connect.
                if (!core.runtime.connect.pendingConnectAddress.isNullOrBlank() || core.gattClient.replacingGatt === gatt || core.runtime.recovery.pendingVerifyRecoveryAddress != null) {
                    Log.d("D3Ble", "Preserving connect single-flight during GATT replace/pending reconnect ble=${gatt.device.address}")
                } else {
                    core.clearConnectSingleFlight("gatt_disconnected")
                }
                // From here down to the custom key, all per-link handshake, control-point,
                // recovery and measurement state is wiped, so the next connection begins its
                // handshake from scratch.
                core.backfillCoordinator.resetBackfillState()
                core.cancel2AacResponseTimeout()
                core.discoveredCharacteristics.clear()
                core.clearGattOperations()
                core.handshake.clearForGattDisconnected()
                core.runtime.handshake.strictPostVerifySetupQueued = false
                core.measurementCoordinator.clearFirstLiveMeasurementWait()
                core.runtime.recovery.activateRecovery2AaaSessionStart = null
                core.runtime.recovery.passiveSessionRecoveryActive = false
                core.runtime.measurement.lastMeasurementSubscriptionRefreshAtMillis = null
                core.runtime.measurement.last2aa9ParsedAtMillis = null
                // With the indication-ready flag false, the control point counts as unusable until
                // a fresh 2AAC descriptor write succeeds on a new link.
                core.runtime.controlPoint.is2AacIndicationReady = false
                core.runtime.controlPoint.last2AacIndicationEnabledAtMillis = null
                core.runtime.handshake.activationInFlight = false
                core.runtime.handshake.serverProvisionedPassword = null
                core.runtime.handshake.sessionStartTimeUtc = null
                core.securityManager.clearCustomKey()

                // These values are snapshotted before anything below changes them.
                // clearReplacingIfMatches and the nulling of the pending fields would otherwise
                // erase what the follow-up logic needs.
                val previousState = core.mutableSession.value.state
                val failedAddress = gatt.device.address
                val manualDisconnectRequested = core.runtime.connect.manualDisconnectRequested
                val isReplacingGatt = core.gattClient.replacingGatt === gatt
                val capturedPendingAddress = core.runtime.connect.pendingConnectAddress
                val capturedPendingName = core.runtime.connect.pendingConnectName

                // The pending connect fields are cleared here, but their captured copies still
                // drive the delayed connect further down.
                if (isReplacingGatt) {
                    core.gattClient.clearReplacingIfMatches(gatt)
                    core.runtime.connect.pendingConnectAddress = null
                    core.runtime.connect.pendingConnectName = null
                }

                // Close the callback's GATT instance.
                core.gattClient.closeGatt(gatt)
                // The active GATT is cleared only if it is still this instance, so a newer
                // connection that is already active is left alone.
                core.gattClient.clearActiveGattIfMatches(gatt)

                // A non-success status gives an error text with the numeric status, e.g. status 8
                // becomes "Bluetooth connection failed (8).". Success gives null.
                val connectFailureMessage = if (status != BluetoothGatt.GATT_SUCCESS) {
                    "Bluetooth connection failed ($status)."
                } else {
                    null
                }

                // Starts as the failed address. It is set to null when the reconnect coordinator
                // says to skip this address, which also drops it from the UI session and status
                // store.
                var deviceForUiSession: String? = gatt.device.address
                // True only for an unrequested drop, not caused by replacement, while still
                // Connecting or Discovering. Example: previousState Discovering, no manual
                // request, no replace gives true. Connected gives false.
                val isAbnormalDisconnectBeforeReady = !manualDisconnectRequested &&
                    !isReplacingGatt &&
                    (previousState == BleConnectionState.Connecting || previousState == BleConnectionState.Discovering)
                // Compares the address case-insensitively against the marker left by earlier
                // failure handling. It can only be true when the disconnect is already
                // abnormal-before-ready.
                val alreadyHandledConnectFailure = isAbnormalDisconnectBeforeReady &&
                    failedAddress.equals(core.runtime.connect.connectFailureAlreadyHandledForAddress, ignoreCase = true)

                if (isAbnormalDisconnectBeforeReady) {
                    if (alreadyHandledConnectFailure) {
                        // Post-failure recovery was already scheduled for this address; skip double-scheduling.
                        core.runtime.connect.connectFailureAlreadyHandledForAddress = null
                        // The marker is consumed above so it applies once; a later failure for the
                        // same address is handled in full again.
                        deviceForUiSession = if (core.reconnectCoordinator.shouldSkipBleForReconnect(failedAddress)) null else deviceForUiSession
                    } else {
                        // Counts a connect timeout for this address before asking the
                        // scan/reconnect component what to do. The logged max is the literal "2"
                        // and is not read from the coordinator.
                        core.reconnectCoordinator.recordConnectAttemptTimeout(failedAddress)
                        core.diagnosticLogger.warn(
                            category = "ble_reconnect",
                            message = "reconnect_connect_timeout",
                            meta = mapOf(
                                "ble" to failedAddress,
                                "count" to core.reconnectCoordinator.connectTimeoutCountForAddress(failedAddress).toString(),
                                "max" to "2",
                                "state" to previousState.name,
                                "gattStatus" to status.toString(),
                            ),
                        )
                        // A true result means the failure path has taken over. The method returns
                        // at once, leaving the session state as it was and scheduling nothing
                        // else.
                        if (core.scanReconnect.handleConnectFailurePublic(
                                address = failedAddress,
                                reason = "gatt_disconnected_before_ready",
                            )
                        ) {
                            return
                        } else {
                            deviceForUiSession = if (core.reconnectCoordinator.shouldSkipBleForReconnect(failedAddress)) {
                                null
                            } else {
                                deviceForUiSession
                            }
                        }
                    }
                }

                // The session becomes Disconnected on GATT_SUCCESS, otherwise Failed. Services,
                // characteristics and the handshake step are always emptied, whatever the status.
                core.mutableSession.value = core.mutableSession.value.copy(
                    state = if (status == BluetoothGatt.GATT_SUCCESS) BleConnectionState.Disconnected else BleConnectionState.Failed,
                    deviceAddress = deviceForUiSession,
                    services = emptyList(),
                    characteristics = emptyList(),
                    handshakeStep = null,
                    errorMessage = connectFailureMessage,
                )
                // Mirrors the disconnect into the status store, using the same possibly-null
                // address as the session.
                core.sensorStatusStore.updateFromActivate(
                    null,
                    deviceForUiSession,
                    null,
                    "Disconnected",
                    core.mutableSession.value.deviceName,
                    null,
                    null,
                    null,
                )

                // If we were replacing an existing GATT, start a connection attempt now that the previous GATT is closed.
                if (isReplacingGatt && !capturedPendingAddress.isNullOrBlank()) {
                    // A quarantined pending address is not connected. The guard is released, a
                    // post-failure scan is scheduled instead, and the method returns.
                    if (core.reconnectCoordinator.shouldSkipBleForReconnect(capturedPendingAddress)) {
                        Log.w("D3Ble", "Skipping pending reconnect to quarantined address=$capturedPendingAddress")
                        core.diagnosticLogger.warn(
                            category = "ble_reconnect",
                            message = "scan_skip_quarantined",
                            meta = mapOf("ble" to capturedPendingAddress, "reason" to "pending_after_replace"),
                        )
                        core.clearConnectSingleFlight("pending_after_replace_quarantined")
                        core.scanReconnect.schedulePostConnectFailureScan("pending_after_replace_quarantined")
                        return
                    }
                    // The reconnect uses the snapshot of address and name, because the live
                    // pending fields were already nulled during replacement cleanup.
                    Log.d("D3Ble", "Previous GATT closed, connecting to $capturedPendingAddress after 2500ms delay")
                    core.diagnosticLogger.info(
                        category = "ble_reconnect",
                        message = "gatt_closed_before_retry",
                        meta = mapOf("ble" to capturedPendingAddress, "reason" to "pending_after_replace", "cooldownMs" to "2500"),
                    )
                    core.clearConnectSingleFlight("pending_after_replace_before_delayed_connect")
                    // The 2500 ms delay gives the closed GATT time to settle before the next
                    // attempt. The method returns so no other reconnect path also runs.
                    core.mainHandler.postDelayed({
                        core.performConnectInternal(capturedPendingAddress, capturedPendingName)
                    }, 2500L)
                    return
                }

                // A pending verify recovery already has its own delayed reconnect, so returning
                // here keeps a second one from being scheduled.
                if (core.runtime.recovery.pendingVerifyRecoveryAddress != null) {
                    Log.d("D3Ble", "Disconnect during same-sensor verify recovery; delayed reconnect already scheduled")
                    return
                }

                // Manual disconnects get no follow-up. A replace with a blank pending address also
                // falls through here and is skipped.
                if (!manualDisconnectRequested && !isReplacingGatt) {
                    when {
                        // Branch order matters: a drop before ready wins over the 133 status
                        // check, so the status 133 branch only runs when the previous state was
                        // neither Connecting nor Discovering.
                        previousState == BleConnectionState.Connecting || previousState == BleConnectionState.Discovering -> {
                            // Skip when the failure was already handled or the reconnect campaign was abandoned.
                            if (!alreadyHandledConnectFailure && !core.reconnectCoordinator.hasGivenUpReconnectCampaign) {
                                // This branch is also reached when handleConnectFailurePublic
                                // returned false above, so a post-failure scan is scheduled for
                                // that case too, unless the campaign was given up.
                                core.scanReconnect.schedulePostConnectFailureScan("gatt_disconnected_before_ready")
                            }
                        }

                        // Same accounting as the pre-ready path. A post-failure scan is scheduled
                        // only when handleConnectFailurePublic declines the failure.
                        status == 133 -> {
                            core.reconnectCoordinator.recordConnectAttemptTimeout(failedAddress)
                            core.diagnosticLogger.warn(
                                category = "ble_reconnect",
                                message = "reconnect_connect_timeout",
                                meta = mapOf(
                                    "ble" to failedAddress,
                                    "count" to core.reconnectCoordinator.connectTimeoutCountForAddress(failedAddress).toString(),
                                    "max" to "2",
                                    "state" to previousState.name,
                                    "gattStatus" to status.toString(),
                                ),
                            )
                            if (!core.scanReconnect.handleConnectFailurePublic(
                                    address = failedAddress,
                                    reason = "gatt_133",
                                )
                            ) {
                                core.scanReconnect.schedulePostConnectFailureScan("gatt_133")
                            }
                        }

                        // A drop while streaming counts as transient: timeout tracking is reset
                        // and the reconnect does not record a failure.
                        previousState == BleConnectionState.Connected &&
                            ActiveStreamingSteps.contains(core.mutableSession.value.handshakeStep) -> {
                            core.reconnectCoordinator.clearConnectTimeoutFailureTracking()
                            core.scanReconnect.scheduleAutoReconnect("Unexpected disconnect", recordFailure = false)
                        }

                        else -> {
                            // Uses scheduleAutoReconnect's default recordFailure flag, unlike the
                            // streaming branch above.
                            core.scanReconnect.scheduleAutoReconnect("Unexpected disconnect")
                        }
                    }
                }
            }
        }
    }

    /**
     * On success this fills the characteristic map, checks the layout and starts activation. On
     * failure it marks the session Failed and schedules an auto reconnect.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        Log.d("D3Ble", "onServicesDiscovered address=${gatt.device.address} status=$status serviceCount=${gatt.services.size}")
        if (status == BluetoothGatt.GATT_SUCCESS) {
            D3MeasurementPipelineLog.step(
                "CONN_02_SERVICES",
                D3MeasurementPipelineLog.Outcome.OK,
                "service_discovery_ok serviceCount=${gatt.services.size} characteristicCount=${gatt.services.sumOf { it.characteristics.size }}",
            )
            core.diagnosticLogger.info(
                category = "ble_gatt",
                message = "service_discovery_ok",
                meta = mapOf(
                    "ble" to gatt.device.address,
                    "serviceCount" to gatt.services.size.toString(),
                    "characteristicCount" to gatt.services.sumOf { it.characteristics.size }.toString(),
                ),
            )
            // Characteristics are keyed by their lowercase UUID string, e.g. "00002AAC-..."
            // becomes "00002aac-...". If two services expose the same UUID, the later one
            // overwrites the earlier.
            core.discoveredCharacteristics.clear()
            gatt.services
                .flatMap { it.characteristics }
                .forEach { characteristic ->
                    core.discoveredCharacteristics[characteristic.uuid.toString().lowercase(Locale.US)] = characteristic
                }
            // A device missing required characteristics has its stored identifier forgotten and
            // the invalid layout recorded. The connection is closed with no auto reconnect from
            // this path, and the method returns before activation.
            if (!core.hasRequiredD3Characteristics()) {
                val discoveredUuids = core.discoveredCharacteristics.keys.sorted()
                Log.w(
                    "D3Ble",
                    "service discovery missing required D3 characteristics ble=${gatt.device.address} discovered=$discoveredUuids",
                )
                core.diagnosticLogger.warn(
                    category = "ble_gatt",
                    message = "invalid_d3_gatt_layout",
                    meta = mapOf(
                        "ble" to gatt.device.address,
                        "discovered" to discoveredUuids.joinToString(","),
                    ),
                )
                core.sensorStatusStore.forgetBleIdentifierIfMatches(gatt.device.address)
                core.reconnectCoordinator.recordInvalidGattLayout(gatt.device.address)
                // The failed session still lists the discovered services and sorted characteristic
                // keys, so the mismatch stays visible.
                core.mutableSession.value = core.mutableSession.value.copy(
                    state = BleConnectionState.Failed,
                    services = gatt.services.map { it.uuid.toString() },
                    characteristics = discoveredUuids,
                    handshakeStep = null,
                    errorMessage = "Connected device does not expose the D3 CGM service.",
                )
                core.closeCurrentConnection(false)
                return
            }
            core.sensorStatusStore.updateFromActivate(
                null,
                gatt.device.address,
                null,
                "Connected",
                gatt.device.name ?: core.mutableSession.value.deviceName,
                null,
                null,
                null,
            )
            // services holds service UUIDs as returned; characteristics
            // holds the sorted lowercase characteristic keys.
            core.mutableSession.value = core.mutableSession.value.copy(
                state = BleConnectionState.Connected,
                services = gatt.services.map { it.uuid.toString() },
                characteristics = core.discoveredCharacteristics.keys.sorted(),
                handshakeStep = "Activating device",
                errorMessage = null,
            )
            // The watchdog stage is reset to 0 before activation, so staging starts fresh for this
            // connection.
            core.runtime.measurement.measurementWatchdogStage = 0
            // Starts the activation handshake. It relies on the characteristic map filled just
            // above.
            core.activateForBleThenReadFeature(gatt.device.address)
        } else {
            D3MeasurementPipelineLog.step(
                "CONN_02_SERVICES",
                D3MeasurementPipelineLog.Outcome.FAIL,
                "service_discovery_failed status=$status addr=${gatt.device.address}",
            )
            core.diagnosticLogger.warn(
                category = "ble_gatt",
                message = "service_discovery_failed",
                meta = mapOf(
                    "ble" to gatt.device.address,
                    "status" to status.toString(),
                ),
            )
            // Only state and error text change here; earlier services and characteristics fields
            // are kept. A reconnect is then scheduled.
            core.mutableSession.value = core.mutableSession.value.copy(
                state = BleConnectionState.Failed,
                errorMessage = "Service discovery failed ($status).",
            )
            core.scanReconnect.scheduleAutoReconnect("Service discovery failed")
        }
    }

    /**
     * Values are dispatched only on GATT_SUCCESS. The queue is completed and advanced for every
     * status, so a failed read does not stall later operations.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
    ) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d("D3Ble", "onCharacteristicRead uuid=${characteristic.uuid} bytes=${value.size}")
            core.characteristicDispatcher.dispatchCharacteristicValue(characteristic.uuid.toString(), value)
        }
        core.gattQueue.completeCurrent()
        core.gattQueue.processNext()
    }

    /**
     * Dispatch is gated to SDK levels below 33 and skipped when the characteristic holds no value.
     * Queue completion is not gated and runs on every call.
     */
    override fun onCharacteristicReadLegacy(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        if (Build.VERSION.SDK_INT < 33 && status == BluetoothGatt.GATT_SUCCESS) {
            Log.d("D3Ble", "onCharacteristicRead legacy uuid=${characteristic.uuid} bytes=${characteristic.value?.size ?: 0}")
            characteristic.value?.let { raw ->
                core.characteristicDispatcher.dispatchCharacteristicValue(characteristic.uuid.toString(), raw)
            }
        }
        core.gattQueue.completeCurrent()
        core.gattQueue.processNext()
    }

    /**
     * Only writes to the 2AAC UUID get special handling. Every write, matched or not and
     * successful or not, completes the current operation and advances the queue.
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        Log.d("D3Ble", "onCharacteristicWrite uuid=${characteristic.uuid} status=$status")
        if (characteristic.uuid.toString().equals("00002aac-0000-1000-8000-00805f9b34fb", ignoreCase = true)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful 2AAC write arms the response timeout. The reply is then expected as
                // an indication on the same characteristic.
                core.start2AacResponseTimeout()
                val pending2AacStep = core.handshakeState.pending2AacStep
                val pendingCommand = core.handshake.pendingCommand
                val ble = gatt.device.address
                Log.d(
                    "D3Ble",
                    "2AAC characteristic write completed; response timeout armed pending2AacStep=$pending2AacStep pendingCommand=$pendingCommand ble=$ble",
                )
            } else {
                // The pending step is cleared before the handshake is failed, so no later
                // indication is matched to a command that failed to send.
                core.handshakeState.pending2AacStep = null
                core.failHandshake("Characteristic write failed ($status).")
            }
        }
        core.gattQueue.completeCurrent()
        core.gattQueue.processNext()
    }

    /**
     * currentOperation is read before completeCurrent, because completing the operation would
     * replace it and the 2AAC readiness check depends on it.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        val currentOperation = core.gattQueue.currentOperation
        val characteristicUuid = descriptor.characteristic.uuid.toString()
        val controlPointMode = core.controlPointCoordinator.modeForCharacteristic(descriptor.characteristic)
        // 2AA7 is matched by substring on the lowercase UUID, and only adds logging. 2AAC below
        // needs an exact case-insensitive match on the full UUID.
        if (characteristicUuid.lowercase(Locale.US).contains("2aa7")) {
            Log.d("D3Ble", "2AA7 notification descriptor write completed status=$status mode=$controlPointMode ble=${gatt.device.address}")
            core.diagnosticLogger.info(
                category = "ble_gatt",
                message = "descriptor_2aa7_cccd_write",
                meta = mapOf(
                    "ble" to gatt.device.address,
                    "status" to status.toString(),
                    "mode" to controlPointMode,
                ),
            )
        }
        if (characteristicUuid.equals("00002aac-0000-1000-8000-00805f9b34fb", ignoreCase = true)) {
            // A 2AAC descriptor write counts only when the current queued operation is
            // EnableNotifications for that same UUID. A descriptor write outside that operation
            // changes nothing.
            val isEnableNotifications = currentOperation is GattOperation.EnableNotifications &&
                currentOperation.characteristicUuid.equals("00002aac-0000-1000-8000-00805f9b34fb", ignoreCase = true)
            if (status == BluetoothGatt.GATT_SUCCESS && isEnableNotifications) {
                core.runtime.controlPoint.is2AacIndicationReady = true
                core.runtime.controlPoint.last2AacIndicationEnabledAtMillis = core.deviceCurrentTimeMillis()
                Log.d("D3Ble", "2AAC indication descriptor write completed; control point ready ble=${gatt.device.address}")
                core.diagnosticLogger.info(
                    category = "ble_gatt",
                    message = "descriptor_2aac_indication_ready",
                    meta = mapOf("ble" to gatt.device.address),
                )
                // Readiness and its timestamp are set before scheduling, so the deferred 2AAC
                // write sees the control point as ready.
                core.controlPointCoordinator.scheduleDeferred2AacWrite("2AAC descriptor write completed")
            } else if (isEnableNotifications) {
                // On failure the deferred write is dropped along with readiness, so no command is
                // sent over a control point without indications.
                core.runtime.controlPoint.is2AacIndicationReady = false
                core.runtime.controlPoint.last2AacIndicationEnabledAtMillis = null
                core.controlPointCoordinator.clearDeferred2AacWrite()
                core.failHandshake("Unable to enable 2AAC indications ($status).")
            }
        }
        Log.d("D3Ble", "onDescriptorWrite uuid=$characteristicUuid status=$status mode=$controlPointMode ble=${gatt.device.address}")
        core.gattQueue.completeCurrent()
        core.gattQueue.processNext()
    }

    /**
     * Notifications are not queued requests, so this method never completes or advances the GATT
     * queue. The 2AA7 hex is built per byte with %02x, e.g. bytes 0x0A and 0xFF give "0aff".
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        val uuid = characteristic.uuid.toString()
        if (uuid.lowercase(Locale.US).contains("2aa7")) {
            val hex = value.joinToString("") { "%02x".format(it) }
            Log.d("D3Ble", "2AA7 notification delivered bytes=${value.size} raw=$hex ble=${gatt.device.address}")
            core.diagnosticLogger.debug(
                category = "measurement",
                message = "2aa7_notification",
                meta = mapOf(
                    "ble" to gatt.device.address,
                    "bytes" to value.size.toString(),
                ),
            )
            D3MeasurementPipelineLog.step(
                "MEAS_01_2AA7_BLE_CALLBACK",
                D3MeasurementPipelineLog.Outcome.OK,
                "2AA7_onCharacteristicChanged bytes=${value.size} hex=$hex ble=${gatt.device.address}",
            )
        }
        Log.d("D3Ble", "onCharacteristicChanged uuid=$uuid bytes=${value.size} raw=${value.joinToString("") { "%02x".format(it) }}")
        // Every notification is dispatched, 2AA7 or not, once logging is done.
        core.characteristicDispatcher.dispatchCharacteristicValue(uuid, value)
    }

    /**
     * Runs only below SDK 33 and returns when the characteristic holds no value. Unlike the
     * value-carrying callback, it sends no diagnostic debug entry for 2AA7.
     */
    override fun onCharacteristicChangedLegacy(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        if (Build.VERSION.SDK_INT < 33) {
            val raw = characteristic.value ?: return
            val uuid = characteristic.uuid.toString()
            if (uuid.lowercase(Locale.US).contains("2aa7")) {
                val hex = raw.joinToString("") { "%02x".format(it) }
                Log.d("D3Ble", "2AA7 notification delivered (legacy) bytes=${raw.size} ble=${gatt.device.address}")
                D3MeasurementPipelineLog.step(
                    "MEAS_01_2AA7_BLE_CALLBACK",
                    D3MeasurementPipelineLog.Outcome.OK,
                    "2AA7_onCharacteristicChanged_legacy bytes=${raw.size} hex=$hex ble=${gatt.device.address}",
                )
            }
            Log.d("D3Ble", "onCharacteristicChanged legacy uuid=$uuid bytes=${raw.size} raw=${raw.joinToString("") { "%02x".format(it) }}")
            core.characteristicDispatcher.dispatchCharacteristicValue(uuid, raw)
        }
    }

}

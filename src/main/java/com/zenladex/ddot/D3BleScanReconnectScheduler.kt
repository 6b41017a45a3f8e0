/*
 * Drives automatic BLE reconnection to a stored sensor, using a backoff timer, a low-latency scan
 * with an 8-second pick timeout, a per-attempt connect timeout and a forced GATT-close fallback,
 * all run as Runnables on mainHandler. Each Runnable asks D3ReconnectCoordinator what to do, then
 * posts another backoff, starts a scan, or hands the address back to the owner through onConnect,
 * onPerformConnect, onCloseConnection or onReconnectIfPossible. State is shared through
 * runtime.connect (attempt address, pending connect, manual-disconnect flag), the published
 * sessionFlow and the coordinator (scan-in-progress flag, attempt count, quarantine, give-up
 * flag). Failures feed a campaign counter, and when the coordinator reports give-up, timers and
 * scan stop and the session becomes Failed. Status changes are also written to SensorStatusStore
 * with an address filtered through quarantine.
 */
package com.zenladex.ddot

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.core.content.ContextCompat
import com.zenladex.ddot.logging.D3DiagnosticLogger
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Decides when and to which address to reconnect, and leaves the actual GATT work to the owner's
 * callbacks. Every Runnable and timer here is posted to mainHandler, so their bodies run one after
 * another on that handler's thread.
 */
internal class D3BleScanReconnectScheduler(
    private val appContext: Context,
    private val bluetoothAdapter: BluetoothAdapter?,
    private val mainHandler: Handler,
    private val sensorStatusStore: SensorStatusStore,
    private val sensorInventoryStore: D3SensorInventoryStore,
    private val reconnectCoordinator: D3ReconnectCoordinator,
    private val sessionFlow: MutableStateFlow<BleSessionSnapshot>,
    private val runtime: D3BleSessionRuntimeState,
    private val gattClient: D3GattClient,
    private val discoveredCharacteristics: MutableMap<String, BluetoothGattCharacteristic>,
    private val diagnosticLogger: D3DiagnosticLogger,
    private val onConnect: (String, String?) -> Unit,
    private val onPerformConnect: (String, String?) -> Unit,
    private val onCloseConnection: (Boolean) -> Unit,
    private val onReconnectIfPossible: () -> Unit,
) {
    /**
     * Posted by scheduleAutoReconnect after the backoff delay. The coordinator turns the
     * manual-disconnect flag, session state, adapter state and stored address into exactly one of
     * the five outcomes handled below.
     */
    val reconnectRunnable = Runnable {
        val decision =
            reconnectCoordinator.evaluateReconnectTimerTick(
                manualDisconnectRequested = runtime.connect.manualDisconnectRequested,
                sessionState = sessionFlow.value.state,
                adapterState = bluetoothAdapter?.state,
                bleIdentifier = sensorStatusStore.bleIdentifier,
            )
        when (decision) {
            ReconnectTimerTickResult.Abort -> Unit
            // An expired sensor ends the campaign quietly. cancelAutoReconnect resets the attempt
            // count and removes both delayed paths, and stopping the scan keeps a late scan result
            // from starting a connect.
            ReconnectTimerTickResult.AbortDueToExpired -> {
                Log.w(
                    "D3Ble",
                    "Skipping auto reconnect: stored sensor is expired serial=${sensorStatusStore.bestKnownSerialNumber()} expiresAt=${sensorStatusStore.expiresAt}",
                )
                cancelAutoReconnect()
                stopAutoReconnectScan()
            }
            is ReconnectTimerTickResult.NeedScheduleBackoff -> {
                // This goes through scheduleAutoReconnect with recordFailure left at true, so each
                // tick that ends here adds another campaign failure.
                scheduleAutoReconnect(decision.reason)
            }
            ReconnectTimerTickResult.StartScan -> {
                // The backoff is cleared because the timer that set it has now fired.
                reconnectCoordinator.markReconnectBackoffPending(false)
                startAutoReconnectScan()
            }
            ReconnectTimerTickResult.InvokeAddressReconnect -> {
                reconnectCoordinator.markReconnectBackoffPending(false)
                val bleIdentifier = sensorStatusStore.bleIdentifier
                // A stored address under quarantine is not dialled directly. It is forgotten only
                // when the coordinator judges its connect timeouts repeated, and otherwise the
                // code falls back to scanning.
                if (reconnectCoordinator.shouldSkipBleForReconnect(bleIdentifier)) {
                    if (reconnectCoordinator.shouldForgetTimedOutStoredBle(bleIdentifier)) {
                        forgetStaleBleIdentifier(bleIdentifier, "timer_tick_repeated_connect_timeouts")
                    }
                    // startAutoReconnectScan first calls tryDirectReconnectBeforeScan, which
                    // refuses a quarantined stored address unless the cached inventory names that
                    // same address.
                    startAutoReconnectScan()
                } else {
                    onReconnectIfPossible()
                }
            }
        }
    }
    /**
     * Fires on a connect attempt that may be stuck. It acts only when the attempt was not
     * cancelled by hand, has an address and is still Connecting or Discovering. In any other state
     * the attempt has already resolved and nothing happens.
     */
    val connectAttemptTimeoutRunnable = Runnable {
        val currentState = sessionFlow.value.state
        val address = runtime.connect.connectAttemptAddress
        if (!runtime.connect.manualDisconnectRequested &&
            !address.isNullOrBlank() &&
            (
                currentState == BleConnectionState.Connecting ||
                    currentState == BleConnectionState.Discovering
            )
        ) {
            Log.w(
                "D3Ble",
                "connect timeout for address=$address state=$currentState; falling back to scan",
            )
            // The timeout is recorded before the log entry reads connectTimeoutCountForAddress, so
            // the logged count includes this timeout.
            reconnectCoordinator.recordConnectAttemptTimeout(address)
            diagnosticLogger.warn(
                "ble_reconnect",
                "reconnect_connect_timeout",
                mapOf(
                    "ble" to address,
                    "count" to reconnectCoordinator.connectTimeoutCountForAddress(address).toString(),
                    "max" to "2",
                    "state" to currentState.name,
                ),
            )
            // handleConnectFailure may forget the address and always counts one campaign failure.
            // A true result means giveUpReconnectCampaign has already run and set the session to
            // Failed.
            val gaveUp = handleConnectFailure(address, "connect_attempt_timeout")
            diagnosticLogger.info(
                "ble_reconnect",
                "gatt_closed_before_retry",
                mapOf(
                    "ble" to address,
                    "reason" to "connect_attempt_timeout",
                    "cooldownMs" to "2500",
                ),
            )
            // The connect-attempt address is cleared before closing, so later duplicate-connect
            // checks no longer see the timed-out address as the current attempt.
            runtime.connect.connectAttemptAddress = null
            diagnosticLogger.info(
                "ble_reconnect",
                "connect_singleflight_clear",
                mapOf("ble" to address, "reason" to "connect_attempt_timeout"),
            )
            onCloseConnection(false)
            // A post-failure scan is scheduled only while the campaign continues. After a give-up,
            // no further scan is started from here.
            if (!gaveUp) {
                schedulePostConnectFailureScan("connect_attempt_timeout")
            }
        }
    }
    /**
     * Posted 8000 ms after a scan starts. The coordinator picks the best queued candidate, using
     * whether a backend session can be reused and the address cached in the inventory.
     */
    val autoReconnectScanTimeoutRunnable = Runnable {
        val inventoryBleIdentifier = cachedInventoryBleIdentifier()
        val decision =
            reconnectCoordinator.evaluateScanTimeoutBestCandidate(
                reconnectCoordinator.hasReusableBackendSession(),
                inventoryBleIdentifier,
            )
        when (decision) {
            // Nothing is done for None. The scan keeps running and its in-progress flag stays set.
            ScanTimeoutPickResult.None -> Unit
            is ScanTimeoutPickResult.Connect -> {
                // A quarantined pick sends control back to the backoff timer instead of
                // connecting. The scan is stopped first, so the timer tick starts from a clean
                // scan state.
                if (reconnectCoordinator.shouldSkipBleForReconnect(decision.address)) {
                    diagnosticLogger.warn(
                        "ble_reconnect",
                        "scan_skip_quarantined",
                        mapOf(
                            "ble" to decision.address,
                            "reason" to "scan_timeout_pick",
                            "timeouts" to reconnectCoordinator.connectTimeoutCountForAddress(decision.address).toString(),
                        ),
                    )
                    stopAutoReconnectScan()
                    scheduleAutoReconnect("Scan timeout pick skipped quarantined address")
                } else {
                    // Stopping the scan before connecting also clears the queued candidates and
                    // removes this same timeout Runnable.
                    stopAutoReconnectScan()
                    val timeoutCount = reconnectCoordinator.connectTimeoutCountForAddress(decision.address)
                    val rankLabel = decision.rank.name
                    // The when is exhaustive over ReconnectCandidateRank, so adding a rank makes
                    // this fail to compile until it gets a label. The same mapping is in the scan
                    // callback.
                    val evidence = when (decision.rank) {
                        ReconnectCandidateRank.ExactKnownBle -> "exact_known_ble"
                        ReconnectCandidateRank.ExplicitSerialMatch -> "explicit_serial_match"
                        ReconnectCandidateRank.ServiceOnlyFallback -> "service_only_fallback"
                    }
                    Log.d(
                        "D3Ble",
                        "scan_timeout_pick address=${decision.address} rank=$rankLabel evidence=$evidence " +
                            "name=${decision.name} rssi=${decision.rssi} connect_timeouts=$timeoutCount/2 " +
                            "targetSerial=${sensorStatusStore.bestKnownSerialNumber()}",
                    )
                // D3ConnectSingleFlight judges from the session state and both in-flight addresses
                // whether this connect duplicates one under way. If it does, only a warning is
                // logged, and the scan has already been stopped by then.
                if (D3ConnectSingleFlight.shouldSkipDuplicateConnect(
                        sessionState = sessionFlow.value.state,
                        connectAttemptAddress = runtime.connect.connectAttemptAddress,
                        requestedAddress = decision.address,
                        pendingConnectAddress = runtime.connect.pendingConnectAddress,
                    )
                ) {
                    diagnosticLogger.warn(
                        "ble_reconnect",
                        "connect_guard_skip_duplicate",
                        mapOf(
                            "requested" to decision.address,
                            "existing" to (runtime.connect.connectAttemptAddress ?: ""),
                            "state" to sessionFlow.value.state.name,
                            "reason" to "scan_timeout_pick",
                        ),
                    )
                } else {
                    // The best-known serial number from the store is passed as the connect name
                    // when there is one. Only otherwise is the advertised name used.
                    onConnect(decision.address, sensorStatusStore.bestKnownSerialNumber() ?: decision.name)
                }
                }
            }
            // Ending with no match records a campaign failure through scheduleAutoReconnect, so
            // repeated empty scans count toward give-up.
            ScanTimeoutPickResult.NoMatch -> {
                stopAutoReconnectScan()
                scheduleAutoReconnect("Auto reconnect scan timed out")
            }
        }
    }
    /**
     * Receives every advertisement, because the scan is started with an empty filter list. The
     * coordinator sorts each result into Ignore, QueueOnly or ConnectNow.
     */
    private val autoReconnectScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val evaluation = reconnectCoordinator.evaluateAutoReconnectScanResult(result)
            when (evaluation) {
                AutoReconnectScanEvaluation.Ignore -> {
                    // Ignored results are only logged, and only when the device is quarantined.
                    // This shows in diagnostics why a known device was passed over.
                    result.device?.address?.takeIf { it.isNotBlank() }?.let { address ->
                        if (reconnectCoordinator.shouldSkipBleForReconnect(address)) {
                            diagnosticLogger.warn(
                                "ble_reconnect",
                                "scan_skip_quarantined",
                                mapOf(
                                    "ble" to address,
                                    "reason" to "scan_result_ignored",
                                    "timeouts" to reconnectCoordinator.connectTimeoutCountForAddress(address).toString(),
                                ),
                            )
                        }
                    }
                }
                is AutoReconnectScanEvaluation.QueueOnly -> {
                    // A queued candidate is kept for the timeout Runnable to choose from. The scan
                    // keeps running, and no connect happens here.
                    reconnectCoordinator.upsertReconnectCandidate(evaluation.address, evaluation.candidate)
                    val candidateRank = evaluation.candidate.rank.name
                    val evidence = when (evaluation.candidate.rank) {
                        ReconnectCandidateRank.ExactKnownBle -> "exact_known_ble"
                        ReconnectCandidateRank.ExplicitSerialMatch -> "explicit_serial_match"
                        ReconnectCandidateRank.ServiceOnlyFallback -> "service_only_fallback"
                    }
                    Log.d(
                        "D3Ble",
                        "autoReconnect scan queued address=${evaluation.address} rank=$candidateRank evidence=$evidence name=${evaluation.candidate.advertisedName} rssi=${evaluation.candidate.rssi} reason=queue_only targetSerial=${sensorStatusStore.bestKnownSerialNumber()}",
                    )
                }
                is AutoReconnectScanEvaluation.ConnectNow -> {
                    // A quarantined ConnectNow match is logged and not stored as a candidate, and
                    // the scan continues.
                    if (reconnectCoordinator.shouldSkipBleForReconnect(evaluation.address)) {
                        diagnosticLogger.warn(
                            "ble_reconnect",
                            "scan_skip_quarantined",
                            mapOf(
                                "ble" to evaluation.address,
                                "reason" to "connect_now",
                                "timeouts" to reconnectCoordinator.connectTimeoutCountForAddress(evaluation.address).toString(),
                            ),
                        )
                    } else {
                        // The candidate is upserted before the duplicate check, so it stays among
                        // the scan candidates even when the connect below is skipped.
                        reconnectCoordinator.upsertReconnectCandidate(evaluation.address, evaluation.candidate)
                        val candidateRank = evaluation.candidate.rank.name
                        // serialCandidate, knownBleMatch and advertisesD3Service are worked out
                        // only for the log line and have no effect on the decision.
                        val serialCandidate = evaluation.candidate.advertisedName?.takeIf { d3BleIsLikelyReconnectName(it) }
                        val knownBleIdentifier = sensorStatusStore.bleIdentifier
                        val knownBleMatch =
                            !knownBleIdentifier.isNullOrBlank() &&
                                evaluation.address.equals(knownBleIdentifier, ignoreCase = true)
                        val advertisesD3Service = d3BleAdvertisesD3CgmService(result)
                        Log.d(
                            "D3Ble",
                            "autoReconnect scan connect_now address=${evaluation.address} rank=$candidateRank name=${evaluation.candidate.advertisedName} serial=$serialCandidate rssi=${evaluation.candidate.rssi} service=$advertisesD3Service knownBleMatch=$knownBleMatch reason=immediate_strong_identity",
                        )
                        // On a duplicate, the scan is left running. Otherwise the scan is stopped
                        // before onConnect, so no further results arrive during the connect. This
                        // path passes the advertised name, whereas the timeout pick passes the
                        // stored serial first.
                        if (D3ConnectSingleFlight.shouldSkipDuplicateConnect(
                                sessionState = sessionFlow.value.state,
                                connectAttemptAddress = runtime.connect.connectAttemptAddress,
                                requestedAddress = evaluation.address,
                                pendingConnectAddress = runtime.connect.pendingConnectAddress,
                            )
                        ) {
                            diagnosticLogger.warn(
                                "ble_reconnect",
                                "connect_guard_skip_duplicate",
                                mapOf(
                                    "requested" to evaluation.address,
                                    "existing" to (runtime.connect.connectAttemptAddress ?: ""),
                                    "state" to sessionFlow.value.state.name,
                                    "reason" to "scan_connect_now",
                                ),
                            )
                        } else {
                            stopAutoReconnectScan()
                            onConnect(evaluation.address, evaluation.advertisedName)
                        }
                    }
                }
            }
        }

        // A failed scan is handled like a timed-out one: stop, then back off with a recorded
        // failure. stopAutoReconnectScan does nothing if the in-progress flag is already false.
        override fun onScanFailed(errorCode: Int) {
            Log.e("D3Ble", "autoReconnect scan failed errorCode=$errorCode")
            stopAutoReconnectScan()
            scheduleAutoReconnect("Auto reconnect scan failed ($errorCode)")
        }
    }
    /**
     * Posted by scheduleForceCloseGattFallback. It acts only when gattClient reports a GATT to
     * force-close, which covers the case where the disconnect callback never came.
     */
    val forceCloseGattFallbackRunnable = Runnable {
        gattClient.gattForForceClose()?.let { stalled ->
            Log.w(
                "D3Ble",
                "Force-closing GATT after fallback timeout (disconnect callback may not have fired) replacing=${gattClient.replacingGatt != null} pendingConnect=${!runtime.connect.pendingConnectAddress.isNullOrBlank()}",
            )
            // The active and replacing references are cleared only if they point at this stalled
            // instance. Discovered characteristics are dropped because they belong to the closed
            // GATT.
            gattClient.closeGatt(stalled)
            gattClient.clearActiveGattIfMatches(stalled)
            gattClient.clearReplacingIfMatches(stalled)
            discoveredCharacteristics.clear()
            // While a verify-recovery address is pending, the close is all that happens, and the
            // pending connect fields are left untouched.
            if (runtime.recovery.pendingVerifyRecoveryAddress != null) {
                return@Runnable
            }
            val pendingAddress = runtime.connect.pendingConnectAddress
            val pendingName = runtime.connect.pendingConnectName
            if (!runtime.connect.manualDisconnectRequested &&
                !pendingAddress.isNullOrBlank()
            ) {
                // The pending connect is consumed before a path is chosen, so no other path can
                // start it a second time.
                runtime.connect.pendingConnectAddress = null
                runtime.connect.pendingConnectName = null
                // A quarantined pending address is not retried. A scan runs after the usual 2.5 s
                // cooldown instead.
                if (reconnectCoordinator.shouldSkipBleForReconnect(pendingAddress)) {
                    diagnosticLogger.warn(
                        "ble_reconnect",
                        "scan_skip_quarantined",
                        mapOf("ble" to pendingAddress, "reason" to "force_close_pending"),
                    )
                    schedulePostConnectFailureScan("force_close_pending_quarantined")
                } else if (D3ConnectSingleFlight.shouldSkipDuplicateConnect(
                        sessionState = sessionFlow.value.state,
                        connectAttemptAddress = runtime.connect.connectAttemptAddress,
                        requestedAddress = pendingAddress,
                        pendingConnectAddress = null,
                    ) &&
                    gattClient.gatt != null
                ) {
                    diagnosticLogger.warn(
                        "ble_reconnect",
                        "connect_guard_skip_duplicate",
                        mapOf(
                            "requested" to pendingAddress,
                            "existing" to (runtime.connect.connectAttemptAddress ?: ""),
                            "state" to sessionFlow.value.state.name,
                            "reason" to "force_close_pending",
                        ),
                    )
                } else {
                    Log.d(
                        "D3Ble",
                        "Force-close fallback continuing pending reconnect to $pendingAddress after stale GATT",
                    )
                    diagnosticLogger.info(
                        "ble_reconnect",
                        "gatt_closed_before_retry",
                        mapOf(
                            "ble" to pendingAddress,
                            "reason" to "force_close_pending",
                            "cooldownMs" to "2500",
                        ),
                    )
                    runtime.connect.connectAttemptAddress = null
                    diagnosticLogger.info(
                        "ble_reconnect",
                        "connect_singleflight_clear",
                        mapOf("ble" to pendingAddress, "reason" to "force_close_before_delayed_connect"),
                    )
                    // The 2500 ms delay matches the cooldownMs value logged above. pendingAddress
                    // and pendingName are captured now, because the runtime fields were already
                    // cleared.
                    mainHandler.postDelayed(
                        { onPerformConnect(pendingAddress, pendingName) },
                        2500L,
                    )
                }
            }
        }
    }

    /**
     * Removing before posting keeps a single fallback pending. Each call restarts the countdown,
     * 3000 ms by default.
     */
    fun scheduleForceCloseGattFallback(delayMs: Long = 3000L) {
        mainHandler.removeCallbacks(forceCloseGattFallbackRunnable)
        mainHandler.postDelayed(forceCloseGattFallbackRunnable, delayMs)
    }

    /**
     * Runs 2.5 s after schedulePostConnectFailureScan. It re-checks manual disconnect and give-up,
     * since either may have changed during the cooldown.
     */
    private val postConnectFailureScanRunnable = Runnable {
        reconnectCoordinator.markReconnectBackoffPending(false)
        if (!runtime.connect.manualDisconnectRequested && !reconnectCoordinator.hasGivenUpReconnectCampaign) {
            startAutoReconnectScan()
        }
    }

    /**
     * Schedules a scan after a GATT cooldown rather than a backoff tick. It does not count a
     * campaign failure itself; callers such as handleConnectFailure do that first.
     */
    fun schedulePostConnectFailureScan(reason: String) {
        if (!reconnectCoordinator.mayScheduleAutoReconnect(runtime.connect.manualDisconnectRequested)) {
            Log.w(
                "D3Ble",
                "Post-connect-failure scan skipped reason=$reason giveUp=${reconnectCoordinator.hasGivenUpReconnectCampaign}",
            )
            return
        }
        // The backoff-pending flag is set for the cooldown and cleared again when
        // postConnectFailureScanRunnable runs.
        reconnectCoordinator.markReconnectBackoffPending(true)
        sessionFlow.value =
            sessionFlow.value.copy(
                state = BleConnectionState.Disconnected,
                handshakeStep = "Waiting to reconnect",
                errorMessage = null,
            )
        persistStoredStatus("Disconnected")
        diagnosticLogger.warn(
            "ble_reconnect",
            "gatt_cooldown_before_scan",
            mapOf("reason" to reason, "delayMs" to "2500"),
        )
        // Removing before posting merges repeated calls into one scan, timed from the last call.
        mainHandler.removeCallbacks(postConnectFailureScanRunnable)
        mainHandler.postDelayed(postConnectFailureScanRunnable, 2500L)
    }

    /**
     * Counts a failure unless recordFailure is false, stops the campaign once the coordinator
     * reports give-up, and otherwise posts reconnectRunnable after the coordinator's backoff
     * delay.
     */
    fun scheduleAutoReconnect(reason: String, recordFailure: Boolean = true) {
        if (!reconnectCoordinator.mayScheduleAutoReconnect(runtime.connect.manualDisconnectRequested)) {
            Log.w(
                "D3Ble",
                "Auto reconnect skipped reason=$reason giveUp=${reconnectCoordinator.hasGivenUpReconnectCampaign}",
            )
            return
        }
        // With recordFailure false, this schedule is not counted, but a give-up threshold that was
        // already reached is still honoured.
        if (recordFailure) {
            val giveUp = reconnectCoordinator.recordCampaignFailure(reason)
            diagnosticLogger.warn(
                "ble_reconnect",
                "reconnect_campaign_failure",
                mapOf(
                    "reason" to reason,
                    "ble" to sensorStatusStore.bleIdentifier.orEmpty(),
                    "count" to reconnectCoordinator.reconnectAttemptCount.toString(),
                    "max" to "8",
                    "giveUp" to giveUp.toString(),
                ),
            )
            if (giveUp) {
                giveUpReconnectCampaign(reason)
                return
            }
        } else if (reconnectCoordinator.shouldGiveUpReconnectCampaign()) {
            giveUpReconnectCampaign(reason)
            return
        }
        // Bluetooth being off is only logged. The timer is still posted, and the tick passes the
        // adapter state to the coordinator again.
        if (bluetoothAdapter?.state != BluetoothAdapter.STATE_ON) {
            Log.w("D3Ble", "Auto reconnect deferred: bluetooth off reason=$reason")
        }
        // The delay is read after any failure is recorded, so it comes from the updated attempt
        // state.
        val delayMs = reconnectCoordinator.backoffDelayMsForCurrentAttempt()
        reconnectCoordinator.markReconnectBackoffPending(true)
        // Removing reconnectRunnable first means a new schedule replaces any pending tick rather
        // than adding a second one.
        mainHandler.removeCallbacks(reconnectRunnable)
        mainHandler.postDelayed(reconnectRunnable, delayMs)
        Log.w("D3Ble", "Scheduling auto reconnect in ${delayMs}ms reason=$reason attempt=${reconnectCoordinator.reconnectAttemptCount}/8")
        diagnosticLogger.warn(
            "ble_reconnect",
            "reconnect_backoff_scheduled",
            mapOf(
                "reason" to reason,
                "delayMs" to delayMs.toString(),
                "attempt" to reconnectCoordinator.reconnectAttemptCount.toString(),
            ),
        )
        sessionFlow.value =
            sessionFlow.value.copy(
                state = BleConnectionState.Disconnected,
                handshakeStep = "Waiting to reconnect",
                errorMessage = null,
            )
        persistStoredStatus("Disconnected")
    }

    /**
     * Clears both delayed reconnect paths and the pending flag. The scan and the attempt count are
     * left as they are.
     */
    fun cancelAutoReconnectTimer() {
        reconnectCoordinator.markReconnectBackoffPending(false)
        mainHandler.removeCallbacks(reconnectRunnable)
        mainHandler.removeCallbacks(postConnectFailureScanRunnable)
    }

    /**
     * Like cancelAutoReconnectTimer, but it also resets the attempt count, so the next campaign
     * starts from the first backoff step.
     */
    fun cancelAutoReconnect() {
        reconnectCoordinator.resetReconnectAttempts()
        cancelAutoReconnectTimer()
    }

    /**
     * Marking the campaign as given up comes first, so postConnectFailureScanRunnable,
     * startAutoReconnectScan and tryDirectReconnectBeforeScan all refuse to continue afterwards.
     */
    fun giveUpReconnectCampaign(reason: String) {
        reconnectCoordinator.markReconnectCampaignGivenUp()
        cancelAutoReconnectTimer()
        stopAutoReconnectScan()
        runtime.connect.connectAttemptAddress = null
        // The session ends in Failed with no device address and a message for the user. Nothing
        // here schedules another attempt.
        sessionFlow.value =
            sessionFlow.value.copy(
                state = BleConnectionState.Failed,
                deviceAddress = null,
                handshakeStep = "Unable to reconnect",
                errorMessage = "Unable to reconnect. Move closer to the sensor and try again.",
            )
        diagnosticLogger.warn(
            "ble_reconnect",
            "reconnect_campaign_give_up",
            mapOf(
                "reason" to reason,
                "attempts" to reconnectCoordinator.reconnectAttemptCount.toString(),
                "max" to "8",
            ),
        )
        diagnosticLogger.info(
            "ble_reconnect",
            "connect_singleflight_clear",
            mapOf("ble" to "", "reason" to "campaign_give_up"),
        )
        persistStoredStatus("Unable to reconnect")
    }

    /**
     * Returns true when this failure ended the campaign. In that case giveUpReconnectCampaign has
     * already run inside this call.
     */
    private fun handleConnectFailure(address: String?, reason: String): Boolean {
        if (!address.isNullOrBlank()) {
            // A null or blank address leaves the previous handled-address marker in place.
            runtime.connect.connectFailureAlreadyHandledForAddress = address
        }
        // The coordinator decides whether the timeouts counted for this address justify forgetting
        // it. forgetStaleBleIdentifier may still spare it if the backend trusts it.
        if (reconnectCoordinator.shouldForgetTimedOutStoredBle(address)) {
            forgetStaleBleIdentifier(address, reason)
        }
        val giveUp = reconnectCoordinator.recordCampaignFailure(reason)
        diagnosticLogger.warn(
            "ble_reconnect",
            "reconnect_campaign_failure",
            mapOf(
                "reason" to reason,
                "ble" to address.orEmpty(),
                "count" to reconnectCoordinator.reconnectAttemptCount.toString(),
                "max" to "8",
                "giveUp" to giveUp.toString(),
            ),
        )
        if (giveUp) {
            giveUpReconnectCampaign(reason)
        }
        return giveUp
    }

    /**
     * Exposes handleConnectFailure to the owner with the same result and side effects.
     */
    fun handleConnectFailurePublic(address: String?, reason: String): Boolean =
        handleConnectFailure(address, reason)

    /**
     * Publishes Reconnecting with the given step, clears any error and persists the same status to
     * the store.
     */
    fun persistActiveReconnectStatus(handshakeStep: String) {
        sessionFlow.value =
            sessionFlow.value.copy(
                state = BleConnectionState.Reconnecting,
                handshakeStep = handshakeStep,
                errorMessage = null,
            )
        persistStoredStatus("Reconnecting")
        diagnosticLogger.info(
            "ble_reconnect",
            "status_reconnecting",
            mapOf("handshakeStep" to handshakeStep, "ble" to sensorStatusStore.bleIdentifier.orEmpty()),
        )
    }

    /**
     * Writes the status to the store with a BLE address that has passed the quarantine filter. The
     * serial comes from the session's device name, or from the store's best-known serial when that
     * name is null.
     */
    private fun persistStoredStatus(status: String) {
        val persistedBle = bleIdentifierForPersist(status)
        sensorStatusStore.updateFromActivate(
            deviceId = null,
            bleIdentifier = persistedBle,
            sessionId = null,
            status = status,
            serialNumber = sessionFlow.value.deviceName ?: sensorStatusStore.bestKnownSerialNumber(),
            null,
            null,
            null,
        )
        diagnosticLogger.info(
            "ble_reconnect",
            "reconnect_status_transition",
            mapOf(
                "persistedStatus" to status,
                "sessionState" to sessionFlow.value.state.name,
                "ble" to persistedBle.orEmpty(),
            ),
        )
        Log.d(
            "D3Ble",
            "reconnect_status_transition persisted=$status ble=${persistedBle ?: "null"} session=${sessionFlow.value.state}",
        )
    }

    /**
     * The stored address is preferred over the session address, and each must pass the quarantine
     * filter. For example, if the stored address is quarantined and the session address is not,
     * the session address is persisted.
     */
    private fun bleIdentifierForPersist(status: String): String? {
        val sessionAddress = bleIdentifierForPersistEligible(sessionFlow.value.deviceAddress)
        val storedAddress = bleIdentifierForPersistEligible(sensorStatusStore.bleIdentifier)
        return if (status == "Reconnecting") {
            storedAddress ?: sessionAddress
        } else {
            storedAddress ?: sessionAddress
        }
    }

    /**
     * Returns null for a null or quarantined address. A blank string is returned unchanged.
     */
    private fun bleIdentifierForPersistEligible(address: String?): String? {
        if (address == null) {
            return null
        }
        if (reconnectCoordinator.shouldSkipBleForReconnect(address)) {
            return null
        }
        return address
    }

    /**
     * Quarantines a timed-out address and removes it from the store, the session and the runtime
     * connect fields. An address that matches the cached inventory or the remembered identifier is
     * instead un-quarantined and promoted.
     */
    fun forgetStaleBleIdentifier(address: String?, reason: String) {
        if (address.isNullOrBlank()) {
            return
        }
        val inventoryBleIdentifier = cachedInventoryBleIdentifier()
        val rememberedBleIdentifier = sensorStatusStore.rememberedReconnectBleIdentifier()
        val trustedAddress =
            inventoryBleIdentifier?.equals(address, ignoreCase = true) == true ||
                rememberedBleIdentifier?.equals(address, ignoreCase = true) == true
        // For a trusted address, its timeout count and quarantine are cleared, and the inventory
        // address is restored and promoted, so the next direct reconnect will try it again.
        if (trustedAddress) {
            Log.w(
                "D3Ble",
                "Skipping quarantine for backend-trusted BLE address=$address reason=$reason inventory=$inventoryBleIdentifier",
            )
            reconnectCoordinator.clearConnectTimeoutForAddress(address)
            reconnectCoordinator.unquarantineBleAddress(address)
            restoreBleFromCachedInventory()
            sensorStatusStore.promoteRememberedBleToPrimary()
            return
        }
        // The quarantine is applied before the inventory address is restored. If the inventory
        // names this same address, it is trusted and handled in the branch above instead.
        reconnectCoordinator.quarantineBleAddress(address)
        sensorStatusStore.forgetBleIdentifierIfMatches(address)
        restoreBleFromCachedInventory()
        // Kotlin's nullable String.equals returns false for a null receiver here, because address
        // is non-blank at this point. Only a matching session address is cleared.
        if (sessionFlow.value.deviceAddress.equals(address, ignoreCase = true)) {
            sessionFlow.value = sessionFlow.value.copy(deviceAddress = null)
        }
        if (runtime.connect.connectAttemptAddress.equals(address, ignoreCase = true)) {
            runtime.connect.connectAttemptAddress = null
        }
        // The pending name is cleared together with the pending address, so a later force-close
        // fallback cannot reuse a stale name.
        if (runtime.connect.pendingConnectAddress.equals(address, ignoreCase = true)) {
            runtime.connect.pendingConnectAddress = null
            runtime.connect.pendingConnectName = null
        }
        Log.w("D3Ble", "Forgetting timed-out stored BLE address=$address reason=$reason")
        diagnosticLogger.warn(
            "ble_reconnect",
            "forget_stale_ble",
            mapOf("ble" to address, "reason" to reason),
        )
    }

    /**
     * Remembers the inventory's cached address but does not promote it to primary. Returns null
     * and changes nothing when the inventory has no address.
     */
    fun restoreBleFromCachedInventory(): String? {
        val restoredBle = cachedInventoryBleIdentifier() ?: return null
        sensorStatusStore.rememberBleIdentifier(restoredBle)
        return restoredBle
    }

    /**
     * Looks up the address by the store's device id and best-known serial. Both can change as the
     * store is updated, so the result is read again at each use.
     */
    private fun cachedInventoryBleIdentifier(): String? =
        sensorInventoryStore.findCachedBleIdentifier(
            deviceId = sensorStatusStore.deviceId,
            serialNumber = sensorStatusStore.bestKnownSerialNumber(),
        )

    /**
     * Returns true only when onConnect was called. The inventory address is restored and promoted
     * first, so the stored address checked below may come from the inventory.
     */
    fun tryDirectReconnectBeforeScan(): Boolean {
        restoreBleFromCachedInventory()
        sensorStatusStore.promoteRememberedBleToPrimary()
        val storedBle = sensorStatusStore.bleIdentifier ?: return false
        if (!isReconnectableBluetoothIdentifier(storedBle)) {
            return false
        }
        val inventoryBleIdentifier = cachedInventoryBleIdentifier()
        // An address confirmed by the inventory loses its timeout count and quarantine before the
        // quarantine check below, so a trusted address is never blocked here.
        if (inventoryBleIdentifier?.equals(storedBle, ignoreCase = true) == true) {
            reconnectCoordinator.clearConnectTimeoutForAddress(storedBle)
            reconnectCoordinator.unquarantineBleAddress(storedBle)
        }
        if (reconnectCoordinator.shouldSkipBleForReconnect(storedBle)) {
            return false
        }
        if (reconnectCoordinator.hasGivenUpReconnectCampaign) {
            return false
        }
        // Refuses while a scan is in progress, so a direct connect never runs alongside the scan's
        // own connect decisions.
        if (reconnectCoordinator.autoReconnectScanInProgress ||
            runtime.connect.manualDisconnectRequested
        ) {
            return false
        }
        // Reconnecting is published and persisted before onConnect, so observers see the status
        // before the connect work starts.
        persistActiveReconnectStatus("Reconnecting to sensor")
        Log.d("D3Ble", "Direct reconnect to known BLE address=$storedBle serial=${sensorStatusStore.bestKnownSerialNumber()}")
        diagnosticLogger.info(
            "ble_reconnect",
            "direct_reconnect_known_ble",
            mapOf("ble" to storedBle, "serial" to sensorStatusStore.bestKnownSerialNumber().orEmpty()),
        )
        onConnect(storedBle, sensorStatusStore.bestKnownSerialNumber())
        return true
    }

    /**
     * A direct connect to the stored address is tried first. The scan starts only when that is not
     * possible, with Bluetooth on, the permission granted and a scanner available.
     */
    fun startAutoReconnectScan() {
        if (reconnectCoordinator.hasGivenUpReconnectCampaign) {
            return
        }
        if (reconnectCoordinator.autoReconnectScanInProgress ||
            runtime.connect.manualDisconnectRequested
        ) {
            return
        }
        if (tryDirectReconnectBeforeScan()) {
            return
        }
        // Without an adapter, this returns silently and nothing is scheduled, so the campaign
        // stops here until something calls it again.
        val adapter = bluetoothAdapter ?: return
        if (adapter.state != BluetoothAdapter.STATE_ON) {
            scheduleAutoReconnect("Bluetooth unavailable for reconnect scan")
            return
        }
        // Missing permission makes the session Failed without scheduling a retry, and no campaign
        // failure is counted.
        if (!hasBleScanPermission()) {
            Log.w("D3Ble", "Auto reconnect scan blocked: missing BLE scan permission")
            sessionFlow.value =
                sessionFlow.value.copy(
                    state = BleConnectionState.Failed,
                    handshakeStep = null,
                    errorMessage = "Bluetooth permission is required to reconnect the sensor.",
                )
            return
        }
        val scanner = adapter.bluetoothLeScanner ?: run {
            scheduleAutoReconnect("Bluetooth scanner not ready for reconnect")
            return
        }
        // The in-progress flag is set before startScan, so results arriving at once and
        // stopAutoReconnectScan both see a running scan. Old candidates are cleared so that only
        // this scan's results are picked.
        reconnectCoordinator.autoReconnectScanInProgress = true
        reconnectCoordinator.clearScanCandidates()
        persistActiveReconnectStatus("Scanning for sensor")
        val scanStartResult =
            runCatching {
                // An empty filter list delivers every advertisement to the callback, where the
                // coordinator does the matching. Low-latency mode favours finding the sensor
                // quickly over power use.
                scanner.startScan(
                    emptyList(),
                    ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(),
                    autoReconnectScanCallback,
                )
            }
        // If startScan throws, the flag is reset here, because stopAutoReconnectScan would not run
        // with the flag false. Then the normal backoff is scheduled.
        scanStartResult.exceptionOrNull()?.let { error ->
            reconnectCoordinator.autoReconnectScanInProgress = false
            Log.e("D3Ble", "Unable to start auto reconnect scan", error)
            scheduleAutoReconnect("Unable to start reconnect scan")
            return
        }
        Log.d("D3Ble", "Started auto reconnect scan for D3 CGM service/serial fallback")
        // Any earlier timeout is removed, so the 8000 ms window starts from this scan.
        mainHandler.removeCallbacks(autoReconnectScanTimeoutRunnable)
        mainHandler.postDelayed(autoReconnectScanTimeoutRunnable, 8000L)
    }

    /**
     * Does nothing unless a scan is marked in progress, so repeated calls are harmless. A failure
     * of stopScan is only logged, after the state has already been reset.
     */
    fun stopAutoReconnectScan() {
        if (!reconnectCoordinator.autoReconnectScanInProgress) {
            return
        }
        reconnectCoordinator.autoReconnectScanInProgress = false
        reconnectCoordinator.clearScanCandidates()
        mainHandler.removeCallbacks(autoReconnectScanTimeoutRunnable)
        runCatching {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(autoReconnectScanCallback)
        }.onFailure { error ->
            Log.w("D3Ble", "Failed to stop auto reconnect scan", error)
        }
    }

    /**
     * On Android 12 (API 31) and later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required.
     * Earlier versions require only fine location for BLE scanning.
     */
    private fun hasBleScanPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }
    }
}

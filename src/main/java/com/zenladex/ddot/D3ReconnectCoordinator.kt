/*
 * Turns Bluetooth and sensor-store state into reconnect decisions, and tracks one reconnect
 * campaign: attempt count, backoff, give-up time, and per-address timeouts, quarantine and
 * invalid-GATT marks. Callers feed it failures, timeouts and scan results through the record and
 * mark methods. The evaluate methods read that state together with the store and return result
 * objects; they start no connection or scan themselves. A scan fills autoReconnectCandidates via
 * upsertReconnectCandidate, and evaluateScanTimeoutBestCandidate later picks the best entry or
 * falls back to a remembered address. resetReconnectAttempts, also reached through
 * markReconnectSucceeded, wipes every per-campaign set so a new campaign starts clean.
 */
package com.zenladex.ddot

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import android.util.Log
import java.util.Locale

/**
 * Owns reconnect campaign state and reconnect decision logic.
 */
class D3ReconnectCoordinator(
    private val sensorStatusStore: SensorStatusStore,
) {
    /**
     * Only used to answer hasReusableBackendSession; it shares the same store instance.
     */
    private val reconnectFlow: D3ReconnectFlow = D3ReconnectFlow(sensorStatusStore)

    /**
     * Read only by evaluateScanTimeoutBestCandidate, which returns None while this is false, so
     * the caller must set it when an auto-reconnect scan starts and clear it when the scan ends.
     */
    var autoReconnectScanInProgress: Boolean = false
        internal set
    /**
     * Keyed by device address; a linked map keeps insertion order, and merged entries keep the
     * stronger candidate per address.
     */
    val autoReconnectCandidates: MutableMap<String, ReconnectScanCandidate> = linkedMapOf()

    /**
     * Counts campaign failures; it only grows through recordCampaignFailure and returns to 0 only
     * in resetReconnectAttempts.
     */
    var reconnectAttemptCount: Int = 0
        private set
    /**
     * When true, evaluateEnsureReconnectIfNeeded returns NoOp so a second backoff is not scheduled
     * on top of one already pending.
     */
    var reconnectBackoffPending: Boolean = false
        private set
    /**
     * Set by markReconnectCampaignGivenUp; it stops mayScheduleAutoReconnect and sends
     * evaluateEnsureReconnectIfNeeded down the timed retry path.
     */
    var hasGivenUpReconnectCampaign: Boolean = false
        private set
    /**
     * Stays 0 until a give-up is recorded; shouldRetryReconnectAfterGiveUp treats 0 or less as an
     * immediate retry.
     */
    var reconnectGiveUpAtElapsedRealtimeMs: Long = 0L
        private set
    /**
     * Starts from the store's re-pair flag so a block persisted there is honored from construction
     * on.
     */
    var reconnectBlockedUntilManualPair: Boolean = sensorStatusStore.isRePairRequired
        internal set

    /**
     * Exact-string keys, so the same address in different letter case gets its own count.
     */
    private val connectTimeoutCountByAddress: MutableMap<String, Int> = linkedMapOf()
    /**
     * Addresses in this set are dropped from scan results and from the scan-timeout pick until the
     * next reset.
     */
    private val invalidGattLayoutAddresses: MutableSet<String> = linkedSetOf()
    /**
     * Checked case-insensitively by isBleAddressQuarantined, while entries keep the case they were
     * added with.
     */
    private val quarantinedBleAddresses: MutableSet<String> = linkedSetOf()

    fun clearManualPairBlock() {
        reconnectBlockedUntilManualPair = false
    }

    fun forceManualPairBlock() {
        reconnectBlockedUntilManualPair = true
    }

    /**
     * Only ever sets the block, never lifts it; clearing is left to clearManualPairBlock.
     */
    fun mergeRePairBlockFromStore() {
        reconnectBlockedUntilManualPair = reconnectBlockedUntilManualPair || sensorStatusStore.isRePairRequired
    }

    /**
     * Checks the store directly as well, so a re-pair flag set there after construction blocks
     * even before mergeRePairBlockFromStore runs.
     */
    fun shouldBlockHandshakeForMissingBackup(): Boolean =
        reconnectBlockedUntilManualPair || sensorStatusStore.isRePairRequired

    fun hasReusableBackendSession(): Boolean = reconnectFlow.hasTrueReconnectBackendSessionForSkipActivate()

    /**
     * Doesn't look at attempt count or backoff; a campaign that has reached 8 failures but is not
     * yet marked given up still passes.
     */
    fun mayScheduleAutoReconnect(manualDisconnectRequested: Boolean): Boolean =
        !manualDisconnectRequested &&
            !reconnectBlockedUntilManualPair &&
            !hasGivenUpReconnectCampaign

    fun markReconnectBackoffPending(pending: Boolean) {
        reconnectBackoffPending = pending
    }

    /**
     * The campaign limit is 8 failures; recordCampaignFailure returns this result so the caller
     * knows when to call markReconnectCampaignGivenUp.
     */
    fun shouldGiveUpReconnectCampaign(): Boolean =
        reconnectAttemptCount >= 8

    /**
     * Clears the pending backoff so no scheduled retry is treated as outstanding, and stamps the
     * elapsed-realtime clock that shouldRetryReconnectAfterGiveUp measures from.
     */
    fun markReconnectCampaignGivenUp() {
        hasGivenUpReconnectCampaign = true
        reconnectBackoffPending = false
        reconnectGiveUpAtElapsedRealtimeMs = SystemClock.elapsedRealtime()
        Log.w("D3Ble", "reconnect_campaign_give_up attempts=$reconnectAttemptCount max=8")
    }

    /**
     * Allows a new campaign 60 seconds after giving up, but only if the sensor is still stored,
     * reconnectable, unexpired and not waiting for a manual pair.
     */
    fun shouldRetryReconnectAfterGiveUp(nowElapsedRealtimeMs: Long = SystemClock.elapsedRealtime()): Boolean {
        if (!hasGivenUpReconnectCampaign) return false
        if (reconnectBlockedUntilManualPair) return false
        if (!sensorStatusStore.hasReconnectableStoredSensor()) return false
        if (sensorStatusStore.isStoredSensorExpired()) return false
        val giveUpAt = reconnectGiveUpAtElapsedRealtimeMs
        // A give-up with no recorded timestamp is treated as old enough to retry at once.
        if (giveUpAt <= 0L) return true
        // Example: given up at 100000 ms, checked at 159999 ms gives 59999, so false; checked at
        // 160000 ms gives true.
        return (nowElapsedRealtimeMs - giveUpAt) >= 60000L
    }

    /**
     * The delay doubles per attempt from 3 s and is capped: count 0 or 1 gives 3000 ms, 2 gives
     * 6000, 3 gives 12000, 4 gives 24000, and 5 or more stays at 48000.
     */
    fun backoffDelayMsForCurrentAttempt(): Long {
        // Clamping the exponent to 0..4 keeps the count 0 case from a negative shift and caps the
        // delay at 3000 × 16.
        val exponent = (reconnectAttemptCount - 1).coerceAtLeast(0).coerceAtMost(4)
        return 3000L * (1L shl exponent)
    }

    /**
     * Increments the attempt count first, so the first call in a fresh campaign sees count 1 and
     * returns 3000 ms; it does not itself mark the campaign given up when the limit is hit.
     */
    fun nextBackoffDelayMsAndIncrementAttempt(): Long {
        recordCampaignFailure("backoff_schedule")
        return backoffDelayMsForCurrentAttempt()
    }

    /**
     * Also clears quarantine, invalid-layout and timeout records, so addresses excluded earlier
     * become eligible again; candidates and the manual-pair block are left alone.
     */
    fun resetReconnectAttempts() {
        reconnectAttemptCount = 0
        reconnectBackoffPending = false
        hasGivenUpReconnectCampaign = false
        reconnectGiveUpAtElapsedRealtimeMs = 0L
        connectTimeoutCountByAddress.clear()
        invalidGattLayoutAddresses.clear()
        quarantinedBleAddresses.clear()
        Log.d("D3Ble", "reconnect_campaign_reset")
    }

    /**
     * Logs the counts before resetting, since the reset zeroes them.
     */
    fun markReconnectSucceeded() {
        Log.d(
            "D3Ble",
            "reconnect_succeeded clearing timeouts/attempts previousAttempts=$reconnectAttemptCount " +
                "quarantined=${quarantinedBleAddresses.size}",
        )
        resetReconnectAttempts()
    }

    fun clearConnectTimeoutFailureTracking() {
        connectTimeoutCountByAddress.clear()
    }

    /**
     * Blank or null addresses are ignored; removal uses the exact string, matching how timeouts
     * are keyed.
     */
    fun clearConnectTimeoutForAddress(address: String?) {
        if (!address.isNullOrBlank()) {
            connectTimeoutCountByAddress.remove(address)
        }
    }

    /**
     * Removes every stored spelling of the address regardless of letter case.
     */
    fun unquarantineBleAddress(address: String?) {
        if (address.isNullOrBlank()) return
        quarantinedBleAddresses.removeAll { it.equals(address, ignoreCase = true) }
    }

    /**
     * Adding an address already present in the same case leaves the set unchanged, but the warning
     * still logs the current total.
     */
    fun quarantineBleAddress(address: String?) {
        if (address.isNullOrBlank()) return
        quarantinedBleAddresses += address
        Log.w("D3Ble", "reconnect_quarantine address=$address total=${quarantinedBleAddresses.size}")
    }

    /**
     * Null or blank is reported as not quarantined; shouldSkipBleForReconnect treats it as skipped
     * separately.
     */
    fun isBleAddressQuarantined(address: String?): Boolean =
        !address.isNullOrBlank() &&
            quarantinedBleAddresses.any { it.equals(address, ignoreCase = true) }

    /**
     * Returns true once this failure brings the count to 8 or more; the caller decides whether to
     * give up.
     */
    fun recordCampaignFailure(reason: String): Boolean {
        reconnectAttemptCount++
        Log.w("D3Ble", "reconnect_campaign_failure reason=$reason count=$reconnectAttemptCount/8")
        return shouldGiveUpReconnectCampaign()
    }

    fun recordInvalidGattLayout(address: String?) {
        if (address.isNullOrBlank()) return
        invalidGattLayoutAddresses += address
        Log.w("D3Ble", "reconnect_invalid_gatt_layout address=$address")
    }

    /**
     * Each timeout adds one for that address; the first leaves it at 1 and still usable, the
     * second reaches 2 and makes shouldSkipBleForReconnect and shouldForgetTimedOutStoredBle true.
     */
    fun recordConnectAttemptTimeout(address: String?) {
        if (address.isNullOrBlank()) return
        val next = (connectTimeoutCountByAddress[address] ?: 0) + 1
        connectTimeoutCountByAddress[address] = next
        Log.w(
            "D3Ble",
            "reconnect_connect_timeout address=$address count=$next max=2",
        )
    }

    /**
     * Null or blank counts as skip so callers fall back to scanning instead of connecting to
     * nothing.
     */
    fun shouldSkipBleForReconnect(address: String?): Boolean {
        if (address.isNullOrBlank()) return true
        if (isBleAddressQuarantined(address)) return true
        return connectTimeoutCountForAddress(address) >= 2
    }

    /**
     * Addresses never timed out read as 0.
     */
    fun connectTimeoutCountForAddress(address: String): Int =
        connectTimeoutCountByAddress[address] ?: 0

    /**
     * Same threshold of 2 as the skip check, but without the quarantine test and false for a null
     * or blank address.
     */
    fun shouldForgetTimedOutStoredBle(address: String?): Boolean =
        !address.isNullOrBlank() &&
            connectTimeoutCountForAddress(address) >= 2

    fun clearScanCandidates() {
        autoReconnectCandidates.clear()
    }

    /**
     * Delegates to the candidate policy to merge with any existing entry for the address, so
     * repeated sightings don't simply overwrite a better one.
     */
    fun upsertReconnectCandidate(address: String, candidate: ReconnectScanCandidate) {
        autoReconnectCandidates[address] = D3ReconnectCandidatePolicy.mergePreferStronger(
            autoReconnectCandidates[address],
            candidate,
        )
    }

    /**
     * Checks run in a fixed order: manual disconnect and manual-pair block abort first, then
     * expiry, then adapter state, then session state, and only then the address.
     */
    fun evaluateReconnectTimerTick(
        manualDisconnectRequested: Boolean,
        sessionState: BleConnectionState,
        adapterState: Int?,
        bleIdentifier: String?,
    ): ReconnectTimerTickResult {
        if (manualDisconnectRequested) return ReconnectTimerTickResult.Abort
        if (reconnectBlockedUntilManualPair) return ReconnectTimerTickResult.Abort
        if (sensorStatusStore.isStoredSensorExpired()) {
            return ReconnectTimerTickResult.AbortDueToExpired
        }
        // An adapter that is off asks for backoff rather than aborting, so the timer keeps the
        // campaign alive until Bluetooth returns.
        if (adapterState == null || adapterState != BluetoothAdapter.STATE_ON) {
            return ReconnectTimerTickResult.NeedScheduleBackoff("Bluetooth unavailable for reconnect")
        }
        // A session already connecting, connected, discovering or reconnecting means another
        // attempt is under way, so this tick aborts.
        if (sessionState == BleConnectionState.Connecting ||
            sessionState == BleConnectionState.Connected ||
            sessionState == BleConnectionState.Discovering ||
            sessionState == BleConnectionState.Reconnecting
        ) {
            return ReconnectTimerTickResult.Abort
        }
        // With no usable address, or one quarantined or timed out twice, the tick scans instead of
        // dialing the address.
        if (bleIdentifier.isNullOrBlank() || shouldSkipBleForReconnect(bleIdentifier)) {
            return ReconnectTimerTickResult.StartScan
        }
        return ReconnectTimerTickResult.InvokeAddressReconnect
    }

    /**
     * Unlike the timer path, this ignores manual disconnect and adapter state and reads the
     * address and serial from the store rather than parameters.
     */
    fun evaluateReconnectIfPossible(sessionState: BleConnectionState): ReconnectIfPossibleResult {
        if (sensorStatusStore.isStoredSensorExpired()) return ReconnectIfPossibleResult.NoOp
        if (reconnectBlockedUntilManualPair) return ReconnectIfPossibleResult.NoOp
        if (sessionState == BleConnectionState.Connecting ||
            sessionState == BleConnectionState.Connected ||
            sessionState == BleConnectionState.Discovering ||
            sessionState == BleConnectionState.Reconnecting
        ) {
            return ReconnectIfPossibleResult.NoOp
        }
        val bleIdentifier = sensorStatusStore.bleIdentifier
        val expectedSerial = sensorStatusStore.bestKnownSerialNumber()
        // An identifier that isn't a reconnectable Bluetooth identifier falls through to scanning
        // just like a missing one.
        if (bleIdentifier.isNullOrBlank() || !isReconnectableBluetoothIdentifier(bleIdentifier)) {
            return ReconnectIfPossibleResult.StartScan
        }
        // A stored address that passes the format check but is quarantined or timed out still
        // leads to a scan.
        if (shouldSkipBleForReconnect(bleIdentifier)) {
            Log.w(
                "D3Ble",
                "reconnectIfPossible preferring scan: BLE quarantined/timed out address=$bleIdentifier",
            )
            return ReconnectIfPossibleResult.StartScan
        }
        return ReconnectIfPossibleResult.Connect(
            address = bleIdentifier,
            serial = expectedSerial,
        )
    }

    /**
     * Returns NoOp in most cases; it only schedules work when nothing else is pending or active,
     * the adapter is on and a reconnectable sensor is stored.
     */
    fun evaluateEnsureReconnectIfNeeded(
        manualDisconnectRequested: Boolean,
        sessionState: BleConnectionState,
        pendingVerifyRecoveryAddress: String?,
        adapterState: Int?,
        bleIdentifier: String?,
    ): EnsureReconnectResult {
        if (sensorStatusStore.isStoredSensorExpired()) return EnsureReconnectResult.NoOp
        if (reconnectBlockedUntilManualPair) return EnsureReconnectResult.NoOp
        if (manualDisconnectRequested) return EnsureReconnectResult.NoOp
        // The given-up check comes before the backoff check, so a given-up campaign can still
        // return RetryAfterGiveUp once 60 seconds have passed.
        if (hasGivenUpReconnectCampaign) {
            return if (shouldRetryReconnectAfterGiveUp()) {
                EnsureReconnectResult.RetryAfterGiveUp
            } else {
                EnsureReconnectResult.NoOp
            }
        }
        // Prevents stacking a second backoff while one is already scheduled.
        if (reconnectBackoffPending) {
            Log.d("D3Ble", "ensureReconnectIfNeeded skipped: reconnect backoff already scheduled")
            return EnsureReconnectResult.NoOp
        }
        if (sessionState == BleConnectionState.Reconnecting ||
            sessionState == BleConnectionState.Connecting ||
            sessionState == BleConnectionState.Connected ||
            sessionState == BleConnectionState.Discovering
        ) {
            return EnsureReconnectResult.NoOp
        }
        // Any non-null recovery address means a verify-recovery step is in progress, so no new
        // reconnect is started.
        if (pendingVerifyRecoveryAddress != null) {
            return EnsureReconnectResult.NoOp
        }
        if (adapterState == null || adapterState != BluetoothAdapter.STATE_ON) {
            return EnsureReconnectResult.NoOp
        }
        if (!sensorStatusStore.hasReconnectableStoredSensor()) {
            return EnsureReconnectResult.NoOp
        }
        // A missing, quarantined or twice-timed-out address leads to a scan.
        if (bleIdentifier.isNullOrBlank() || shouldSkipBleForReconnect(bleIdentifier)) {
            return EnsureReconnectResult.StartScan
        }
        // A usable address results in a scheduled backoff rather than an immediate connect; the
        // reason string carries the address for logging.
        return EnsureReconnectResult.ScheduleBackoff("Home screen reconnect check for $bleIdentifier")
    }

    /**
     * Picks from candidates gathered during an auto-reconnect scan, using the same address
     * exclusions as live scan results, and falls back to remembered addresses when none qualifies.
     */
    fun evaluateScanTimeoutBestCandidate(
        hasReusableBackendSession: Boolean,
        inventoryBleIdentifier: String? = null,
    ): ScanTimeoutPickResult {
        if (!autoReconnectScanInProgress) return ScanTimeoutPickResult.None
        // When the store knows the target's serial identity, service-only candidates are never
        // picked because they can't be tied to that identity.
        val hasKnownTargetIdentity = sensorStatusStore.bestKnownSerialIdentity() != null
        // Ranks by the enum ordinal of rank, lower first, then by stronger RSSI; for two
        // candidates of equal rank at -50 and -70, the -50 one is tried first. The first entry
        // that passes the filters wins.
        val picked = autoReconnectCandidates.entries
            .filter { !shouldSkipBleForReconnect(it.key) }
            .filter { it.key !in invalidGattLayoutAddresses }
            .sortedWith(
                compareBy<Map.Entry<String, ReconnectScanCandidate>> { it.value.rank.ordinal }
                    .thenByDescending { it.value.rssi },
            )
            .firstOrNull { entry ->
                if (hasKnownTargetIdentity && entry.value.rank == ReconnectCandidateRank.ServiceOnlyFallback) {
                    return@firstOrNull false
                }
                D3ReconnectCandidatePolicy.shouldPickCandidateForRssi(
                    rank = entry.value.rank,
                    rssi = entry.value.rssi,
                    hasReusableBackendSession = hasReusableBackendSession,
                )
            }
        return if (picked != null) {
            ScanTimeoutPickResult.Connect(
                address = picked.key,
                name = picked.value.advertisedName,
                rssi = picked.value.rssi,
                rank = picked.value.rank,
            )
        } else {
            // Reached when every candidate was excluded or rejected, including when the candidate
            // map is empty.
            knownBleFallbackForScanTimeout(inventoryBleIdentifier)
        }
    }

    /**
     * Tries the remembered reconnect address first and then the inventory address, and returns
     * NoMatch when both are absent or skipped.
     */
    fun knownBleFallbackForScanTimeout(inventoryBleIdentifier: String? = null): ScanTimeoutPickResult {
        // The inventory identifier is kept only if reconnectable, and duplicates differing only in
        // letter case collapse to the first, remembered spelling.
        val candidates = listOfNotNull(
            sensorStatusStore.rememberedReconnectBleIdentifier(),
            inventoryBleIdentifier?.takeIf { isReconnectableBluetoothIdentifier(it) },
        ).distinctBy { it.lowercase(Locale.US) }

        val address = candidates.firstOrNull { !shouldSkipBleForReconnect(it) }
            ?: return ScanTimeoutPickResult.NoMatch
        // No advertisement backs this pick, so rssi is set to Int.MIN_VALUE and the name comes
        // from the store's serial.
        return ScanTimeoutPickResult.Connect(
            address = address,
            name = sensorStatusStore.bestKnownSerialNumber(),
            rssi = Int.MIN_VALUE,
            rank = ReconnectCandidateRank.ExactKnownBle,
        )
    }

    /**
     * Classifies one scan result as Ignore, QueueOnly (store for the timeout pick) or ConnectNow,
     * depending on whether the store knows a serial identity and how well the advertisement
     * matches it.
     */
    fun evaluateAutoReconnectScanResult(result: ScanResult): AutoReconnectScanEvaluation {
        val address = result.device.address ?: return AutoReconnectScanEvaluation.Ignore
        // Invalid-layout addresses are checked by exact string before the skip test.
        if (address in invalidGattLayoutAddresses) return AutoReconnectScanEvaluation.Ignore
        if (shouldSkipBleForReconnect(address)) {
            Log.w(
                "D3Ble",
                "scan skip quarantined address=$address timeouts=${connectTimeoutCountForAddress(address)} " +
                    "quarantined=${isBleAddressQuarantined(address)}",
            )
            return AutoReconnectScanEvaluation.Ignore
        }

        // The scan record's name is preferred; the device's cached name is used only if that is
        // missing or blank.
        val deviceName =
            (result.scanRecord?.deviceName?.takeIf { it.isNotBlank() }
                ?: result.device.name?.takeIf { it.isNotBlank() })
        // Only names that pass the reconnect-name test count as a likely serial; other names still
        // serve as the display name.
        val likelySerial = deviceName
            ?.takeIf { d3BleIsLikelyReconnectName(it) }
        val storedSerial = sensorStatusStore.bestKnownSerialIdentity()
        // A non-null value means the likely serial normalizes to an identity, which separates an
        // explicit serial match from a name-only match.
        val advertisedSerial = normalizeD3SerialIdentity(likelySerial)
        val advertisesD3CgmService = d3BleAdvertisesD3CgmService(result)
        // Unnamed devices count as nearby at -60 dBm or stronger: -55 qualifies, -61 does not.
        val looksLikeUnnamedNearbyD3Device =
            deviceName.isNullOrBlank() && result.rssi >= -60
        // Compared case-insensitively against the store's address.
        val sameAsStoredBleAddress =
            !sensorStatusStore.bleIdentifier.isNullOrBlank() &&
                address.equals(sensorStatusStore.bleIdentifier, ignoreCase = true)

        // With a known serial identity, a result is matched in order: same stored address, then an
        // advertised serial, then service or nearby fallback.
        if (storedSerial != null) {
            if (sameAsStoredBleAddress) {
                // Even the stored address is ignored if it shows no service, no likely serial and
                // isn't a nearby unnamed device.
                if (!advertisesD3CgmService && likelySerial == null && !looksLikeUnnamedNearbyD3Device) {
                    return AutoReconnectScanEvaluation.Ignore
                }
                return chooseQueueOrConnectNow(
                    address = address,
                    candidate = scanCandidate(result, ReconnectCandidateRank.ExactKnownBle, likelySerial ?: deviceName),
                    likelySerial = likelySerial,
                    rawName = deviceName,
                    advertisesD3CgmService = advertisesD3CgmService,
                )
            }
            if (advertisedSerial != null) {
                // A different advertised serial rules the device out entirely, even if it
                // advertises the service.
                if (!d3SerialsLikelyMatch(likelySerial, storedSerial)) return AutoReconnectScanEvaluation.Ignore
                if (!advertisesD3CgmService && likelySerial == null) return AutoReconnectScanEvaluation.Ignore
                return chooseQueueOrConnectNow(
                    address = address,
                    candidate = scanCandidate(result, ReconnectCandidateRank.ExplicitSerialMatch, likelySerial ?: deviceName),
                    likelySerial = likelySerial,
                    rawName = deviceName,
                    advertisesD3CgmService = advertisesD3CgmService,
                )
            }
            // Devices with no usable serial are only queued as service-only fallback; the timeout
            // pick then skips that rank because an identity is known.
            if (advertisesD3CgmService || looksLikeUnnamedNearbyD3Device) {
                return AutoReconnectScanEvaluation.QueueOnly(
                    address,
                    scanCandidate(result, ReconnectCandidateRank.ServiceOnlyFallback, likelySerial ?: deviceName),
                )
            }
            return AutoReconnectScanEvaluation.Ignore
        }

        // Without a stored identity, any service advertiser, likely-serial name or nearby unnamed
        // device is kept.
        if (!advertisesD3CgmService && likelySerial == null && !looksLikeUnnamedNearbyD3Device) {
            return AutoReconnectScanEvaluation.Ignore
        }
        return chooseQueueOrConnectNow(
            address = address,
            candidate = scanCandidate(
                result,
                if (likelySerial != null && advertisedSerial != null) {
                    // ExplicitSerialMatch needs both a likely serial name and one that normalizes;
                    // anything else ranks as ServiceOnlyFallback.
                    ReconnectCandidateRank.ExplicitSerialMatch
                } else {
                    ReconnectCandidateRank.ServiceOnlyFallback
                },
                likelySerial ?: deviceName,
            ),
            likelySerial = likelySerial,
            rawName = deviceName,
            advertisesD3CgmService = advertisesD3CgmService,
        )
    }

    private fun scanCandidate(
        result: ScanResult,
        rank: ReconnectCandidateRank,
        advertisedName: String?,
    ): ReconnectScanCandidate = ReconnectScanCandidate(
        advertisedName = advertisedName,
        rssi = result.rssi,
        rank = rank,
    )

    /**
     * Decides whether a matched result is strong enough to connect at once or should wait for the
     * scan-timeout pick.
     */
    private fun chooseQueueOrConnectNow(
        address: String,
        candidate: ReconnectScanCandidate,
        likelySerial: String?,
        rawName: String?,
        advertisesD3CgmService: Boolean,
    ): AutoReconnectScanEvaluation {
        // Service-only fallbacks are always queued so the timeout pick can compare them by rank
        // and RSSI.
        if (candidate.rank == ReconnectCandidateRank.ServiceOnlyFallback) {
            return AutoReconnectScanEvaluation.QueueOnly(address, candidate)
        }
        // A device showing neither the service nor a likely serial can't be confirmed now.
        if (!advertisesD3CgmService && likelySerial == null) {
            return AutoReconnectScanEvaluation.QueueOnly(address, candidate)
        }
        // An explicit-serial candidate whose serial doesn't normalize is queued when the store
        // holds a serial identity.
        if (candidateSerialIdentityMissingForQueue(candidate, likelySerial)) {
            return AutoReconnectScanEvaluation.QueueOnly(address, candidate)
        }
        // The serial to verify falls back from the advertised serial to the raw name and then to
        // the store's best known serial.
        val expectedSerial = likelySerial ?: rawName ?: sensorStatusStore.bestKnownSerialNumber()
        return AutoReconnectScanEvaluation.ConnectNow(address, expectedSerial, candidate)
    }

    /**
     * Always false when the store has no serial identity, so without one this check never forces
     * queueing.
     */
    private fun candidateSerialIdentityMissingForQueue(
        candidate: ReconnectScanCandidate,
        likelySerial: String?,
    ): Boolean {
        // A null identity ends the check with false via the elvis return.
        val storedSerial = sensorStatusStore.bestKnownSerialIdentity() ?: return false
        val advertisedSerial = normalizeD3SerialIdentity(likelySerial)
        // True only for ExplicitSerialMatch candidates whose advertised serial didn't normalize
        // while a non-blank stored identity exists.
        return candidate.rank == ReconnectCandidateRank.ExplicitSerialMatch &&
            advertisedSerial == null &&
            storedSerial.isNotBlank()
    }

    /**
     * The helpers below take every input as an argument instead of reading the store or the
     * instance's tracking state, so the decision order can be exercised without Bluetooth or
     * storage.
     */
    companion object {
        /**
         * Same gate order as evaluateReconnectIfPossible, but with no quarantine or timeout check
         * on the identifier.
         */
        fun evaluateReconnectIfPossibleForTest(
            input: ReconnectIfPossibleTestInput,
        ): ReconnectIfPossibleResult {
            if (input.isStoredSensorExpired) return ReconnectIfPossibleResult.NoOp
            if (input.reconnectBlockedUntilManualPair) return ReconnectIfPossibleResult.NoOp
            if (input.sessionState == BleConnectionState.Connecting ||
                input.sessionState == BleConnectionState.Connected ||
                input.sessionState == BleConnectionState.Discovering ||
                input.sessionState == BleConnectionState.Reconnecting
            ) {
                return ReconnectIfPossibleResult.NoOp
            }
            if (input.bleIdentifier.isNullOrBlank() ||
                !isReconnectableBluetoothIdentifier(input.bleIdentifier)
            ) {
                return ReconnectIfPossibleResult.StartScan
            }
            return ReconnectIfPossibleResult.Connect(
                address = input.bleIdentifier,
                serial = input.bestKnownSerial,
            )
        }

        /**
         * Backoff pending is checked before the given-up flag here, and the give-up retry depends
         * on the supplied flags rather than on the clock.
         */
        fun evaluateEnsureReconnectForTest(
            input: EnsureReconnectTestInput,
        ): EnsureReconnectResult {
            if (input.isStoredSensorExpired) return EnsureReconnectResult.NoOp
            if (input.reconnectBlockedUntilManualPair) return EnsureReconnectResult.NoOp
            if (input.manualDisconnectRequested) return EnsureReconnectResult.NoOp
            if (input.reconnectBackoffPending) return EnsureReconnectResult.NoOp
            if (input.hasGivenUpReconnectCampaign) {
                return if (input.allowRetryAfterGiveUp && input.hasReconnectableStoredSensor) {
                    EnsureReconnectResult.RetryAfterGiveUp
                } else {
                    EnsureReconnectResult.NoOp
                }
            }
            if (input.sessionState == BleConnectionState.Reconnecting ||
                input.sessionState == BleConnectionState.Connecting ||
                input.sessionState == BleConnectionState.Connected ||
                input.sessionState == BleConnectionState.Discovering
            ) {
                return EnsureReconnectResult.NoOp
            }
            if (input.pendingVerifyRecoveryAddress != null) return EnsureReconnectResult.NoOp
            if (!input.adapterOn) return EnsureReconnectResult.NoOp
            if (!input.hasReconnectableStoredSensor) return EnsureReconnectResult.NoOp
            // Only a blank identifier leads to a scan here; there is no quarantine or timeout
            // check.
            if (input.bleIdentifier.isNullOrBlank()) return EnsureReconnectResult.StartScan
            return EnsureReconnectResult.ScheduleBackoff(
                "Home screen reconnect check for ${input.bleIdentifier}",
            )
        }

        /**
         * Adapter state arrives as a single boolean, and only a blank identifier leads to a scan.
         */
        fun evaluateReconnectTimerForTest(
            input: ReconnectTimerTestInput,
        ): ReconnectTimerTickResult {
            if (input.manualDisconnectRequested) return ReconnectTimerTickResult.Abort
            if (input.reconnectBlockedUntilManualPair) return ReconnectTimerTickResult.Abort
            if (input.isStoredSensorExpired) return ReconnectTimerTickResult.AbortDueToExpired
            if (!input.adapterOn) {
                return ReconnectTimerTickResult.NeedScheduleBackoff("Bluetooth unavailable for reconnect")
            }
            if (input.sessionState == BleConnectionState.Connecting ||
                input.sessionState == BleConnectionState.Connected ||
                input.sessionState == BleConnectionState.Discovering ||
                input.sessionState == BleConnectionState.Reconnecting
            ) {
                return ReconnectTimerTickResult.Abort
            }
            if (input.bleIdentifier.isNullOrBlank()) return ReconnectTimerTickResult.StartScan
            return ReconnectTimerTickResult.InvokeAddressReconnect
        }

        /**
         * Ranks exactly like evaluateScanTimeoutBestCandidate, but excludes addresses only by the
         * supplied timeout counts of 2 or more.
         */
        fun pickScanTimeoutForTest(
            candidates: Map<String, ReconnectScanCandidate>,
            hasReusableBackendSession: Boolean,
            hasKnownTargetIdentity: Boolean = false,
            connectTimeouts: Map<String, Int> = emptyMap(),
        ): ScanTimeoutPickResult {
            // Drop timed-out addresses before ranking.
            val eligible = candidates.filter {
                (connectTimeouts[it.key] ?: 0) < 2
            }
            // An empty map, or one where every address has timed out twice, gives NoMatch before
            // any ranking.
            if (eligible.isEmpty()) return ScanTimeoutPickResult.NoMatch
            val picked = eligible.entries
                .sortedWith(
                    compareBy<Map.Entry<String, ReconnectScanCandidate>> { it.value.rank.ordinal }
                        .thenByDescending { it.value.rssi },
                )
                .firstOrNull { entry ->
                    if (hasKnownTargetIdentity && entry.value.rank == ReconnectCandidateRank.ServiceOnlyFallback) {
                        return@firstOrNull false
                    }
                    D3ReconnectCandidatePolicy.shouldPickCandidateForRssi(
                        rank = entry.value.rank,
                        rssi = entry.value.rssi,
                        hasReusableBackendSession = hasReusableBackendSession,
                    )
                }
            return if (picked != null) {
                ScanTimeoutPickResult.Connect(
                    address = picked.key,
                    name = picked.value.advertisedName,
                    rssi = picked.value.rssi,
                    rank = picked.value.rank,
                )
            } else {
                // No remembered-address fallback is tried here; a failed pick is simply NoMatch.
                ScanTimeoutPickResult.NoMatch
            }
        }
    }
}

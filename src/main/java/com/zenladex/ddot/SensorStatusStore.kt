/*
 * Keeps one sensor's identity and lifecycle (serial, device id, Bluetooth address, session,
 * status, warmup and expiry times, factory code, pairing flags) in a private SharedPreferences
 * file behind one shared instance. Backend data enters through updateFromActivate and
 * updateFromDeviceSnapshot: each first decides whether the incoming identifiers name another
 * sensor, which wipes sensor-scoped fields, and whether a stored re-pair status must survive, then
 * writes only non-blank values and clears reconnect state if the sensor has expired.
 * beginExplicitSensorSwitch starts a pairing that pins the chosen serial until
 * clearPairingInProgress or recoverAbandonedGuidedPairingIfNeeded releases it. The top-level
 * functions normalize, extract and loosely compare serials, and map raw status strings to labels
 * and expiry decisions.
 */
package com.zenladex.ddot

import android.content.Context
import com.zenladex.ddot.api.ServerTimeProvider
import com.zenladex.ddot.logging.D3DiagnosticLogger
import java.util.Locale

/**
 * 센서 상태를 로컬에 저장하여 워밍업 타이머 UI 계산에 필요한 정보를 제공.
 */
class SensorStatusStore private constructor(context: Context) {
    /**
     * The application context is kept because the single instance lives for the whole process,
     * beyond whichever component first called get.
     */
    private val applicationContext = context.applicationContext
    /**
     * Resolved on first use only, so creating the store does not create the logger.
     */
    private val diagnosticLogger: D3DiagnosticLogger by lazy {
        D3DiagnosticLogger.get(applicationContext)
    }
    /**
     * No field is cached in memory: every getter reads this file, so a value written through
     * apply() is seen by the next read in the same process.
     */
    private val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var serialNumber: String?
        get() = prefs.getString(KEY_SERIAL, null)
        /**
         * putString with null removes the key, the same effect as the explicit remove used by the
         * nullable setters below.
         */
        private set(value) = prefs.edit().putString(KEY_SERIAL, value).apply()
    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE_ID, null)
        private set(value) = prefs.edit().putString(KEY_DEVICE_ID, value).apply()
    /**
     * The primary value is returned only if it has the colon-separated six-byte hex form;
     * otherwise, or when it is absent, the remembered reconnectable address is returned. After
     * forgetBleIdentifierIfMatches removes the primary key, this getter still yields the
     * remembered address.
     */
    var bleIdentifier: String?
        get() = prefs.getString(KEY_BLE_IDENTIFIER, null)?.takeIf(::isReconnectableBluetoothIdentifier)
            ?: prefs.getString(KEY_LAST_RECONNECTABLE_BLE_IDENTIFIER, null)
        private set(value) = prefs.edit().putString(KEY_BLE_IDENTIFIER, value).apply()
    /**
     * Fallback for bleIdentifier; it is written together with the primary value and is not removed
     * by forgetBleIdentifierIfMatches, so only the full clears below make bleIdentifier read as
     * null.
     */
    private var lastReconnectableBleIdentifier: String?
        get() = prefs.getString(KEY_LAST_RECONNECTABLE_BLE_IDENTIFIER, null)
        set(value) = prefs.edit()
            .apply {
                if (value == null) remove(KEY_LAST_RECONNECTABLE_BLE_IDENTIFIER)
                else putString(KEY_LAST_RECONNECTABLE_BLE_IDENTIFIER, value)
            }
            .apply()
    var sessionId: String?
        get() = prefs.getString(KEY_SESSION_ID, null)
        private set(value) = prefs.edit().putString(KEY_SESSION_ID, value).apply()
    var status: String?
        get() = prefs.getString(KEY_STATUS, null)
        private set(value) = prefs.edit().putString(KEY_STATUS, value).apply()
    var warmupStartAt: String?
        get() = prefs.getString(KEY_WARMUP_START_AT, null)
        private set(value) = prefs.edit().putString(KEY_WARMUP_START_AT, value).apply()
    var sessionStartAt: String?
        get() = prefs.getString(KEY_SESSION_START_AT, null)
        private set(value) = prefs.edit().putString(KEY_SESSION_START_AT, value).apply()
    /**
     * Locally recorded activation time, used as the last fallback when a warmup anchor is chosen.
     */
    private var localActivationAnchorAt: String?
        get() = prefs.getString(KEY_LOCAL_ACTIVATION_ANCHOR_AT, null)
        set(value) = prefs.edit()
            .apply {
                if (value == null) remove(KEY_LOCAL_ACTIVATION_ANCHOR_AT)
                else putString(KEY_LOCAL_ACTIVATION_ANCHOR_AT, value)
            }
            .apply()
    /**
     * SharedPreferences has no null Int, so a missing key stands for null and contains separates a
     * stored 0 from no value; the same scheme backs workTimeDays and factoryCode.
     */
    var warmupRemainingSeconds: Int?
        get() = if (prefs.contains(KEY_WARMUP_REMAINING)) {
            prefs.getInt(KEY_WARMUP_REMAINING, 0)
        } else {
            null
        }
        private set(value) = prefs.edit()
            .apply {
                if (value == null) remove(KEY_WARMUP_REMAINING) else putInt(KEY_WARMUP_REMAINING, value)
            }
            .apply()
    var expiresAt: String?
        get() = prefs.getString(KEY_EXPIRES_AT, null)
        private set(value) = prefs.edit().putString(KEY_EXPIRES_AT, value).apply()
    var workTimeDays: Int?
        get() = if (prefs.contains(KEY_WORK_TIME_DAYS)) {
            prefs.getInt(KEY_WORK_TIME_DAYS, 0)
        } else {
            null
        }
        private set(value) = prefs.edit()
            .apply {
                if (value == null) remove(KEY_WORK_TIME_DAYS) else putInt(KEY_WORK_TIME_DAYS, value)
            }
            .apply()
    /**
     * Only positive codes are written through storeFactoryCode, so a present key holds a value
     * above zero unless set elsewhere in this class.
     */
    var factoryCode: Int?
        get() = if (prefs.contains(KEY_FACTORY_CODE)) {
            prefs.getInt(KEY_FACTORY_CODE, 0)
        } else {
            null
        }
        private set(value) = prefs.edit()
            .apply {
                if (value == null) remove(KEY_FACTORY_CODE) else putInt(KEY_FACTORY_CODE, value)
            }
            .apply()
    /**
     * Raw scanned QR text; its embedded serial is preferred over a blank or masked stored serial
     * in mergeSerialNumber and bestKnownSerialNumber.
     */
    var lastQrPayload: String?
        get() = prefs.getString(KEY_LAST_QR_PAYLOAD, null)
        private set(value) = prefs.edit()
            .apply {
                if (value == null) remove(KEY_LAST_QR_PAYLOAD) else putString(KEY_LAST_QR_PAYLOAD, value)
            }
            .apply()
    /**
     * Holds only the Backend storage value or nothing; clearLegacyExpiryIfNoLifecycle treats
     * absence as an expiry with no known origin.
     */
    private var expirySource: String?
        get() = prefs.getString(KEY_EXPIRY_SOURCE, null)
        set(value) = prefs.edit()
            .apply {
                if (value == null) remove(KEY_EXPIRY_SOURCE) else putString(KEY_EXPIRY_SOURCE, value)
            }
            .apply()
    /**
     * While true, mergeSerialNumber keeps the stored serial against an incoming one of a different
     * identity.
     */
    private var pairingInProgress: Boolean
        get() = prefs.getBoolean(KEY_PAIRING_IN_PROGRESS, false)
        set(value) = prefs.edit().putBoolean(KEY_PAIRING_IN_PROGRESS, value).apply()

    /**
     * activate 시 저장된 factory code를 우선 사용할지 여부.
     */
    var preferPersistedFactoryCodeForActivate: Boolean
        get() = prefs.getBoolean(KEY_PREFER_PERSISTED_FACTORY_FOR_ACTIVATE, false)
        internal set(value) = prefs.edit().putBoolean(KEY_PREFER_PERSISTED_FACTORY_FOR_ACTIVATE, value).apply()

    /**
     * Set once the guided connect step is reached; recoverAbandonedGuidedPairingIfNeeded clears a
     * pairing only while this is still false.
     */
    private var guidedConnectD3ViewModelReached: Boolean
        get() = prefs.getBoolean(KEY_GUIDED_CONNECT_D3_VM_REACHED, false)
        set(value) = prefs.edit().putBoolean(KEY_GUIDED_CONNECT_D3_VM_REACHED, value).apply()

    /**
     * Activate 응답으로 상태 업데이트.
     */
    fun updateFromActivate(
        deviceId: String?,
        bleIdentifier: String?,
        sessionId: String?,
        status: String?,
        serialNumber: String?,
        warmupStartAt: String?,
        warmupRemainingSeconds: Int?,
        expiresAt: String?,
    ) {
        // Computed before any write, because it compares incoming identifiers with the stored
        // status and identifiers that the assignments below replace.
        val shouldPreserveRePairRequiredStatus = shouldPreserveRePairRequiredStatus(
            incomingDeviceId = deviceId,
            incomingBleIdentifier = bleIdentifier,
            incomingSerialNumber = serialNumber,
            incomingStatus = status,
        )
        // Also evaluated before the identifiers are overwritten; afterwards the stored values
        // would already equal the incoming ones.
        if (isDifferentSensorIdentity(
                incomingDeviceId = deviceId,
                incomingBleIdentifier = bleIdentifier,
                incomingSerialNumber = serialNumber,
            )
        ) {
            // Only timing, code, QR and expiry-source fields are wiped here; device id, Bluetooth
            // address, session, status and serial are replaced below only when the incoming value
            // is non-blank.
            clearSensorScopedStateForSwitch()
        }

        // A blank or null incoming value never overwrites a stored one; the same holds for session
        // id and status.
        if (!deviceId.isNullOrBlank()) {
            this.deviceId = deviceId
        }
        // An address without the six-byte hex form is ignored, and a valid one updates both the
        // primary and the remembered key.
        if (!bleIdentifier.isNullOrBlank() && bleIdentifier.isReconnectableBluetoothIdentifier()) {
            this.bleIdentifier = bleIdentifier
            lastReconnectableBleIdentifier = bleIdentifier
        }
        if (!sessionId.isNullOrBlank()) {
            this.sessionId = sessionId
        }
        if (!status.isNullOrBlank()) {
            if (!shouldPreserveRePairRequiredStatus) {
                this.status = status
            }
        }
        // mergeSerialNumber yields null only when neither side has a serial, in which case nothing
        // is written; the QR check then compares against the serial actually stored.
        mergeSerialNumber(serialNumber)?.let { this.serialNumber = it }
        clearStaleQrPayloadIfMismatched(this.serialNumber)

        // 워밍업 라이프사이클 status일 때만 warmup anchor를 기록
        val isWarmup = isWarmupLifecycleStatus(status)

        // The anchor is set only when none is stored, taking the first non-null of the response
        // value, the recorded session start and the local activation anchor.
        if (isWarmup) {
            if (this.warmupStartAt.isNullOrBlank()) {
                this.warmupStartAt = warmupStartAt ?: this.sessionStartAt ?: localActivationAnchorAt
            }
            // A response without a remaining count keeps the last stored count.
            if (warmupRemainingSeconds != null) {
                this.warmupRemainingSeconds = warmupRemainingSeconds
            }

        } else if (!status.isNullOrBlank()) {
            // Active / Expired / 기타 non-warmup → 초기화
            this.warmupRemainingSeconds = null
            // A blank status clears nothing; only a named non-warmup status drops the countdown
            // and possibly the transient anchors.
            clearTransientWarmupAnchorForEstablishedSession()
        }

        // Any non-null value, blank included, is stored and marked as coming from the backend.
        if (expiresAt != null) {
            this.expiresAt = expiresAt
            expirySource = ExpirySource.Backend.storageValue
        }
        // Run last, so an Expired status or a past expiresAt written just above immediately drops
        // Bluetooth, session, countdown and pairing state.
        clearReconnectStateIfExpired()
    }

    /**
     * Device API snapshot으로 상태 업데이트.
     */
    fun updateFromDeviceSnapshot(
        deviceId: String?,
        bleIdentifier: String?,
        serialNumber: String?,
        status: String?,
        sessionId: String?,
        activatedAt: String?,
        expiresAt: String?,
    ) {
        // Same identity and re-pair checks as updateFromActivate, also taken before any write.
        val shouldPreserveRePairRequiredStatus = shouldPreserveRePairRequiredStatus(
            incomingDeviceId = deviceId,
            incomingBleIdentifier = bleIdentifier,
            incomingSerialNumber = serialNumber,
            incomingStatus = status,
        )
        if (isDifferentSensorIdentity(
                incomingDeviceId = deviceId,
                incomingBleIdentifier = bleIdentifier,
                incomingSerialNumber = serialNumber,
            )
        ) {
            clearSensorScopedStateForSwitch()
        }

        if (!deviceId.isNullOrBlank()) {
            this.deviceId = deviceId
        }
        if (!bleIdentifier.isNullOrBlank() && bleIdentifier.isReconnectableBluetoothIdentifier()) {
            this.bleIdentifier = bleIdentifier
            lastReconnectableBleIdentifier = bleIdentifier
        }
        // The serial is merged before status is written; mergeSerialNumber depends only on serial,
        // QR and pairing state, not on status.
        mergeSerialNumber(serialNumber)?.let { this.serialNumber = it }
        clearStaleQrPayloadIfMismatched(this.serialNumber)
        if (!status.isNullOrBlank()) {
            if (!shouldPreserveRePairRequiredStatus) {
                this.status = status
            }
        }
        if (!sessionId.isNullOrBlank()) {
            this.sessionId = sessionId
        }
        // The stored warmupStartAt is meant here, as this function has no parameter of that name;
        // activatedAt fills the anchor only when none is stored, whatever the status.
        if (!activatedAt.isNullOrBlank()) {
            if (warmupStartAt.isNullOrBlank()) {
                this.warmupStartAt = activatedAt
            }
        }
        // The snapshot carries no remaining count, so the countdown can only be cleared here, and
        // only for a named non-warmup status.
        if (!isWarmupLifecycleStatus(status) && !status.isNullOrBlank()) {
            this.warmupRemainingSeconds = null
            clearTransientWarmupAnchorForEstablishedSession()
        }
        // Unlike updateFromActivate, a blank expiry is rejected here.
        if (!expiresAt.isNullOrBlank()) {
            this.expiresAt = expiresAt
            expirySource = ExpirySource.Backend.storageValue
        }
        clearReconnectStateIfExpired()
    }

    /**
     * True for any status containing "re-pair" or "repair", ignoring case, such as
     * "RePairRequired".
     */
    val isRePairRequired: Boolean
        get() = status.isRePairRequiredStatus()

    fun setSerial(serialNumber: String?) {
        // Goes through the merge, so a masked serial does not replace a real one, and a null
        // result removes the key.
        this.serialNumber = mergeSerialNumber(serialNumber)
    }

    fun beginExplicitSensorSwitch(serialNumber: String?, qrPayload: String? = null) {
        // A serial found in the QR payload wins over the serialNumber argument.
        val explicitSerial = extractSerialFromQrPayload(qrPayload) ?: serialNumber
        val nextSerialIdentity = normalizeD3SerialIdentity(explicitSerial)
        val currentSerialIdentity = normalizeD3SerialIdentity(this.serialNumber)
        // Both identities must be known; an unknown current or next serial counts as a different
        // sensor and leads to the full wipe below.
        val sameSensorIdentity = nextSerialIdentity != null && currentSerialIdentity != null && nextSerialIdentity == currentSerialIdentity

        factoryCode = null
        preferPersistedFactoryCodeForActivate = false
        // An unfinished earlier pairing must not keep its serial against the one chosen now.
        pairingInProgress = false
        // The merge still keeps the current serial when the explicit one is blank or masked.
        this.serialNumber = mergeSerialNumber(explicitSerial)
        storeLastQrPayload(qrPayload)
        // Set only after the merge, so from here on merges from backend responses keep this serial
        // against a different one.
        pairingInProgress = true
        guidedConnectD3ViewModelReached = false
        status = "Pairing"

        // Same sensor: device id, Bluetooth addresses, session, timing and expiry are kept; only
        // the factory code and flags were reset above.
        if (sameSensorIdentity) {
            diagnosticLogger.info(
                "sensor_store",
                "beginExplicitSensorSwitch same_sensor_identity",
                mapOf(
                    "serialIdentity" to (nextSerialIdentity ?: ""),
                    "pairing" to "true",
                ),
            )
            return
        }

        // Different sensor: all prior identity and lifecycle fields are dropped, while the serial
        // and QR payload just stored describe the new sensor and stay.
        deviceId = null
        bleIdentifier = null
        lastReconnectableBleIdentifier = null
        sessionId = null
        // This removes the Pairing status written above, so a newly switched sensor starts with no
        // status.
        status = null
        warmupStartAt = null
        sessionStartAt = null
        warmupRemainingSeconds = null
        expiresAt = null
        workTimeDays = null
        factoryCode = null
        preferPersistedFactoryCodeForActivate = false
        localActivationAnchorAt = null
        expirySource = null
        diagnosticLogger.info(
            "sensor_store",
            "beginExplicitSensorSwitch cleared_prior_sensor_state",
            mapOf(
                "serialIdentity" to (nextSerialIdentity ?: ""),
                "hasQrPayload" to (qrPayload != null).toString(),
            ),
        )
    }

    /**
     * 센서 페어링이 진행 중이면 true.
     * clearPairingInProgress() 호출 또는 센서 만료 시 해제된다.
     */
    val isPairingInProgress: Boolean
        get() = pairingInProgress

    /**
     * Guided activation counts as pending exactly while pairing is in progress.
     */
    val isGuidedActivationPending: Boolean
        get() = isPairingInProgress

    /**
     * Releases the pairing pin and the two pairing-scoped flags; the serial and other sensor
     * fields stay.
     */
    fun clearPairingInProgress() {
        this.pairingInProgress = false
        this.preferPersistedFactoryCodeForActivate = false
        guidedConnectD3ViewModelReached = false
    }

    /**
     * `GuidedConnectD3ViewModel` 도달을 기록한다.
     */
    fun markGuidedConnectD3ViewModelReached() {
        guidedConnectD3ViewModelReached = true
    }

    /** connect VM 미진입으로 남은 가이드 페어링 플래그를 해제한다. */
    fun recoverAbandonedGuidedPairingIfNeeded() {
        // Acts only when a pairing was started but the guided connect step was never reached.
        if (!isPairingInProgress || guidedConnectD3ViewModelReached) return
        diagnosticLogger.info("sensor_store", "recover_abandoned_guided_pairing", emptyMap())
        clearPairingInProgress()
    }

    fun rememberBleIdentifier(bleIdentifier: String?) {
        // Same format filter as the update methods; invalid input is ignored.
        if (!bleIdentifier.isNullOrBlank() && bleIdentifier.isReconnectableBluetoothIdentifier()) {
            this.bleIdentifier = bleIdentifier
            lastReconnectableBleIdentifier = bleIdentifier
        }
    }

    fun forgetBleIdentifierIfMatches(bleIdentifier: String?) {
        // Compared case-insensitively against the raw primary key, not the getter, so the
        // remembered fallback is never matched or removed here.
        if (!bleIdentifier.isNullOrBlank() &&
            prefs.getString(KEY_BLE_IDENTIFIER, null).equals(bleIdentifier, ignoreCase = true)
        ) {
            prefs.edit().remove(KEY_BLE_IDENTIFIER).apply()
        }
    }

    /**
     * The remembered value is re-checked for the address format before it is returned.
     */
    fun rememberedReconnectBleIdentifier(): String? =
        lastReconnectableBleIdentifier?.takeIf(::isReconnectableBluetoothIdentifier)

    fun promoteRememberedBleToPrimary(): String? {
        val remembered = rememberedReconnectBleIdentifier() ?: return null
        // The primary key is filled only when empty; the remembered address is returned either
        // way, and null only when none is remembered.
        if (prefs.getString(KEY_BLE_IDENTIFIER, null).isNullOrBlank()) {
            bleIdentifier = remembered
        }
        return remembered
    }

    fun storeWorkTimeDays(days: Int?) {
        workTimeDays = days
    }

    fun storeFactoryCode(code: Int?) {
        // Zero or a negative code removes the key; for example storeFactoryCode(0) leaves
        // factoryCode null.
        factoryCode = code?.takeIf { it > 0 }
    }

    /** 백업 검증 후 RePairRequired를 Activating으로 푼다. */
    fun clearRePairRequiredWhenBackupVerified() {
        // Any other status is left untouched.
        if (!isRePairRequired) return
        status = "Activating"
    }

    /**
     * 잔류한 `RePairRequired`만 `Disconnected`로 풀고, 다른 status는 건드리지 않는다.
     */
    fun clearStaleRePairRequiredForRetry() {
        if (!isRePairRequired) return
        status = "Disconnected"
    }

    /** Records the action the user must take for this sensor; null clears it. */
    fun setActionRequired(reason: String?) {
        // A null reason removes the key.
        prefs.edit().apply { if (reason == null) remove(KEY_ACTION_REQUIRED) else putString(KEY_ACTION_REQUIRED, reason) }.apply()
    }

    fun storeLastQrPayload(payload: String?) {
        // A blank payload becomes null and removes the stored one.
        lastQrPayload = payload?.takeIf { it.isNotBlank() }
    }

    /**
     * Remember local activation time as a fallback warmup anchor.
     */
    fun rememberLocalActivationAnchor(activatedAt: String?) {
        // Session start and activation time are parsed to epoch milliseconds, either possibly
        // null, and D3WarmupPolicy decides whether the local anchor may be recorded.
        if (activatedAt.isNullOrBlank()) return
        val anchorEpochMs = AppDateTime.parseApiUtc(sessionStartAt)?.time
        val activatedEpochMs = AppDateTime.parseApiUtc(activatedAt)?.time
        if (!D3WarmupPolicy.shouldRememberLocalActivationAnchor(status, anchorEpochMs, activatedEpochMs)) {
            return
        }
        // The first recorded anchor is kept; later calls do not move it.
        if (!localActivationAnchorAt.isNullOrBlank()) return
        localActivationAnchorAt = activatedAt
        // The warmup anchor is filled from the activation time only when none is stored yet.
        if (warmupStartAt.isNullOrBlank()) {
            warmupStartAt = activatedAt
        }
    }

    fun recordSessionStartTime(sessionStartAt: String?) {
        if (sessionStartAt.isNullOrBlank()) return
        this.sessionStartAt = sessionStartAt
        // A null from the policy means the existing anchor stays.
        warmupStartAt = D3WarmupPolicy.upgradeAnchorOnSessionStartRecorded(
            status = status,
            existingWarmupStartAt = warmupStartAt,
            newSessionStartAt = sessionStartAt,
            localActivationAnchorAt = localActivationAnchorAt,
        ) ?: warmupStartAt
        // If no anchor exists after that, the session start itself becomes the anchor.
        if (warmupStartAt.isNullOrBlank()) {
            warmupStartAt = sessionStartAt
        }
    }

    fun resolvedWarmupAnchor(): String? {
        // Anchor selection is left entirely to D3WarmupPolicy, given all three stored candidates
        // and the status.
        return D3WarmupPolicy.resolveWarmupAnchor(
            status = status,
            warmupStartAt = warmupStartAt,
            sessionStartAt = sessionStartAt,
            localActivationAnchorAt = localActivationAnchorAt,
        )
    }

    fun bestKnownSerialNumber(): String? {
        val storedSerial = serialNumber
        val qrSerial = extractSerialFromQrPayload(lastQrPayload)
        return when {
            // A stored serial wins unless blank or masked; for example stored "DN-****" with a QR
            // payload containing "b8q9x7-ab12" yields "B8Q9X7-AB12", and with no QR serial the
            // stored value is returned as is.
            !storedSerial.isNullOrBlank() && !isMaskedSensorSerial(storedSerial) -> storedSerial
            !qrSerial.isNullOrBlank() -> qrSerial
            else -> storedSerial
        }
    }

    fun bestKnownSerialIdentity(): String? = normalizeD3SerialIdentity(bestKnownSerialNumber())

    fun isStoredSensorExpired(): Boolean = isExpiredSensorState(status, expiresAt)

    fun hasReconnectableStoredSensor(): Boolean {
        // A Bluetooth address alone is not enough; a device id or serial must be stored.
        val hasSensorIdentity = !deviceId.isNullOrBlank() || !serialNumber.isNullOrBlank()
        return hasSensorIdentity && !isStoredSensorExpired()
    }

    fun matchesStoredSensor(candidateBleIdentifier: String?, candidateSerialNumber: String?): Boolean {
        val matchesBle = !candidateBleIdentifier.isNullOrBlank() &&
            !bleIdentifier.isNullOrBlank() &&
            candidateBleIdentifier.equals(bleIdentifier, ignoreCase = true)
        // Bluetooth addresses must match exactly apart from case; otherwise the loose serial
        // comparison decides, with the stored serial as candidate.
        return matchesBle || d3SerialsLikelyMatch(serialNumber, candidateSerialNumber)
    }

    fun clearLegacyExpiryIfNoLifecycle() {
        // expiresAt is dropped only when no backend source is recorded and there is neither a
        // warmup anchor nor a work-time value.
        if (expirySource == null && warmupStartAt.isNullOrBlank() && workTimeDays == null) {
            expiresAt = null
        }
    }

    fun clear() {
        // Removes every key in the file, including the banner dismissal flags.
        prefs.edit().clear().apply()
    }

    fun expiredBannerDismissKey(): String? {
        // Device id takes precedence over serial, so a dismissal saved under the serial no longer
        // applies once a device id is stored; for example device id " abc " gives
        // "HomeSensorExpiredBanner.dismissed.abc".
        val id = deviceId?.trim().orEmpty()
        if (id.isNotEmpty()) return "HomeSensorExpiredBanner.dismissed.$id"
        val sn = serialNumber?.trim().orEmpty()
        if (sn.isNotEmpty()) return "HomeSensorExpiredBanner.dismissed.serial.$sn"
        return null
    }

    /**
     * With no device id or serial there is no key, so the banner counts as not dismissed.
     */
    val isExpiredBannerDismissed: Boolean
        get() = expiredBannerDismissKey()?.let { prefs.getBoolean(it, false) } ?: false

    fun dismissExpiredBanner() {
        // Without an identity nothing is stored, and the banner keeps showing while the sensor is
        // expired.
        val key = expiredBannerDismissKey() ?: return
        prefs.edit().putBoolean(key, true).apply()
    }

    fun shouldShowExpiredBanner(): Boolean =
        isStoredSensorExpired() && !isExpiredBannerDismissed

    private fun clearTransientWarmupAnchorForEstablishedSession() {
        // Both times must parse; if either is missing or unparseable, no anchor is cleared.
        val sessionStartEpochMs = AppDateTime.parseApiUtc(sessionStartAt)?.time ?: return
        val warmupStartEpochMs = AppDateTime.parseApiUtc(warmupStartAt)?.time ?: return
        if (D3WarmupPolicy.shouldClearTransientWarmupAnchors(sessionStartEpochMs, warmupStartEpochMs)) {
            warmupStartAt = null
            localActivationAnchorAt = null
        }
    }

    private fun clearReconnectStateIfExpired() {
        // Identity, status and expiry stay, so expiry checks and the banner still work after the
        // reconnect state is gone.
        if (!isStoredSensorExpired()) return
        bleIdentifier = null
        lastReconnectableBleIdentifier = null
        sessionId = null
        warmupRemainingSeconds = null
        pairingInProgress = false
    }

    /**
     * Storage value written to the expiry-source key; Backend is the only member.
     */
    private enum class ExpirySource(val storageValue: String) {
        Backend("backend"),
    }

    private fun shouldPreserveRePairRequiredStatus(
        incomingDeviceId: String?,
        incomingBleIdentifier: String?,
        incomingSerialNumber: String?,
        incomingStatus: String?,
    ): Boolean {
        // Returns true only while the stored status is a re-pair status, the incoming status is
        // non-blank and not itself re-pair, and the incoming data either names no sensor or
        // matches the stored one on any identifier; for example stored device id "d1" with
        // incoming "d1" and "Active" keeps the re-pair status.
        if (!isRePairRequired) return false
        if (incomingStatus.isNullOrBlank() || incomingStatus.isRePairRequiredStatus()) return false

        val incomingSerialKey = normalizeD3SerialIdentity(incomingSerialNumber)
        val currentSerialKey = normalizeD3SerialIdentity(serialNumber)
        val currentBle = bleIdentifier
        val currentDeviceId = deviceId
        val sameDeviceId = !incomingDeviceId.isNullOrBlank() && incomingDeviceId == currentDeviceId
        val sameBleIdentifier = !incomingBleIdentifier.isNullOrBlank() &&
            !currentBle.isNullOrBlank() &&
            incomingBleIdentifier.equals(currentBle, ignoreCase = true)
        val sameSerialIdentity = incomingSerialKey != null && currentSerialKey != null && incomingSerialKey == currentSerialKey

        // An update carrying no identifier at all is treated as the same sensor.
        return (
            incomingDeviceId.isNullOrBlank() &&
                incomingBleIdentifier.isNullOrBlank() &&
                incomingSerialKey == null
            ) || sameDeviceId || sameBleIdentifier || sameSerialIdentity
    }

    /**
     * Resolves which serial to store; it returns null only when neither side has one.
     */
    private fun mergeSerialNumber(incomingSerialNumber: String?): String? {
        val storedSerial = serialNumber
        val qrSerial = extractSerialFromQrPayload(lastQrPayload)
        // The incoming value may itself be a full QR payload, in which case the serial found in it
        // is used.
        val incomingQrSerial = extractSerialFromQrPayload(incomingSerialNumber)
        val preferredIncoming = incomingQrSerial ?: incomingSerialNumber

        // On the stored side a QR serial replaces a blank or masked stored serial.
        val preferredCurrent = when {
            (storedSerial.isNullOrBlank() || isMaskedSensorSerial(storedSerial)) && !qrSerial.isNullOrBlank() -> qrSerial
            else -> storedSerial
        }

        if (preferredIncoming.isNullOrBlank()) return preferredCurrent
        return when {
            // A masked incoming serial never replaces a known one; during pairing a different
            // identity is also rejected, e.g. stored "B8Q111-AAAA" against incoming "B8Q222-BBBB"
            // compares "B8Q111" with "B8Q222" and keeps the stored serial.
            isMaskedSensorSerial(preferredIncoming) && !preferredCurrent.isNullOrBlank() -> preferredCurrent
            shouldPreserveExplicitPairingSerial(
                preferredCurrent = preferredCurrent,
                incomingCanonical = preferredIncoming,
            ) -> preferredCurrent
            else -> preferredIncoming
        }
    }

    private fun shouldPreserveExplicitPairingSerial(
        preferredCurrent: String?,
        incomingCanonical: String?,
    ): Boolean = shouldPreservePairingSerialIdentity(
        isPairingFlowActive = pairingInProgress,
        preferredCurrentSerial = preferredCurrent,
        incomingSerial = incomingCanonical,
    )

    /**
     * Reports a switch only when both sides carry some identifier and none of the three matches.
     */
    private fun isDifferentSensorIdentity(
        incomingDeviceId: String?,
        incomingBleIdentifier: String?,
        incomingSerialNumber: String?,
    ): Boolean {
        val currentDeviceId = deviceId
        val currentBleIdentifier = bleIdentifier
        val currentSerialIdentity = normalizeD3SerialIdentity(serialNumber)
        val incomingSerialIdentity = normalizeD3SerialIdentity(incomingSerialNumber)

        val sameDeviceId = !incomingDeviceId.isNullOrBlank() &&
            !currentDeviceId.isNullOrBlank() &&
            incomingDeviceId == currentDeviceId
        val sameBleIdentifier = !incomingBleIdentifier.isNullOrBlank() &&
            !currentBleIdentifier.isNullOrBlank() &&
            incomingBleIdentifier.equals(currentBleIdentifier, ignoreCase = true)
        val sameSerialIdentity = incomingSerialIdentity != null &&
            currentSerialIdentity != null &&
            incomingSerialIdentity == currentSerialIdentity

        val hasCurrentIdentity = !currentDeviceId.isNullOrBlank() ||
            !currentBleIdentifier.isNullOrBlank() ||
            currentSerialIdentity != null
        val hasIncomingIdentity = !incomingDeviceId.isNullOrBlank() ||
            !incomingBleIdentifier.isNullOrBlank() ||
            incomingSerialIdentity != null
        // Example: stored device id "d1" only and incoming serial "B8Q222-BBBB" only share no
        // identifier, so this returns true and sensor-scoped state is wiped.
        return hasCurrentIdentity && hasIncomingIdentity && !sameDeviceId && !sameBleIdentifier && !sameSerialIdentity
    }

    private fun clearSensorScopedStateForSwitch() {
        warmupStartAt = null
        sessionStartAt = null
        warmupRemainingSeconds = null
        workTimeDays = null
        factoryCode = null
        preferPersistedFactoryCodeForActivate = false
        localActivationAnchorAt = null
        lastQrPayload = null
        expirySource = null
    }

    /**
     * The QR payload is dropped only when both identities are known and differ; an unknown side
     * keeps it.
     */
    private fun clearStaleQrPayloadIfMismatched(resolvedSerial: String?) {
        val qrIdentity = normalizeD3SerialIdentity(extractSerialFromQrPayload(lastQrPayload))
        val serialIdentity = normalizeD3SerialIdentity(resolvedSerial)
        if (qrIdentity != null && serialIdentity != null && qrIdentity != serialIdentity) {
            lastQrPayload = null
        }
    }

    companion object {
        /**
         * These names are the persisted keys; renaming one makes previously stored values
         * unreadable.
         */
        private const val PREFS_NAME = "sensor_status_store"
        private const val KEY_SERIAL = "serial_number"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_BLE_IDENTIFIER = "ble_identifier"
        private const val KEY_LAST_RECONNECTABLE_BLE_IDENTIFIER = "last_reconnectable_ble_identifier"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_STATUS = "status"
        private const val KEY_WARMUP_START_AT = "warmup_start_at"
        private const val KEY_WARMUP_REMAINING = "warmup_remaining_seconds"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_WORK_TIME_DAYS = "work_time_days"
        private const val KEY_FACTORY_CODE = "factory_code"
        private const val KEY_EXPIRY_SOURCE = "expiry_source"
        private const val KEY_SESSION_START_AT = "session_start_at"
        private const val KEY_LAST_QR_PAYLOAD = "last_qr_payload"
        private const val KEY_LOCAL_ACTIVATION_ANCHOR_AT = "local_activation_anchor_at"
        private const val KEY_PAIRING_IN_PROGRESS = "pairing_in_progress"
        private const val KEY_PREFER_PERSISTED_FACTORY_FOR_ACTIVATE = "prefer_persisted_factory_for_activate"
        private const val KEY_GUIDED_CONNECT_D3_VM_REACHED = "guided_connect_d3_vm_reached"
        private const val KEY_ACTION_REQUIRED = "action_required"

        /**
         * Double-checked locking: Volatile makes the published instance visible to other threads,
         * and the second check inside synchronized stops two threads from each creating one.
         */
        @Volatile
        private var instance: SensorStatusStore? = null

        fun get(context: Context): SensorStatusStore =
            instance ?: synchronized(this) {
                instance ?: SensorStatusStore(context).also { instance = it }
            }
    }
}

/**
 * Accepts six two-digit hex groups joined by colons, in any case, after trimming;
 * "aa:bb:cc:dd:ee:ff" matches, dash-separated forms do not.
 */
internal fun String.isReconnectableBluetoothIdentifier(): Boolean =
    Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$", RegexOption.IGNORE_CASE).matches(trim())

/**
 * The extension above compiles to a static method with the same JVM signature, so this plain
 * function needs another JVM name; it exists to be passed as a function reference to takeIf.
 */
@JvmName("isReconnectableBluetoothIdentifierValue")
internal fun isReconnectableBluetoothIdentifier(value: String): Boolean = value.isReconnectableBluetoothIdentifier()

/**
 * Example: "DN-12345-X" becomes "12345" and a payload holding "B8Q9X7-AB12" becomes "B8Q9X7"; case
 * is kept unless the QR extraction uppercased it.
 */
fun formatSensorDisplaySerial(serial: String?): String? {
    val trimmed = serial?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val canonical = extractSerialFromQrPayload(trimmed) ?: trimmed
    val shortSerial = canonical
        .removePrefix("DN-")
        .removePrefix("DX-")
        .removePrefix("dn-")
        .removePrefix("dx-")
        .substringBefore('-')
    return shortSerial.takeIf { it.isNotBlank() }
}

/**
 * Same stripping as the display form, then non-alphanumerics are removed and the result
 * uppercased; for example " dn-ab 12-xyz" gives "AB12".
 */
fun normalizeD3SerialIdentity(serial: String?): String? {
    val trimmed = serial?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return trimmed
        .removePrefix("DN-")
        .removePrefix("DX-")
        .removePrefix("dn-")
        .removePrefix("dx-")
        .substringBefore('-')
        .filter { it.isLetterOrDigit() }
        .uppercase()
        .takeIf { it.isNotBlank() }
}

/**
 * Builds loose match keys; for "DN-B8Q12345-AB12" the set is B8Q12345, 12345, 2345 and AB12, the
 * last two being four-character tails.
 */
fun d3SensorIdentityVariants(serial: String?): Set<String> {
    val trimmed = serial?.trim()?.takeIf { it.isNotBlank() } ?: return emptySet()
    val stripped = trimmed
        .removePrefix("DN-")
        .removePrefix("DX-")
        .removePrefix("dn-")
        .removePrefix("dx-")
        .uppercase(Locale.US)
    val variants = linkedSetOf<String>()

    normalizeD3SerialIdentity(stripped)?.let { canonical ->
        variants += canonical
        Regex("(\\d{4,})$").find(canonical)?.groupValues?.getOrNull(1)?.let { digits ->
            variants += digits
            variants += digits.takeLast(4)
        }
    }

    // Takes everything after the first hyphen; a serial without one adds nothing here.
    stripped
        .substringAfter('-', "")
        .filter { it.isLetterOrDigit() }
        .takeIf { token -> token.isNotBlank() }
        ?.let { token ->
            variants += token
            variants += token.takeLast(4)
        }

    Regex("[A-Z0-9]{4,}")
        .findAll(stripped)
        .map { it.value }
        .forEach { token ->
            variants += token
            variants += token.takeLast(4)
        }

    return variants
        .filter { it.isNotBlank() }
        .toSet()
}

/**
 * Either serial blank or null means no match.
 */
fun d3SerialsLikelyMatch(candidateSerial: String?, targetSerial: String?): Boolean {
    val candidate = candidateSerial?.trim()?.takeIf { it.isNotBlank() } ?: return false
    val target = targetSerial?.trim()?.takeIf { it.isNotBlank() } ?: return false

    val candidateDisplay = formatSensorDisplaySerial(candidate)?.uppercase(Locale.US)
    val targetDisplay = formatSensorDisplaySerial(target)?.uppercase(Locale.US)

    val candidateCanonical = normalizeD3SerialIdentity(candidate)
    val targetCanonical = normalizeD3SerialIdentity(target)

    if (candidateCanonical != null && targetCanonical != null && candidateCanonical == targetCanonical) {
        return true
    }

    // Containment works in both directions, so "12345" matches "B8Q12345" through their display
    // forms.
    if (
        !candidateDisplay.isNullOrBlank() &&
        !targetDisplay.isNullOrBlank() &&
        (candidateDisplay.contains(targetDisplay) || targetDisplay.contains(candidateDisplay))
    ) {
        return true
    }

    val targetVariants = d3SensorIdentityVariants(target)
    val candidateVariants = d3SensorIdentityVariants(candidate)

    // Any shared variant is enough, four-character tails included; "X-AB12" and "Y-AB12" match
    // through their common AB12.
    return candidateVariants.any { candidateVariant ->
        targetVariants.any { targetVariant -> targetVariant == candidateVariant }
    }
}

fun extractSerialFromQrPayload(payload: String?): String? {
    val trimmed = payload?.trim()?.takeIf { it.isNotBlank() } ?: return null
    // The first match anywhere in the text is returned uppercased; with no end anchor, extra
    // characters after the four-character tail are ignored.
    return Regex("B8Q[0-9A-Z]+-[0-9A-Z]{4}", RegexOption.IGNORE_CASE)
        .find(trimmed)
        ?.value
        ?.uppercase(Locale.US)
}

/**
 * A serial counts as masked if it contains an asterisk.
 */
internal fun isMaskedSensorSerial(serial: String): Boolean = serial.contains('*')

fun formatDeviceDisplayName(deviceId: String?, serialNumber: String?): String {
    extractSerialFromQrPayload(serialNumber)
        ?.let { normalizeD3SerialIdentity(it)?.let { canonical -> return "DN-$canonical" }
            formatSensorDisplaySerial(it)?.let { serial -> return "DN-$serial" } }
    formatSensorDisplaySerial(serialNumber)?.let { return "DN-$it" }
    normalizeD3SerialIdentity(serialNumber)?.let { return "DN-$it" }

    // Without a usable serial the device id is shown without hyphens, uppercased and cut to its
    // last eight characters; "1234-5678-9abc" gives "D3-56789ABC".
    val fallbackId = deviceId?.takeIf { it.isNotBlank() }?.replace("-", "")?.uppercase()
    return when {
        fallbackId == null -> "D3 Sensor"
        fallbackId.length >= 8 -> "D3-${fallbackId.takeLast(8)}"
        else -> "D3-$fallbackId"
    }
}

fun formatFactoryCode(code: Int?): String? {
    // Zero, negative or null give null; values are padded but not cut, so 7 gives "0007" and 12345
    // gives "12345".
    val safeCode = code?.takeIf { it > 0 } ?: return null
    return String.format(Locale.US, "%04d", safeCode)
}

fun normalizeFactoryCode(code: String?): String? {
    val digits = code?.trim().orEmpty().filter { it.isDigit() }
    if (digits.isBlank()) return null
    // Keeps only the last four digits and left-pads them; "FC 01234" gives "1234" and "7" gives
    // "0007".
    val lastFour = digits.takeLast(4)
    return lastFour.padStart(4, '0')
}

internal fun shouldPreservePairingSerialIdentity(
    isPairingFlowActive: Boolean,
    preferredCurrentSerial: String?,
    incomingSerial: String?,
): Boolean {
    // Outside a pairing flow an incoming serial is never held back.
    if (!isPairingFlowActive) return false
    val preserved = normalizeD3SerialIdentity(preferredCurrentSerial)
    val incoming = normalizeD3SerialIdentity(incomingSerial)
    // Both identities must be known and differ; an unknown side lets the incoming serial through.
    return preserved != null && incoming != null && preserved != incoming
}

/** True for the labels of a running sensor (see [deriveSensorStatusLabel]): connected or warming up. */
internal fun isLiveSensorStatus(statusLabel: String?): Boolean =
    statusLabel.equals("Connected", ignoreCase = true) || statusLabel.equals("Warming up", ignoreCase = true)

/**
 * Checks run in order, so any status containing "warm" is labelled warming up before the exact
 * matches are tried.
 */
internal fun deriveSensorStatusLabel(rawStatus: String?): String {
    val status = rawStatus?.trim().orEmpty()
    return when {
        status.isBlank() -> "No sensor"
        status.lowercase(Locale.ROOT).contains("warm") -> "Warming up"
        status.lowercase(Locale.ROOT).contains("polarization") -> "Warming up"
        status.lowercase(Locale.ROOT) == "active" -> "Connected"
        status.lowercase(Locale.ROOT) == "activated" -> "Connected"
        status.lowercase(Locale.ROOT) == "reconnecting" -> "Reconnecting"
        status.lowercase(Locale.ROOT) == "disconnected" -> "Disconnected"
        // Only the hyphenated form reaches this label; "RePairRequired" falls through and is
        // returned as given.
        status.lowercase(Locale.ROOT).contains("re-pair") -> "Re-pair required"
        status.lowercase(Locale.ROOT) == "expired" -> "Expired"
        status.lowercase(Locale.ROOT) == "fault" -> "Fault"
        else -> rawStatus ?: "No sensor"
    }
}

fun isExpiredSensorState(rawStatus: String?, expiresAt: String?): Boolean {
    // An Expired label decides alone, without parsing the expiry time.
    if (deriveSensorStatusLabel(rawStatus) == "Expired") return true
    val expiryUtc = expiresAt?.let(AppDateTime::parseApiUtc) ?: return false
    // Uses the server-derived clock, and an expiry equal to now already counts as expired; an
    // unparseable expiry means not expired.
    return expiryUtc.time <= ServerTimeProvider.trustedCurrentTimeMillis()
}

fun expiredSensorDisposalMessage(rawStatus: String?, expiresAt: String?): String? =
    if (isExpiredSensorState(rawStatus, expiresAt)) {
        "Sensor expired. Remove it safely and throw it in the trash (medical waste)."
    } else {
        null
    }

internal fun String?.isRePairRequiredStatus(): Boolean =
    this?.trim()?.lowercase(Locale.ROOT)?.let { it.contains("re-pair") || it.contains("repair") } == true

internal fun isWarmupLifecycleStatus(status: String?): Boolean {
    val normalized = status?.trim()?.lowercase(Locale.ROOT).orEmpty()
    // Null or blank gives false; "WarmingUp" and "Polarization" both count.
    return normalized.contains("warm") || normalized.contains("polarization")
}

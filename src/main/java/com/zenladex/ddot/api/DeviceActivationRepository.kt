/*
 * Binds a D3 sensor to the signed-in primary profile. It either reuses a session that already
 * exists or asks the backend to start a new one, and it also provisions, fetches, confirms, backs
 * up and restores the sensor's 4-digit password. The activation entry points first look for a
 * reusable session, searching the local inventory and then the backend device list. On a hit they
 * hand off to D3ExistingSensorFlow; on a miss they call activate, which posts the request and then
 * updates SensorStatusStore and D3SensorInventoryStore. Every backend call needs the primary
 * profile id, and each method handles a missing id in its own way.
 */
package com.zenladex.ddot.api

import android.content.Context
import android.util.Log

import com.zenladex.ddot.AppDateTime
import com.zenladex.ddot.D3CachedSensorOwner
import com.zenladex.ddot.D3ExistingSensorFlow
import com.zenladex.ddot.D3SecretCrypto
import com.zenladex.ddot.D3SensorInventoryStore
import com.zenladex.ddot.SensorStatusStore
import com.zenladex.ddot.d3SensorIdentityVariants
import com.zenladex.ddot.api.models.D3PasswordConfirmRequest
import com.zenladex.ddot.api.models.D3PasswordProvisionRequest
import com.zenladex.ddot.api.models.DeviceActivateRequest
import com.zenladex.ddot.api.models.DeviceActivateResponse
import com.zenladex.ddot.api.models.DeviceDto
import com.zenladex.ddot.api.models.DeviceSessionSelection
import com.zenladex.ddot.api.models.PairingStatusRequest
import com.zenladex.ddot.api.models.SecretBackupRequest
import com.zenladex.ddot.api.models.SecretRestoreRequest
import com.zenladex.ddot.api.models.isReconnectableLifecycleStatus
import com.zenladex.ddot.api.models.preferredExistingSensorSelection
import com.zenladex.ddot.api.services.DeviceApiService
import com.zenladex.ddot.logging.D3DiagnosticLogger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import retrofit2.HttpException

/**
 * Process-wide singleton obtained through get; the constructor is private so every caller shares
 * the same store and logger instances.
 */
class DeviceActivationRepository private constructor(
    context: Context
) {
    /**
     * Only the application context is kept, so the singleton does not hold on to whichever
     * Activity or Service first called get.
     */
    private val appContext = context.applicationContext
    private val diagnosticLogger = D3DiagnosticLogger.get(appContext)
    private val authRepository = AuthRepository.get(appContext)
    private val sensorStatusStore = SensorStatusStore.get(appContext)
    private val sensorInventoryStore = D3SensorInventoryStore.get(appContext)
    /**
     * Built over the same status and inventory store instances this class writes, so both paths
     * see one shared local state.
     */
    private val existingSensorFlow = D3ExistingSensorFlow(sensorStatusStore, sensorInventoryStore)
    private val secretCrypto = D3SecretCrypto.get(appContext)
    /**
     * Read from ApiClient on every access instead of being captured once, so a rebuilt client is
     * picked up without recreating this singleton.
     */
    private val service: DeviceApiService
        get() = ApiClient.deviceService

    /**
     * Lets a caller run the lookup early. It can then pass the result back as
     * cachedReusableSession with existingSessionLookupAlreadyPerformed = true, so activation does
     * not repeat the work. A ForeignOwnerSensorException from the lookup propagates to the caller.
     */
    suspend fun findReusableSessionForSerial(serialNumber: String, bleIdentifier: String? = null): DeviceSessionSelection? =
        findExistingActiveSession(serialNumber, bleIdentifier)

    suspend fun activateWithSerialNumber(
        serialNumber: String,
        cachedReusableSession: DeviceSessionSelection? = null,
        /** True when [cachedReusableSession] came from [findReusableSessionForSerial] in this flow (including miss). */
        existingSessionLookupAlreadyPerformed: Boolean = false
    ): DeviceActivateResponse {
        // A cached session wins. Otherwise a fresh lookup runs only if the caller has not already
        // done one, because a recorded miss would only come back as null again. This lookup
        // matches by serial only, since BLE is passed as null.
        val lookupSession = cachedReusableSession
            ?: if (existingSessionLookupAlreadyPerformed) null else findExistingActiveSession(serialNumber, null)
        if (lookupSession != null) {
            // A reusable session means no new activation request is posted; the existing one is
            // bound instead.
            return rememberExistingSession(lookupSession, serialNumber, requestedBleIdentifier = null)
        }
        // Server time is read here only to compute the 14-day expiry. activate reads it again for
        // activatedAt, so the two timestamps can differ slightly.
        val now = ServerTimeProvider.now()
        return activate(
            activationMethod = "SN",
            serialNumber = serialNumber,
            qrPayload = null,
            bleIdentifier = null,
            activationSource = "MANUAL",
            expiresAt = isoDateTime(expiresInDays(now, 14))
        )
    }

    suspend fun activateWithQrPayload(
        serialNumber: String,
        qrPayload: String,
        cachedReusableSession: DeviceSessionSelection? = null,
        existingSessionLookupAlreadyPerformed: Boolean = false
    ): DeviceActivateResponse {
        // Same decision as in activateWithSerialNumber: cached selection first, then a serial-only
        // lookup unless a miss was already recorded.
        val lookupSession = cachedReusableSession
            ?: if (existingSessionLookupAlreadyPerformed) null else findExistingActiveSession(serialNumber, null)
        if (lookupSession != null) {
            Log.d(
                "DeviceActivationRepository",
                "Reusing existing active session for QR activation serial=$serialNumber deviceId=${lookupSession.device.deviceId} sessionId=${lookupSession.session.sessionId}"
            )
            return rememberExistingSession(lookupSession, serialNumber, requestedBleIdentifier = null)
        }
        val now = ServerTimeProvider.now()
        // The QR payload is sent as given, alongside the serial, with method "QR" and source
        // "MANUAL".
        return activate(
            activationMethod = "QR",
            serialNumber = serialNumber,
            qrPayload = qrPayload,
            bleIdentifier = null,
            activationSource = "MANUAL",
            expiresAt = isoDateTime(expiresInDays(now, 14))
        )
    }

    suspend fun activateWithBle(
        serialNumber: String,
        bleIdentifier: String
    ): DeviceActivateResponse {
        // Unlike the SN and QR paths, this always runs a fresh lookup and includes the BLE
        // identifier, so a device can match by serial variant or by BLE address.
        findExistingActiveSession(serialNumber, bleIdentifier)?.let { lookupSession ->
            return rememberExistingSession(lookupSession, serialNumber, bleIdentifier)
        }
        val now = ServerTimeProvider.now()
        // BLE activations send the integer 1 as activationSource, while the SN and QR paths send
        // the string "MANUAL". This is why activate accepts Any?.
        return activate(
            activationMethod = "ble",
            serialNumber = serialNumber,
            qrPayload = null,
            bleIdentifier = bleIdentifier,
            activationSource = 1,
            expiresAt = isoDateTime(expiresInDays(now, 14))
        )
    }

    /**
     * BLE activation without the existing-session lookup: always posts a new activation.
     */
    suspend fun activateBleAsNewSensor(
        serialNumber: String,
        bleIdentifier: String
    ): DeviceActivateResponse {
        // Diagnostic start and success events bracket the call. A thrown activation error skips
        // the success event and propagates.
        diagnosticLogger.info(
            "activation",
            "activateBleAsNewSensor_start",
            mapOf("ble" to bleIdentifier)
        )
        val now = ServerTimeProvider.now()
        return activate(
            activationMethod = "ble",
            serialNumber = serialNumber,
            qrPayload = null,
            bleIdentifier = bleIdentifier,
            activationSource = 1,
            expiresAt = isoDateTime(expiresInDays(now, 14))
        ).also { activated ->
            diagnosticLogger.info(
                "activation",
                "activateBleAsNewSensor_ok",
                mapOf("deviceId" to activated.deviceId.orEmpty(), "sessionId" to activated.sessionId.orEmpty())
            )
        }
    }

    /** Same binding steps as [activateWithBle] when [findExistingActiveSession] already found a row. */
    suspend fun bindExistingOwnedSensorAfterBle(
        selection: DeviceSessionSelection,
        serialNumber: String,
        bleIdentifier: String?
    ): DeviceActivateResponse {
        diagnosticLogger.info(
            "activation",
            "bindExistingOwnedSensorAfterBle",
            mapOf(
                "deviceId" to selection.device.deviceId.orEmpty(),
                "sessionId" to selection.session.sessionId.orEmpty()
            )
        )
        // No lookup runs here. The caller supplies a selection it already obtained, and the BLE
        // identifier may be null.
        return rememberExistingSession(selection, serialNumber, bleIdentifier)
    }

    /**
     * Looks up an existing active session for the sensor and binds it.
     * Returns null when no reusable session is found.
     */
    suspend fun bindReconnectSessionFromInventoryLookup(
        serialNumber: String,
        bleIdentifier: String?
    ): DeviceActivateResponse? {
        // A miss is logged and returns null rather than throwing. A ForeignOwnerSensorException
        // raised inside the lookup still propagates.
        val selection = findExistingActiveSession(serialNumber, bleIdentifier) ?: run {
            diagnosticLogger.info(
                "activation",
                "bindReconnectSessionFromInventoryLookup_miss",
                mapOf("ble" to bleIdentifier.orEmpty())
            )
            return null
        }
        diagnosticLogger.info(
            "activation",
            "bindReconnectSessionFromInventoryLookup_hit",
            mapOf(
                "deviceId" to selection.device.deviceId.orEmpty(),
                "sessionId" to selection.session.sessionId.orEmpty()
            )
        )
        return rememberExistingSession(selection, serialNumber, bleIdentifier)
    }

    /**
     * Asks the backend to provision the D3 password for the activated session.
     *
     * Returns [ProvisionPasswordResult.Unavailable] if no valid 4-digit password is returned (caller should stop).
     */
    suspend fun provisionPassword(
        deviceId: String,
        sessionId: String?,
        serialNumber: String?,
        qrPayload: String?,
        bleIdentifier: String?
    ): ProvisionPasswordResult {
        // Without a primary profile nothing is sent and the result is Unavailable.
        val profileId = authRepository.getPrimaryProfileId()
            ?: return ProvisionPasswordResult.Unavailable
        // A non-blank QR payload switches to the QR flow. There the serial is withheld from the
        // request and "qr-minimal" takes its place in the idempotency key.
        val qrFlow = !qrPayload.isNullOrBlank()
        val serialHint = if (qrFlow) null else serialNumber
        // Non-blank parts are joined with "|". For example, deviceId "d1", sessionId "s1", no BLE
        // and serial "ABC" give "d1|s1|ABC", and the same ids in QR flow give "d1|s1|qr-minimal".
        // Identical inputs always produce the same key. If every part is blank, the key becomes
        // null.
        val provisionNonce = listOfNotNull(
            deviceId.takeIf { it.isNotBlank() },
            sessionId?.takeIf { it.isNotBlank() },
            bleIdentifier?.takeIf { it.isNotBlank() },
            if (qrFlow) "qr-minimal" else serialHint?.takeIf { it.isNotBlank() }
        ).joinToString("|").ifBlank { null }
        Log.d(
            "DeviceActivationRepository",
            "Provisioning D3 password deviceId=$deviceId sessionId=$sessionId ble=$bleIdentifier qrFlow=$qrFlow serialHint=${serialHint != null}"
        )
        return try {
            val response = service.provisionD3Password(
                deviceId = deviceId,
                request = D3PasswordProvisionRequest(
                    profileId,
                    sessionId,
                    serialHint,
                    null,
                    bleIdentifier,
                    idempotencyKey = provisionNonce
                )
            )
            // A null password, or one that is not exactly four digits, is reported as Unavailable,
            // the same as a failed call.
            response.d3Password
                ?.takeIf { isValidD3Password(it) }
                ?.let { ProvisionPasswordResult.Success(it) }
                ?: ProvisionPasswordResult.Unavailable
        } catch (error: Throwable) {
            // Every failure, including HTTP errors of any code, collapses to Unavailable; this
            // result type has no separate missing or auth case.
            ProvisionPasswordResult.Unavailable
        }
    }

    /**
     * Fetches the provisioned D3 password from the backend; a 404 means none was provisioned.
     */
    suspend fun fetchServerPasswordDetailed(deviceId: String): FetchServerPasswordResult {
        val profileId = authRepository.getPrimaryProfileId()
            ?: return FetchServerPasswordResult.Unavailable
        return try {
            val response = service.fetchD3Password(deviceId, profileId)
            // A successful response whose password is null or not four digits is reported as
            // Unavailable, not as MissingProvisionedPassword.
            response.d3Password
                ?.takeIf { isValidD3Password(it) }
                ?.let { FetchServerPasswordResult.Success(it) }
                ?: FetchServerPasswordResult.Unavailable
        } catch (error: HttpException) {
            // 404 means no password was provisioned and 401 an expired account session; every other
            // HTTP code is Unavailable.
            if (error.code() == 404) {
                FetchServerPasswordResult.MissingProvisionedPassword
            } else if (error.code() == 401) {
                FetchServerPasswordResult.AuthFailed
            } else {
                FetchServerPasswordResult.Unavailable
            }
        } catch (error: Throwable) {
            FetchServerPasswordResult.Unavailable
        }
    }

    suspend fun confirmVerifiedPassword(deviceId: String, sessionId: String) {
        val profileId = authRepository.getPrimaryProfileId() ?: return
        // The response and any failure are discarded, so confirmation is best effort and never
        // reaches the caller. A missing profile also returns silently.
        runCatching {
            service.confirmD3Password(
                deviceId = deviceId,
                request = D3PasswordConfirmRequest(
                    profileId = profileId,
                    sessionId = sessionId,
                    reportedAt = isoDateTime(ServerTimeProvider.now())
                )
            )
        }
    }

    private suspend fun findExistingActiveSession(
        requestedSerialNumber: String,
        requestedBleIdentifier: String?
    ): DeviceSessionSelection? {
        // The requested serial's identity variants are computed once here and reused for every
        // backend candidate.
        val requestedVariants = d3SensorIdentityVariants(requestedSerialNumber)
        val profileId = authRepository.getPrimaryProfileId() ?: return null
        // A local inventory hit returns straight away, without a network call. It also skips the
        // lifecycle check that backend results go through further down.
        sensorInventoryStore.findSelection(
            profileId = profileId,
            requestedSerialNumber = requestedSerialNumber,
            requestedBleIdentifier = requestedBleIdentifier
        )?.let { cached ->
            Log.d(
                "DeviceActivationRepository",
                "Using local inventory hit for requestedSerial=$requestedSerialNumber requestedBle=$requestedBleIdentifier deviceId=${cached.device.deviceId} sessionId=${cached.session.sessionId}"
            )
            return cached
        }
        // Any failure while listing devices or caching them yields an empty match list. An offline
        // lookup therefore continues as "no matches" and still reaches the foreign-owner check.
        val matches = runCatching {
            val devices = service.listDevices(profileId = profileId, includeSessions = true).devices
            // The full device list for the profile is cached before filtering, so later inventory
            // lookups can hit without the network.
            sensorInventoryStore.cacheDevices(profileId, devices)
            devices.filter { dto ->
                val match = matchesRequestedSensor(dto, requestedVariants, requestedBleIdentifier)
                Log.d(
                    "DeviceActivationRepository",
                    "Existing-session candidate deviceId=${dto.deviceId} serial=${dto.serialNumber} ble=${dto.bleIdentifier} requestedVariants=$requestedVariants deviceVariants=${d3SensorIdentityVariants(dto.serialNumber)} requestedBle=$requestedBleIdentifier matches=$match"
                )
                match
            }
        }.getOrElse { emptyList() }
        // When several devices match, preferredExistingSensorSelection picks the candidate; null
        // means none is usable.
        val reusable = preferredExistingSensorSelection(matches)
        if (reusable == null) {
            // Only when nothing reusable exists under this profile is the local inventory checked
            // for the same sensor under another profile.
            val cachedOther = sensorInventoryStore.findForeignOwner(
                currentProfileId = profileId,
                requestedSerialNumber = requestedSerialNumber,
                requestedBleIdentifier = requestedBleIdentifier
            )
            if (cachedOther != null) {
                Log.w(
                    "DeviceActivationRepository",
                    "Ownership block from local inventory requestedSerial=$requestedSerialNumber requestedBle=$requestedBleIdentifier ownerProfile=${cachedOther.profileId} deviceId=${cachedOther.selection.device.deviceId}"
                )
                diagnosticLogger.warn(
                    "activation",
                    "foreign_owner_from_inventory",
                    mapOf(
                        "ownerProfileId" to cachedOther.profileId,
                        "deviceId" to cachedOther.selection.device.deviceId.orEmpty()
                    )
                )
                // Thrown instead of returning null, so callers abort rather than activating a
                // sensor that the local inventory records under another profile.
                throw ForeignOwnerSensorException(cachedOther)
            }
            Log.d(
                "DeviceActivationRepository",
                "No reusable existing session found for requestedSerial=$requestedSerialNumber requestedBle=$requestedBleIdentifier matches=${matches.size}"
            )
            return null
        }
        // A matching session whose lifecycle is not reconnectable is treated as a miss, so the
        // caller goes on to post a new activation.
        if (!reusable.session.isReconnectableLifecycleStatus()) {
            Log.d(
                "DeviceActivationRepository",
                "Existing session selection rejected because lifecycle is not reconnectable deviceId=${reusable.device.deviceId} sessionId=${reusable.session.sessionId} status=${reusable.session.status}"
            )
            return null
        }
        Log.d(
            "DeviceActivationRepository",
            "Selected reusable existing session deviceId=${reusable.device.deviceId} sessionId=${reusable.session.sessionId} status=${reusable.session.status} activatedAt=${reusable.session.activatedAt} expiresAt=${reusable.session.expiresAt}"
        )
        return reusable
    }

    /**
     * Reports the activated pairing state and warmup duration to the backend.
     * Skipped when ids or the profile are missing; failures are only logged.
     */
    suspend fun reportWarmupPairingStatus(
        deviceId: String,
        sessionId: String,
        sensorRunningStatus: Int,
        sessionStartedAt: String?
    ) {
        // Blank ids return before the profile is read, so nothing is logged for that case.
        if (deviceId.isBlank() || sessionId.isBlank()) return
        val profileId = authRepository.getPrimaryProfileId()
            ?: run {
                Log.w("DeviceActivationRepository", "pairing-status skipped: missing profile_id")
                return
            }
        val now = ServerTimeProvider.now()
        // Sends "ACTIVATED" stamped with server time, and the warmup duration both as 60 minutes
        // and as 3600 seconds.
        try {
            service.pairingStatus(
                deviceId = deviceId,
                request = PairingStatusRequest(
                    profileId,
                    sessionId,
                    "ACTIVATED",
                    null,
                    isoDateTime(now),
                    sensorRunningStatus,
                    sessionStartedAt,
                    WARMUP_PAIRING_DURATION_MINUTES,
                    WARMUP_PAIRING_DURATION_SECONDS,
                )
            )
            Log.d(
                "DeviceActivationRepository",
                "pairing-status ok deviceId=$deviceId sensorRunningStatus=$sensorRunningStatus sessionStartedAt=$sessionStartedAt"
            )
        } catch (e: HttpException) {
            Log.w("DeviceActivationRepository", "pairing-status HTTP ${e.code()} deviceId=$deviceId", e)
        } catch (e: Throwable) {
            Log.w("DeviceActivationRepository", "pairing-status failed deviceId=$deviceId", e)
        }
    }

    suspend fun backupPassword(
        deviceId: String,
        password: String
    ): Boolean {
        val profileId = authRepository.getPrimaryProfileId() ?: return false
        Log.d(
            "DeviceActivationRepository",
            "secret-backup attempt deviceId=$deviceId profileId=$profileId secretType=D3_PASSWORD"
        )
        // An encryption failure is logged and returns false before any network call.
        val encryptedSecret = runCatching {
            secretCrypto.encryptToBase64(password)
        }.onFailure { error ->
            Log.w("DeviceActivationRepository", "secret-backup encryption failed deviceId=$deviceId", error)
        }.getOrNull() ?: return false
        // Errors thrown by this call are not caught here and reach the caller, unlike in
        // restorePasswordDetailed.
        val response = service.secretBackup(
            deviceId = deviceId,
            request = SecretBackupRequest(
                profileId = profileId,
                secretType = "D3_PASSWORD",
                encryptedSecret = encryptedSecret
            )
        )
        // Either flag set to true counts as success; null in both counts as failure.
        val success = response.acknowledged == true || response.success == true
        if (success) {
            Log.d(
                "DeviceActivationRepository",
                "secret-backup success deviceId=$deviceId profileId=$profileId secretType=D3_PASSWORD"
            )
        } else {
            Log.w(
                "DeviceActivationRepository",
                "secret-backup failed deviceId=$deviceId profileId=$profileId secretType=D3_PASSWORD"
            )
        }
        return success
    }

    suspend fun restorePasswordDetailed(deviceId: String): RestorePasswordResult {
        val profileId = authRepository.getPrimaryProfileId()
            ?: return RestorePasswordResult.Unavailable
        return try {
            val response = service.secretRestore(
                deviceId = deviceId,
                request = SecretRestoreRequest(
                    profileId = profileId,
                    restoreReason = "local_secret_missing"
                )
            )
            // A missing ciphertext or a failed decryption both map to Unavailable rather than
            // MissingBackup.
            val encryptedSecret = response.encryptedSecret ?: return RestorePasswordResult.Unavailable
            val decrypted = secretCrypto.decryptFromBase64(encryptedSecret) ?: return RestorePasswordResult.Unavailable
            // The same four-digit check as isValidD3Password is applied to the decrypted text, so
            // a backup that decrypts to anything else is Unavailable.
            decrypted.takeIf { it.length == 4 && it.all(Char::isDigit) }
                ?.let { RestorePasswordResult.Success(it) }
                ?: RestorePasswordResult.Unavailable
        } catch (error: HttpException) {
            // Both 404 and 403 are treated as no backup existing for this profile.
            if (error.code() == 404 || error.code() == 403) {
                RestorePasswordResult.MissingBackup
            } else if (error.code() == 401) {
                RestorePasswordResult.AuthFailed
            } else {
                RestorePasswordResult.Unavailable
            }
        } catch (error: Throwable) {
            RestorePasswordResult.Unavailable
        }
    }

    suspend fun restorePassword(deviceId: String): String? {
        // Flattens the detailed result so that everything except Success becomes null. Because the
        // when is exhaustive over the sealed class, adding a subtype forces this mapping to be
        // updated.
        return when (val result = restorePasswordDetailed(deviceId)) {
            is RestorePasswordResult.Success -> result.password
            is RestorePasswordResult.MissingBackup,
            is RestorePasswordResult.Unavailable,
            is RestorePasswordResult.AuthFailed -> null
        }
    }

    private suspend fun activate(
        activationMethod: String,
        serialNumber: String,
        qrPayload: String?,
        bleIdentifier: String?,
        activationSource: Any?,
        expiresAt: String? = null
    ): DeviceActivateResponse {
        // Unlike the other methods, which return a fallback, activation without a profile throws,
        // and the exception reaches the activateWith* caller.
        val profileId = authRepository.getPrimaryProfileId()
            ?: throw IllegalStateException("Profile not found.")
        val now = ServerTimeProvider.now()
        val response = service.activateDevice(
            request = DeviceActivateRequest(
                profileId = profileId,
                activationMethod = activationMethod,
                serialNumber = serialNumber,
                deviceModel = "D3",
                activationSource = activationSource,
                activatedAt = isoDateTime(now),
                expiresAt = expiresAt,
                qrPayload = qrPayload,
                bleIdentifier = bleIdentifier,
                appPlatform = "android",
                appVersion = appVersionName(),
                timezoneOffset = AppDateTime.appTimeZoneOffsetMinutes(now.time)
            )
        )
        // Local stores are written only after activateDevice returns. A thrown request error
        // leaves them unchanged.
        sensorStatusStore.updateFromActivate(
            deviceId = response.deviceId,
            bleIdentifier = bleIdentifier,
            sessionId = response.sessionId,
            status = response.status,
            serialNumber = serialNumber,
            warmupStartAt = response.warmupStartAt,
            warmupRemainingSeconds = response.warmupRemainingSeconds,
            expiresAt = response.expiresAt
        )
        // The anchor prefers the server's warmupStartAt and falls back to the local request time.
        // The inventory's activatedAt below uses the same rule, so the two agree.
        sensorStatusStore.rememberLocalActivationAnchor(response.warmupStartAt ?: isoDateTime(now))
        sensorInventoryStore.rememberActivation(
            profileId = profileId,
            serialNumber = serialNumber,
            bleIdentifier = bleIdentifier,
            deviceId = response.deviceId,
            sessionId = response.sessionId,
            status = response.status,
            activatedAt = response.warmupStartAt ?: isoDateTime(now),
            expiresAt = response.expiresAt
        )
        return response
    }

    private suspend fun rememberExistingSession(
        selection: DeviceSessionSelection,
        requestedSerialNumber: String,
        requestedBleIdentifier: String?
    ): DeviceActivateResponse {
        // profileId is passed through even when null; D3ExistingSensorFlow decides how to handle
        // that.
        return existingSensorFlow.bindExistingOwnedSensorFromBackendSelection(
            selection = selection,
            requestedSerialNumber = requestedSerialNumber,
            requestedBleIdentifier = requestedBleIdentifier,
            profileId = authRepository.getPrimaryProfileId()
        )
    }

    private fun appVersionName(): String {
        return runCatching {
            // A failed package lookup or a null versionName both fall back to "1.0.0".
            appContext.packageManager.getPackageInfo(appContext.packageName, 1).versionName ?: "1.0.0"
        }.getOrDefault("1.0.0")
    }

    private fun matchesRequestedSensor(
        dto: DeviceDto,
        requestedSerialVariants: Set<String>,
        requestedBleIdentifier: String?
    ): Boolean {
        // Matches when any identity variant of the device serial is among the requested variants.
        // An empty requested set never matches by serial.
        val matchesSerial = requestedSerialVariants.isNotEmpty() && d3SensorIdentityVariants(dto.serialNumber).any { it in requestedSerialVariants }
        // BLE counts only when both identifiers are non-blank and equal ignoring case, so "AA:BB"
        // matches "aa:bb". Either match alone is enough.
        val matchesBle = !requestedBleIdentifier.isNullOrBlank() &&
            !dto.bleIdentifier.isNullOrBlank() &&
            dto.bleIdentifier.equals(requestedBleIdentifier, ignoreCase = true)
        return matchesSerial || matchesBle
    }

    /**
     * Outcome of fetchServerPasswordDetailed. It separates HTTP 404 (nothing provisioned) and 401
     * (auth) from every other failure.
     */
    sealed class FetchServerPasswordResult {
        data class Success(val password: String) : FetchServerPasswordResult()
        data object MissingProvisionedPassword : FetchServerPasswordResult()
        data object Unavailable : FetchServerPasswordResult()
        data object AuthFailed : FetchServerPasswordResult()
    }

    /**
     * Outcome of restorePasswordDetailed. MissingBackup covers HTTP 404 and 403, and AuthFailed
     * covers 401.
     */
    sealed class RestorePasswordResult {
        data class Success(val password: String) : RestorePasswordResult()
        data object MissingBackup : RestorePasswordResult()
        data object Unavailable : RestorePasswordResult()
        data object AuthFailed : RestorePasswordResult()
    }

    /**
     * Only two outcomes; provisionPassword maps every failure to Unavailable.
     */
    sealed class ProvisionPasswordResult {
        data class Success(val password: String) : ProvisionPasswordResult()
        data object Unavailable : ProvisionPasswordResult()
    }

    /**
     * Carries the cached owner record, so a caller can tell which local profile holds the sensor.
     */
    class ForeignOwnerSensorException(
        val cachedOwner: D3CachedSensorOwner
    ) : IllegalStateException(
        "This sensor appears to be linked to another profile on this phone. Open that profile or re-pair the sensor before continuing."
    )

    companion object {
        /**
         * Both constants describe the same one-hour warmup, once in minutes and once in seconds,
         * for the two fields of PairingStatusRequest.
         */
        private const val WARMUP_PAIRING_DURATION_MINUTES = 60
        private const val WARMUP_PAIRING_DURATION_SECONDS = 60 * 60

        /**
         * Volatile plus the synchronized re-check in get ensure at most one instance is created
         * and every thread sees it once published.
         */
        @Volatile
        private var instance: DeviceActivationRepository? = null

        /**
         * Only the first caller's context is used; later calls return the existing instance
         * regardless of the context they pass.
         */
        fun get(context: Context): DeviceActivationRepository {
            return instance ?: synchronized(this) {
                instance ?: DeviceActivationRepository(context).also { instance = it }
            }
        }

        /**
         * A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
         * output is UTC with milliseconds and a literal trailing Z.
         */
        private fun isoDateTime(date: Date): String {
            return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(date)
        }

        /**
         * The Long literals keep the arithmetic in Long. For 14 days this gives 14 × 86,400,000 =
         * 1,209,600,000 ms added to the given time.
         */
        private fun expiresInDays(date: Date, days: Int): Date = Date(date.time + days * 24L * 60L * 60L * 1000L)

        /**
         * Exactly four characters, each a digit. Char.isDigit also accepts non-ASCII Unicode
         * digits.
         */
        private fun isValidD3Password(value: String): Boolean {
            return value.length == 4 && value.all(Char::isDigit)
        }
    }
}

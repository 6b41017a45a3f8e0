/*
 * Reconciles the locally stored sensor with the backend device list and the cached inventory for
 * the primary profile, then writes the chosen device and session back into the sensor status
 * store. refreshStoredDeviceStatus is the main path: it may first promote a better sensor, then
 * matches candidates by serial variants or BLE identifier, prefers those over a direct device
 * lookup, and records the result. promoteValidStoredSensorIfNeeded tries the cached inventory
 * before a network list, and both of its success paths finish in resolveDeviceDetailWithBle to
 * fill in a BLE identifier. Network failures are caught and treated as empty or missing results,
 * except in listDevicesForCurrentProfile, which lets them propagate.
 */
package com.zenladex.ddot.api

import android.content.Context
import com.zenladex.ddot.D3SensorInventoryStore
import com.zenladex.ddot.SensorStatusStore
import com.zenladex.ddot.api.models.DeviceDto
import com.zenladex.ddot.api.models.isExpiredLifecycleSession
import com.zenladex.ddot.api.models.preferredExistingSensorSelection
import com.zenladex.ddot.api.models.preferredExistingSession
import com.zenladex.ddot.d3SensorIdentityVariants

/**
 * Only the application context is read during construction, so the process-wide instance from get
 * keeps no reference to the caller's context.
 */
class DeviceRepository private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val authRepository = AuthRepository.get(appContext)
    private val sensorStatusStore = SensorStatusStore.get(appContext)
    private val sensorInventoryStore = D3SensorInventoryStore.get(appContext)

    /**
     * A getter rather than a stored value, so each call uses whatever deviceService ApiClient
     * holds at that moment.
     */
    private val service get() = ApiClient.deviceService

    /**
     * Returns the device chosen for the stored sensor, with its BLE identifier filled in, or null
     * when nothing usable is found.
     */
    suspend fun refreshStoredDeviceStatus(deviceId: String?): DeviceDto? {
        var resolvedDeviceId = deviceId
        if (!sensorStatusStore.hasReconnectableStoredSensor()) {
            // Promotion only updates the stored sensor here; reconciliation continues below.
            promoteValidStoredSensorIfNeeded()
        }
        // When the stored sensor is expired and promotion succeeds, the promoted device is
        // returned at once and the matching below is skipped.
        if (sensorStatusStore.isStoredSensorExpired()) {
            promoteValidStoredSensorIfNeeded()?.let { return it }
        }
        // A reconnectable stored sensor's non-blank deviceId overrides the caller's argument for
        // the direct lookup.
        if (sensorStatusStore.hasReconnectableStoredSensor()) {
            sensorStatusStore.deviceId
                ?.takeIf { it.isNotBlank() && sensorStatusStore.deviceId != resolvedDeviceId }
                ?.also { resolvedDeviceId = it }
        }

        val requestedSerialVariants = d3SensorIdentityVariants(sensorStatusStore.bestKnownSerialNumber())
        val requestedBleIdentifier = sensorStatusStore.bleIdentifier
        val profileId = authRepository.getPrimaryProfileId()
        val cachedMatches = profileId?.let { sensorInventoryStore.cachedDevices(it) }
            ?.filter { dto -> matchesStoredSensor(dto, requestedSerialVariants, requestedBleIdentifier) }
            .orEmpty()
        // On success the cache is refreshed with the full list before filtering; on failure this
        // is empty and the cache is left untouched.
        val remoteListMatches = profileId?.let {
            runCatching {
                val devices = service.listDevices(it, includeSessions = true).devices
                sensorInventoryStore.cacheDevices(it, devices)
                devices.filter { dto -> matchesStoredSensor(dto, requestedSerialVariants, requestedBleIdentifier) }
            }.getOrDefault(emptyList())
        }.orEmpty()
        // Remote entries come first, so a duplicate deviceId keeps the remote copy. Entries
        // with a null deviceId are kept apart.
        val candidateMatches = (remoteListMatches + cachedMatches)
            .distinctBy { it.deviceId ?: it }
        val preferredCandidate = preferredExistingSensorSelection(candidateMatches)
        // The direct lookup runs only for a non-blank id, and a failed call yields null.
        val deviceResult = resolvedDeviceId
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { service.getDevice(it, includeSessions = true) } }
            ?.getOrNull()
        val existingSession = deviceResult?.preferredExistingSession()
        // Reached when nothing in the inventory matched but the device lookup returned a device
        // that has no usable session.
        if (preferredCandidate == null && deviceResult != null && existingSession == null) {
            // No usable session: record the most recent expired one, if any.
            val expiredSession = buildList {
                deviceResult.latestSession?.let(::add)
                addAll(deviceResult.sessions.orEmpty())
            }.filter { it.isExpiredLifecycleSession() }
                .maxByOrNull { it.expiresAt ?: it.activatedAt ?: "" }
            expiredSession?.let {
                sensorStatusStore.updateFromDeviceSnapshot(
                    deviceId = deviceResult.deviceId,
                    bleIdentifier = deviceResult.bleIdentifier,
                    serialNumber = deviceResult.serialNumber,
                    status = it.status ?: "Expired",
                    sessionId = null,
                    activatedAt = it.activatedAt,
                    expiresAt = it.expiresAt,
                )
            }
            // Returns null even after an expired session was recorded.
            return null
        }
        // A matched candidate wins over the direct lookup; for example, with no candidate but a
        // looked-up device D and its session S, D and S are used.
        val preferredDevice = preferredCandidate?.device ?: deviceResult ?: return null
        val preferredSession = preferredCandidate?.session ?: existingSession
        // Uses the chosen device's non-blank BLE identifier, otherwise the looked-up device's,
        // otherwise null.
        val resolvedBleIdentifier = preferredDevice.bleIdentifier
            ?.takeIf { it.isNotBlank() }
            ?: deviceResult?.bleIdentifier?.takeIf { it.isNotBlank() }

        profileId?.let {
            sensorInventoryStore.mergeBleIdentifier(
                profileId = it,
                deviceId = preferredDevice.deviceId,
                serialNumber = preferredDevice.serialNumber,
                bleIdentifier = resolvedBleIdentifier,
            )
        }
        sensorStatusStore.updateFromDeviceSnapshot(
            deviceId = preferredDevice.deviceId,
            bleIdentifier = resolvedBleIdentifier,
            serialNumber = preferredDevice.serialNumber,
            status = preferredSession?.status,
            sessionId = preferredSession?.sessionId,
            activatedAt = preferredSession?.activatedAt,
            expiresAt = preferredSession?.expiresAt,
        )
        // The copy happens only when the identifier came from the looked-up device, so the
        // returned DTO matches what was just stored.
        return if (resolvedBleIdentifier != null && resolvedBleIdentifier != preferredDevice.bleIdentifier) {
            preferredDevice.copy(bleIdentifier = resolvedBleIdentifier)
        } else {
            preferredDevice
        }
    }

    /**
     * Returns null when there is no profile, no selection, or shouldPromoteStoredSensor refuses;
     * otherwise stores the selection and returns its device.
     */
    suspend fun promoteValidStoredSensorIfNeeded(): DeviceDto? {
        val profileId = authRepository.getPrimaryProfileId() ?: return null
        // Both values are read once before any update, so the cached and remote decisions judge
        // the same pre-promotion state.
        val currentStoredExpired = sensorStatusStore.isStoredSensorExpired()
        val currentStoredDeviceId = sensorStatusStore.deviceId
        val cachedBestSelection = preferredExistingSensorSelection(
            sensorInventoryStore.cachedDevices(profileId),
        )
        if (cachedBestSelection != null &&
            shouldPromoteStoredSensor(
                currentStoredExpired = currentStoredExpired,
                currentStoredDeviceId = currentStoredDeviceId,
                candidateDeviceId = cachedBestSelection.device.deviceId,
            )
        ) {
            sensorStatusStore.updateFromDeviceSnapshot(
                deviceId = cachedBestSelection.device.deviceId,
                bleIdentifier = cachedBestSelection.device.bleIdentifier,
                serialNumber = cachedBestSelection.device.serialNumber,
                status = cachedBestSelection.session.status,
                sessionId = cachedBestSelection.session.sessionId,
                activatedAt = cachedBestSelection.session.activatedAt,
                expiresAt = cachedBestSelection.session.expiresAt,
            )
            // The cache path makes no list call; only resolveDeviceDetailWithBle's detail request
            // may reach the network.
            return resolveDeviceDetailWithBle(cachedBestSelection.device)
        }
        val devices = runCatching {
            service.listDevices(profileId, includeSessions = true).devices
        }.getOrDefault(emptyList())
        // An empty list, including one from a failed call, is not cached, so the existing
        // inventory survives.
        if (devices.isNotEmpty()) {
            sensorInventoryStore.cacheDevices(profileId, devices)
        }
        val bestSelection = preferredExistingSensorSelection(devices) ?: return null
        if (!shouldPromoteStoredSensor(
                currentStoredExpired = currentStoredExpired,
                currentStoredDeviceId = currentStoredDeviceId,
                candidateDeviceId = bestSelection.device.deviceId,
            )
        ) {
            return null
        }
        sensorStatusStore.updateFromDeviceSnapshot(
            deviceId = bestSelection.device.deviceId,
            bleIdentifier = bestSelection.device.bleIdentifier,
            serialNumber = bestSelection.device.serialNumber,
            status = bestSelection.session.status,
            sessionId = bestSelection.session.sessionId,
            activatedAt = bestSelection.session.activatedAt,
            expiresAt = bestSelection.session.expiresAt,
        )
        return resolveDeviceDetailWithBle(bestSelection.device)
    }

    /**
     * The fetched detail's non-blank BLE identifier is preferred over the passed device's; without
     * a profile the device is returned unchanged.
     */
    private suspend fun resolveDeviceDetailWithBle(device: DeviceDto): DeviceDto {
        val profileId = authRepository.getPrimaryProfileId() ?: return device
        val detailedDevice = device.deviceId
            ?.let { runCatching { service.getDevice(it, includeSessions = true) }.getOrNull() }
        val resolvedBleIdentifier = detailedDevice
            ?.bleIdentifier
            ?.takeIf { it.isNotBlank() }
            ?: device.bleIdentifier?.takeIf { it.isNotBlank() }

        if (!resolvedBleIdentifier.isNullOrBlank()) {
            sensorInventoryStore.mergeBleIdentifier(
                profileId = profileId,
                deviceId = device.deviceId,
                serialNumber = device.serialNumber,
                bleIdentifier = resolvedBleIdentifier,
            )
            // Session fields are read back from the store, so only identity and BLE identifier
            // change here; activatedAt is taken from warmupStartAt.
            sensorStatusStore.updateFromDeviceSnapshot(
                deviceId = device.deviceId,
                bleIdentifier = resolvedBleIdentifier,
                serialNumber = device.serialNumber,
                status = sensorStatusStore.status,
                sessionId = sensorStatusStore.sessionId,
                activatedAt = sensorStatusStore.warmupStartAt,
                expiresAt = sensorStatusStore.expiresAt,
            )
            return device.copy(bleIdentifier = resolvedBleIdentifier)
        }

        return device
    }

    /**
     * Promote when the stored sensor is expired or has no id; otherwise only for a non-blank
     * candidate id that differs, so stored "A" with candidate "A" or null gives false.
     */
    private fun shouldPromoteStoredSensor(
        currentStoredExpired: Boolean,
        currentStoredDeviceId: String?,
        candidateDeviceId: String?,
    ): Boolean {
        if (currentStoredExpired) return true
        if (currentStoredDeviceId.isNullOrBlank()) return true
        return !candidateDeviceId.isNullOrBlank() && currentStoredDeviceId != candidateDeviceId
    }

    /**
     * Throws IllegalStateException without a profile and lets network errors propagate; every
     * successful result, even an empty one, replaces the cache.
     */
    suspend fun listDevicesForCurrentProfile(includeSessions: Boolean = false): List<DeviceDto> {
        val profileId = authRepository.getPrimaryProfileId()
            ?: throw IllegalStateException("Profile not found.")
        return service.listDevices(profileId, includeSessions).devices.also {
            sensorInventoryStore.cacheDevices(profileId, it)
        }
    }

    /**
     * Either a shared serial variant or a case-insensitive BLE identifier match is enough; empty
     * variants and a blank requested identifier never match.
     */
    private fun matchesStoredSensor(
        dto: DeviceDto,
        requestedSerialVariants: Set<String>,
        requestedBleIdentifier: String?,
    ): Boolean {
        val serialMatches = requestedSerialVariants.isNotEmpty() &&
            d3SensorIdentityVariants(dto.serialNumber).any(requestedSerialVariants::contains)
        val bleMatches = !requestedBleIdentifier.isNullOrBlank() &&
            !dto.bleIdentifier.isNullOrBlank() &&
            dto.bleIdentifier.equals(requestedBleIdentifier, ignoreCase = true)
        return serialMatches || bleMatches
    }

    companion object {
        /**
         * Volatile makes the published instance visible across threads, so the unlocked first read
         * in get can skip synchronization.
         */
        @Volatile
        private var instance: DeviceRepository? = null

        fun get(context: Context): DeviceRepository {
            return instance ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from
                // building separate instances.
                instance ?: DeviceRepository(context).also { instance = it }
            }
        }
    }
}

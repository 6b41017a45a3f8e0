/*
 * Keeps a per-profile cache of D3 sensor devices in one private SharedPreferences file, storing
 * each profile's devices as a JSON list under a prefixed key. Every write goes through
 * cacheDevices, which drops entries whose validLifecycleCopy returns null before serializing, and
 * every read parses that JSON back. Lookups match a requested sensor by serial-number identity
 * variants or by BLE identifier, either within one profile or across the other cached profiles.
 * They return a selection only when its session status counts as reconnectable. Updates read a
 * profile's list, change one entry and write the whole list back.
 */
package com.zenladex.ddot

import android.content.Context
import android.content.SharedPreferences
import com.zenladex.ddot.api.models.DeviceDto
import com.zenladex.ddot.api.models.DeviceSessionDto
import com.zenladex.ddot.api.models.DeviceSessionSelection
import com.zenladex.ddot.api.models.isExpiredLifecycleSession
import com.zenladex.ddot.api.models.isReconnectableLifecycleStatus
import com.zenladex.ddot.api.models.preferredExistingSensorSelection
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class D3SensorInventoryStore private constructor(context: Context) {
    /**
     * The application context is used, so the singleton does not hold on to an Activity passed to
     * get.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun cacheDevices(profileId: String, devices: List<DeviceDto>) {
        // Filtering happens on every write, including the rewrites from rememberActivation and
        // mergeBleIdentifier. So entries that no longer produce a valid lifecycle copy disappear
        // from storage.
        val sanitized = devices.mapNotNull { it.validLifecycleCopy() }
        prefs.edit().putString(profileKey(profileId), gson.toJson(sanitized)).apply()
    }

    fun cachedDevices(profileId: String): List<DeviceDto> {
        // A missing key reads as an empty string, which yields an empty list. JSON that fails to
        // parse is caught by runCatching and also yields an empty list, so callers never see an
        // exception here.
        val raw = prefs.getString(profileKey(profileId), null).orEmpty()
        if (raw.isBlank()) return emptyList()
        val type = object : TypeToken<List<DeviceDto>>() {}.type
        return runCatching { gson.fromJson<List<DeviceDto>>(raw, type) }.getOrElse { emptyList() }
    }

    fun findSelection(
        profileId: String,
        requestedSerialNumber: String,
        requestedBleIdentifier: String?,
    ): DeviceSessionSelection? {
        val requestedVariants = d3SensorIdentityVariants(requestedSerialNumber)
        val selection = preferredExistingSensorSelection(
            cachedDevices(profileId).filter { device ->
                device.matchesRequestedSensor(requestedVariants, requestedBleIdentifier)
            },
        )
        // A match whose session is not reconnectable is discarded rather than falling back to
        // another device.
        return selection?.takeIf { it.session.isReconnectableLifecycleStatus() }
    }

    fun findForeignOwner(
        currentProfileId: String,
        requestedSerialNumber: String,
        requestedBleIdentifier: String?,
    ): D3CachedSensorOwner? {
        val requestedVariants = d3SensorIdentityVariants(requestedSerialNumber)
        // Profiles are scanned in the iteration order of prefs.all, which SharedPreferences does
        // not define. The lazy sequence stops at the first other profile that has a reconnectable
        // match.
        return cachedProfileIds()
            .asSequence()
            .filterNot { it == currentProfileId }
            .mapNotNull { profileId ->
                val selection = preferredExistingSensorSelection(
                    cachedDevices(profileId).filter { device ->
                        device.matchesRequestedSensor(requestedVariants, requestedBleIdentifier)
                    },
                )
                selection?.takeIf { it.session.isReconnectableLifecycleStatus() }
                    ?.let { D3CachedSensorOwner(profileId, it) }
            }
            .firstOrNull()
    }

    fun rememberActivation(
        profileId: String,
        serialNumber: String,
        bleIdentifier: String?,
        deviceId: String?,
        sessionId: String?,
        status: String?,
        activatedAt: String?,
        expiresAt: String?,
    ) {
        // Without a device id, nothing is recorded and nothing is removed.
        if (deviceId.isNullOrBlank()) return

        val nextDevices = cachedDevices(profileId).toMutableList()
        // The first entry matching by device id, by a likely serial match, or by a
        // case-insensitive BLE identifier is the one that gets replaced or removed.
        val index = nextDevices.indexOfFirst { device ->
            device.deviceId == deviceId ||
                d3SerialsLikelyMatch(device.serialNumber, serialNumber) ||
                (
                    !bleIdentifier.isNullOrBlank() &&
                        !device.bleIdentifier.isNullOrBlank() &&
                        device.bleIdentifier.equals(bleIdentifier, ignoreCase = true)
                    )
        }
        val session = DeviceSessionDto(
            sessionId = sessionId,
            status = status,
            activatedAt = activatedAt,
            expiresAt = expiresAt,
        )
        // An expired activation drops the cached device instead of storing it.
        if (session.isExpiredLifecycleSession()) {
            if (index >= 0) {
                nextDevices.removeAt(index)
                cacheDevices(profileId, nextDevices)
            }
            return
        }

        // A fresh DeviceDto replaces the old entry, so any fields of the previous entry that are
        // not set here are not carried over.
        val nextDevice = DeviceDto(
            deviceId = deviceId,
            deviceName = "D3",
            deviceModel = "D3",
            serialNumber = serialNumber,
            bleIdentifier = bleIdentifier,
            latestSession = session,
            sessions = listOfNotNull(session),
        )
        if (index >= 0) {
            nextDevices[index] = nextDevice
        } else {
            nextDevices += nextDevice
        }
        cacheDevices(profileId, nextDevices)
    }

    fun findCachedBleIdentifier(deviceId: String?, serialNumber: String?): String? {
        val requestedVariants = d3SensorIdentityVariants(serialNumber)
        // With neither a device id nor any serial variants there is nothing to match on.
        if (deviceId.isNullOrBlank() && requestedVariants.isEmpty()) return null
        // This searches every profile, including the caller's. Only the first matching device is
        // considered, so if its BLE identifier is missing or not reconnectable, the result is null
        // even when a later match has a usable one.
        return cachedProfileIds()
            .asSequence()
            .flatMap { profileId -> cachedDevices(profileId).asSequence() }
            .firstOrNull { device ->
                (!deviceId.isNullOrBlank() && device.deviceId == deviceId) ||
                    (
                        requestedVariants.isNotEmpty() &&
                            d3SensorIdentityVariants(device.serialNumber).any { it in requestedVariants }
                        )
            }
            ?.bleIdentifier
            ?.takeIf(::isReconnectableBluetoothIdentifier)
    }

    fun mergeBleIdentifier(
        profileId: String,
        deviceId: String?,
        serialNumber: String?,
        bleIdentifier: String?,
    ) {
        val normalizedBleIdentifier = bleIdentifier?.takeIf { it.isNotBlank() } ?: return
        if (!isReconnectableBluetoothIdentifier(normalizedBleIdentifier)) return

        // This only updates an existing entry and never adds a device, so an empty profile ends
        // the call.
        val nextDevices = cachedDevices(profileId).toMutableList().takeIf { it.isNotEmpty() } ?: return
        val requestedVariants = d3SensorIdentityVariants(serialNumber)
        val index = nextDevices.indexOfFirst { device ->
            (!deviceId.isNullOrBlank() && device.deviceId == deviceId) ||
                (
                    requestedVariants.isNotEmpty() &&
                        d3SensorIdentityVariants(device.serialNumber).any { candidate ->
                            candidate in requestedVariants
                        }
                    )
        }
        if (index < 0) return

        val current = nextDevices[index]
        // If the identifier is the same ignoring case, the write is skipped.
        if (current.bleIdentifier.equals(normalizedBleIdentifier, ignoreCase = true)) return

        nextDevices[index] = current.copy(bleIdentifier = normalizedBleIdentifier)
        cacheDevices(profileId, nextDevices)
    }

    fun exportSnapshot(): Map<String, List<DeviceDto>> =
        cachedProfileIds().associateWith { cachedDevices(it) }

    /**
     * Profile ids are recovered by stripping the prefix from every preference key that carries it.
     */
    private fun cachedProfileIds(): Set<String> =
        prefs.all.keys
            .filter { it.startsWith(PROFILE_PREFIX) }
            .map { it.removePrefix(PROFILE_PREFIX) }
            .toSet()

    private fun profileKey(profileId: String): String = "$PROFILE_PREFIX$profileId"

    companion object {
        private const val PREFS_NAME = "d3_sensor_inventory_store"
        private const val PROFILE_PREFIX = "profile_inventory_"

        @Volatile
        private var instance: D3SensorInventoryStore? = null

        /**
         * Double-checked locking with a volatile field means at most one store is created, even
         * when get is called from several threads.
         */
        fun get(context: Context): D3SensorInventoryStore =
            instance ?: synchronized(this) {
                instance ?: D3SensorInventoryStore(context).also { instance = it }
            }
    }
}

/*
 * Decides whether an active package exists by checking an entitlement flag, then the profile's
 * cached devices for an existing session, then the stored sensor record. Any earlier hit returns
 * true at once, so the stored record is read only when the first two find nothing. The ribbon
 * shows when this check fails.
 */
package com.zenladex.ddot

import android.content.Context

import com.zenladex.ddot.api.models.preferredExistingSession

import java.util.Date

/**
 * Active-package gate for the no-package ribbon.
 */
object PackagePresence {

    fun hasActivePackage(context: Context, profileId: String?, now: Date = Date()): Boolean {
        if (CgmEntitlementStore.hasActivePackageEntitlement) return true
        if (!profileId.isNullOrBlank()) {
            val devices = D3SensorInventoryStore.get(context).cachedDevices(profileId)
            if (devices.any { it.preferredExistingSession() != null }) return true
        }
        val stored = SensorStatusStore.get(context)
        // A stored record with neither a device id nor a serial number counts as no sensor.
        if (stored.deviceId.isNullOrBlank() && stored.serialNumber.isNullOrBlank()) return false
        val status = stored.status.orEmpty().lowercase()
        if (status.contains("expired") || status == "ended") return false
        return !stored.isStoredSensorExpired()
    }

    fun shouldShowNoPackageRibbon(context: Context, profileId: String?, now: Date = Date()): Boolean {
        // A disabled module without an entitlement suppresses the ribbon outright.
        if (CgmEntitlementStore.isModuleDisabled.value && !CgmEntitlementStore.hasActivePackageEntitlement) {
            return false
        }
        return !hasActivePackage(context, profileId, now)
    }
}

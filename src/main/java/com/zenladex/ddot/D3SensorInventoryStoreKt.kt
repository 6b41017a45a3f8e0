/*
 * Normalizes a device's session data and tests whether a device is the requested sensor.
 * validLifecycleCopy merges latestSession with the session list, removes duplicates, drops expired
 * entries and picks a new latestSession; matchesRequestedSensor matches on serial variants or on
 * the BLE identifier.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.DeviceDto
import com.zenladex.ddot.api.models.DeviceSessionDto
import com.zenladex.ddot.api.models.isExpiredLifecycleSession
import com.zenladex.ddot.api.models.isReconnectableLifecycleStatus

internal fun DeviceDto.validLifecycleCopy(): DeviceDto? {
    // latestSession is added first, so distinctBy keeps it over a later duplicate; sessions
    // without an id are deduplicated by status, both timestamps and the primary flag.
    val candidates = buildList {
        latestSession?.let(::add)
        addAll(sessions.orEmpty())
    }
        .distinctBy { it.sessionId ?: "${it.status}|${it.activatedAt}|${it.expiresAt}|${it.isPrimary}" }
        .filter { !it.isExpiredLifecycleSession() }
    // Null means no session survived, either because none existed or because all were expired.
    if (candidates.isEmpty()) {
        return null
    }

    // Reconnectable and primary sessions first; missing values sort last.
    val selected = candidates.minWithOrNull(
        compareBy<DeviceSessionDto>(
            { if (it.isReconnectableLifecycleStatus()) 0 else 1 },
            { it.isPrimary != true },
            { it.activatedAt ?: "\uFFFF" },
            { it.expiresAt ?: "\uFFFF" },
            { it.sessionId ?: "\uFFFF" },
        ),
    )
    return copy(
        latestSession = selected,
        sessions = candidates,
    )
}

internal fun DeviceDto.matchesRequestedSensor(
    requestedSerialVariants: Set<String>,
    requestedBleIdentifier: String?,
): Boolean {
    val serialMatches = requestedSerialVariants.isNotEmpty() &&
        d3SensorIdentityVariants(serialNumber).any { it in requestedSerialVariants }
    // The BLE check ignores case and needs both identifiers to be non-blank.
    val bleMatches = !requestedBleIdentifier.isNullOrBlank() &&
        !bleIdentifier.isNullOrBlank() &&
        bleIdentifier.equals(requestedBleIdentifier, ignoreCase = true)
    return serialMatches || bleMatches
}

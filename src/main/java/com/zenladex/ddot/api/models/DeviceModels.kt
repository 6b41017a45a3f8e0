package com.zenladex.ddot.api.models

import com.zenladex.ddot.AppDateTime
import java.util.Locale

/**
 * A null isUnpaired counts as paired.
 */
fun DeviceDto.isPairedCustomerDevice(): Boolean = isUnpaired != true

fun DeviceDto.preferredExistingSession(): DeviceSessionDto? {
    // latestSession may repeat an entry from sessions, so duplicates are merged by sessionId, or
    // by a status/time/primary key when the id is null.
    val candidates = buildList {
        latestSession?.let(::add)
        sessions.orEmpty().forEach(::add)
    }
        .distinctBy { it.sessionId ?: "${it.status}|${it.activatedAt}|${it.expiresAt}|${it.isPrimary}" }
        .filterNot { it.isExpiredLifecycleSession() }

    if (candidates.isEmpty()) return null
    // If no candidate is reconnectable, all non-expired candidates are still considered rather
    // than returning null.
    val usable = candidates.filter { it.isReconnectableLifecycleStatus() }.ifEmpty { candidates }
    return usable.minWithOrNull(
        compareBy(
            DeviceSessionDto::sessionPriorityRank,
            { it.isPrimary != true },
            { it.activatedAt ?: "\uFFFF" },
            { it.expiresAt ?: "\uFFFF" },
            { it.sessionId ?: "\uFFFF" }
        )
    )
}

fun preferredExistingSensorSelection(devices: List<DeviceDto>): DeviceSessionSelection? {
    return devices.filter(DeviceDto::isPairedCustomerDevice)
        .mapNotNull { device -> device.preferredExistingSession()?.let { DeviceSessionSelection(device, it) } }
        .minWithOrNull(
            compareBy(
                { it.session.sessionPriorityRank() },
                { it.session.isPrimary != true },
                { it.session.activatedAt ?: "\uFFFF" },
                { it.session.expiresAt ?: "\uFFFF" },
                { it.device.createdAt ?: "\uFFFF" },
                { it.device.deviceId }
            )
        )
}

fun DeviceSessionDto.isWarmupLifecycleStatus(): Boolean = status.orEmpty().trim().lowercase(Locale.US).contains("warm")

fun DeviceSessionDto.isReconnectableLifecycleStatus(): Boolean {
    return when (status.orEmpty().trim().lowercase(Locale.US)) {
        "active", "connected", "streaming", "activated" -> true
        else -> isWarmupLifecycleStatus()
    }
}

fun DeviceSessionDto.isExpiredLifecycleSession(nowMillis: Long = System.currentTimeMillis()): Boolean {
    if (status.orEmpty().trim().lowercase(Locale.US) == "expired") return true
    // An absent or unparseable expiresAt means not expired, and expiry is inclusive at nowMillis.
    return expiresAt?.let(AppDateTime::parseApiUtc)?.time?.let { it <= nowMillis } == true
}

/**
 * Lower wins: "Connected " gives 0, "activated" gives 1, "warming" gives 2, anything else gives 3.
 */
private fun DeviceSessionDto.sessionPriorityRank(): Int {
    return when (status.orEmpty().trim().lowercase(Locale.US)) {
        "active", "connected", "streaming" -> 0
        "activated" -> 1
        else -> if (isWarmupLifecycleStatus()) 2 else 3
    }
}

/*
 * Immutable copy of the five warmup pairing fields; each defaults to null, so an empty snapshot
 * clears state when applied.
 */
package com.zenladex.ddot

data class WarmupPairingRuntimeSnapshot(
    val trackedDeviceId: String? = null,
    val trackedSessionId: String? = null,
    val lastPostedSensorRunningStatus: Int? = null,
    val lastPostedSessionStartedAt: String? = null,
    val lastSeen2aa9RunningStatus: Int? = null,
)

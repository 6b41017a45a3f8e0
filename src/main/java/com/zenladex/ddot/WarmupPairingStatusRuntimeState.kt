/*
 * Mutable holder for the tracked device and session plus the last posted and last seen statuses.
 * It converts to and from an immutable snapshot so that state can be saved and later restored.
 */
package com.zenladex.ddot

class WarmupPairingStatusRuntimeState {
    var trackedDeviceId: String? = null
    var trackedSessionId: String? = null
    var lastPostedSensorRunningStatus: Int? = null
    var lastPostedSessionStartedAt: String? = null
    var lastSeen2aa9RunningStatus: Int? = null

    /**
     * Copies each field as it is now, so later changes to this object do not alter the returned
     * snapshot.
     */
    fun toSnapshot(): WarmupPairingRuntimeSnapshot {
        return WarmupPairingRuntimeSnapshot(
            trackedDeviceId = trackedDeviceId,
            trackedSessionId = trackedSessionId,
            lastPostedSensorRunningStatus = lastPostedSensorRunningStatus,
            lastPostedSessionStartedAt = lastPostedSessionStartedAt,
            lastSeen2aa9RunningStatus = lastSeen2aa9RunningStatus,
        )
    }

    /**
     * Overwrites every field, so a null in the snapshot resets the matching field instead of
     * keeping its current value.
     */
    fun applySnapshot(snapshot: WarmupPairingRuntimeSnapshot) {
        trackedDeviceId = snapshot.trackedDeviceId
        trackedSessionId = snapshot.trackedSessionId
        lastPostedSensorRunningStatus = snapshot.lastPostedSensorRunningStatus
        lastPostedSessionStartedAt = snapshot.lastPostedSessionStartedAt
        lastSeen2aa9RunningStatus = snapshot.lastSeen2aa9RunningStatus
    }
}

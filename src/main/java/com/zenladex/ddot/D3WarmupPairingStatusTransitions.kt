/*
 * Decides, without side effects, when to post sensor warming (1) or active (2) to the backend,
 * from 0x2AA9 running-status and 0x2AAA session-start events. Each evaluate call takes a snapshot
 * and returns an optional post decision plus the next snapshot. The caller must pass that next
 * snapshot into the following call, because the last-posted and last-seen fields are what stop
 * repeat posts. A change of device or session replaces the snapshot with one holding only the new
 * ids.
 */
package com.zenladex.ddot

/**
 * Pure warmup/pairing status transitions, without Android or BLE dependencies.
 */
object D3WarmupPairingStatusTransitions {

    /** Sensor warmup window duration. */
    const val WARMUP_DURATION_MINUTES = 60
    /**
     * 60 minutes × 60 = 3600 s.
     */
    const val WARMUP_DURATION_SECONDS = 60 * 60

    const val BLE_RUNNING_WARMUP = 0x33
    const val BLE_RUNNING_ACTIVE = 0x00

    const val BACKEND_SENSOR_WARMING = 1
    const val BACKEND_SENSOR_ACTIVE = 2

    /** True only when [next] is strictly after [previous] by instant. */
    fun isStrictlyNewerSessionStartedAt(
        previous: String?,
        next: String,
    ): Boolean {
        // A missing or unparsable previous value allows the post. An unparsable next value blocks
        // it. Example: previous 10:00:00Z, next 10:00:00Z gives false.
        if (previous.isNullOrBlank()) return true
        val prev = parseIsoUtc(previous) ?: return true
        val nextDate = parseIsoUtc(next) ?: return false
        return nextDate.time > prev.time
    }

    fun withSyncedDeviceSession(
        state: WarmupPairingRuntimeSnapshot,
        deviceId: String?,
        sessionId: String?,
    ): WarmupPairingRuntimeSnapshot {
        // Blank ids leave the snapshot unchanged, and so do unchanged ids. Otherwise a new
        // snapshot holds only the ids, and its other fields take their defaults.
        if (deviceId.isNullOrBlank() || sessionId.isNullOrBlank()) return state
        if (state.trackedDeviceId == deviceId && state.trackedSessionId == sessionId) return state
        return WarmupPairingRuntimeSnapshot(
            trackedDeviceId = deviceId,
            trackedSessionId = sessionId,
        )
    }

    /**
     * `0x2AA9` running status transitions.
     * [sessionStartedAtIso] must be non-blank to decide a POST.
     */
    fun evaluateAfter2aa9(
        state: WarmupPairingRuntimeSnapshot,
        runningStatus: Int,
        deviceId: String?,
        sessionId: String?,
        sessionStartedAtIso: String?,
    ): Pair<WarmupPairingPostDecision?, WarmupPairingRuntimeSnapshot> {
        // Syncing first means a new device or session drops the earlier posted status before the
        // checks below.
        val synced = withSyncedDeviceSession(state, deviceId, sessionId)
        val previous2aa9 = synced.lastSeen2aa9RunningStatus
        val anchor = sessionStartedAtIso?.takeIf { it.isNotBlank() }
        // No post without ids or an anchor, but the running status is still recorded, so a later
        // warmup-to-active change can still be detected.
        if (deviceId.isNullOrBlank() || sessionId.isNullOrBlank()) {
            return null to synced.copy(lastSeen2aa9RunningStatus = runningStatus)
        }
        if (anchor == null) {
            return null to synced.copy(lastSeen2aa9RunningStatus = runningStatus)
        }

        // Example: warmup seen, last post not 1, so post 1. Then active after warmup, so post 2.
        // Another active has previous active and last post 2, so no post.
        val needWarming = runningStatus == BLE_RUNNING_WARMUP &&
            synced.lastPostedSensorRunningStatus != BACKEND_SENSOR_WARMING
        val needActiveFromWarmup = runningStatus == BLE_RUNNING_ACTIVE &&
            (previous2aa9 == BLE_RUNNING_WARMUP || synced.lastPostedSensorRunningStatus == BACKEND_SENSOR_WARMING)

        val decisionPost: WarmupPairingPostDecision? = when {
            needWarming -> WarmupPairingPostDecision(BACKEND_SENSOR_WARMING, anchor)
            needActiveFromWarmup -> WarmupPairingPostDecision(BACKEND_SENSOR_ACTIVE, anchor)
            else -> null
        }

        // Recording the posted status and anchor is what stops the same decision from repeating on
        // the next event.
        val next = if (decisionPost != null) {
            synced.copy(
                lastPostedSensorRunningStatus = decisionPost.sensorRunningStatus,
                lastPostedSessionStartedAt = decisionPost.sessionStartedAtIso,
                lastSeen2aa9RunningStatus = runningStatus,
            )
        } else {
            synced.copy(lastSeen2aa9RunningStatus = runningStatus)
        }
        return decisionPost to next
    }

    /**
     * `0x2AAA` session start: posts only if:
     * - [inWarmupContext], and
     * - `2` has not already been posted for the current device/session context, and
     * - [newSessionStartedAtIso] is strictly newer than the last posted session start, when one is set.
     */
    fun evaluateAfter2aaa(
        state: WarmupPairingRuntimeSnapshot,
        newSessionStartedAtIso: String,
        inWarmupContext: Boolean,
        deviceId: String?,
        sessionId: String?,
    ): Pair<WarmupPairingPostDecision?, WarmupPairingRuntimeSnapshot> {
        // Ids are synced first, so the active check below applies only to the current device and
        // session.
        val synced = withSyncedDeviceSession(state, deviceId, sessionId)
        if (deviceId.isNullOrBlank() || sessionId.isNullOrBlank()) {
            return null to synced
        }
        if (!inWarmupContext) {
            return null to synced
        }
        // Once active has been posted, later session starts no longer post warming.
        if (synced.lastPostedSensorRunningStatus == BACKEND_SENSOR_ACTIVE) {
            return null to synced
        }
        // Repeating the same session start, or an earlier one, posts nothing.
        if (!isStrictlyNewerSessionStartedAt(synced.lastPostedSessionStartedAt, newSessionStartedAtIso)) {
            return null to synced
        }
        val post = WarmupPairingPostDecision(BACKEND_SENSOR_WARMING, newSessionStartedAtIso)
        return post to synced.copy(
            lastPostedSensorRunningStatus = BACKEND_SENSOR_WARMING,
            lastPostedSessionStartedAt = newSessionStartedAtIso,
        )
    }
}

package com.zenladex.ddot

/**
 * Pure policy for post-verify running-status handling.
 * Keeps the branch choices in one place so they can be tested.
 */
object D3PostVerifyStatusPolicy {

    /**
     * True when [runningStatus] means activate must not be sent after verify.
     * Only stopped-family statuses skip activate, and not while guided pairing is in progress.
     *
     * @param runningStatus running status byte reported by the sensor.
     * @param isGuidedPairingInProgress whether guided pairing is in progress at call time.
     * @return true -> caller should skip activate.
     */
    fun shouldSkipActivateAfterVerifyForRunningStatus(
        runningStatus: Int,
        isGuidedPairingInProgress: Boolean,
    ): Boolean {
        return when {
            isGuidedPairingInProgress && isStoppedFamily(runningStatus) -> false
            isStoppedFamily(runningStatus) -> true
            else -> false
        }
    }

    /**
     * True for running statuses that may be stale compared to the live stream.
     */
    fun runningStatusMayBeStaleVersusLiveStream(runningStatus: Int): Boolean {
        return runningStatus == 1 ||
            runningStatus == 2 ||
            runningStatus == 14 ||
            runningStatus == 15 ||
            isStoppedFamily(runningStatus)
    }

    /** Abnormal-family running statuses. */
    fun isAbnormalFamily(runningStatus: Int): Boolean =
        runningStatus == 65 || runningStatus == 66 || runningStatus == 67

    /** Stopped-family running statuses. */
    fun isStoppedFamily(runningStatus: Int): Boolean =
        runningStatus == 36 || runningStatus == 37 || runningStatus == 38

    /**
     * True when an activate failure with status 10 should be deferred for stream recovery:
     * BLE is connected, no guided pairing is in progress and a backend device and session exist.
     */
    fun shouldDeferActivateFailureForStreamRecovery(
        activateResponseStatus: Int,
        isGuidedPairingInProgress: Boolean,
        hasBackendDeviceAndSession: Boolean,
        bleConnected: Boolean,
    ): Boolean =
        activateResponseStatus == 10 &&
            bleConnected &&
            !isGuidedPairingInProgress &&
            hasBackendDeviceAndSession

    /**
     * Grace period in milliseconds for stream recovery after an activate failure.
     */
    const val ActivateFailureStreamGraceMs: Long = 20_000L
}

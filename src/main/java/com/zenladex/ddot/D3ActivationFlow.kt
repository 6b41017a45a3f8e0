package com.zenladex.ddot

/**
 * Activation / select / recovery sequencing rules that affect retry and gating.
 */
object D3ActivationFlow {

    data class ActivateRecoveryFromReads(
        /** True when either the `2AAA` or the `2AA9` read allows streaming to continue. */
        val canContinueStreaming: Boolean,
        /** `2AAA` session-start CRC was valid. */
        val twoAaaIndicatesSession: Boolean,
        /** `2AA9` running status was an activation-compatible code (0 or 51). */
        val twoAaa9IndicatesActivated: Boolean,
    )

    /**
     * Uses the factory code from the `2AA9` status read when it is positive,
     * otherwise falls back to [persistedFactoryCode].
     */
    fun effectiveFactoryCodeForActivateAfterStatus(
        statusFactoryCode: Int,
        persistedFactoryCode: Int,
    ): Int {
        /**
         * Passing false means a non-positive persisted code is returned unchanged, so a status of
         * 0 with a persisted -1 gives -1, not 0.
         */
        return factoryCodeForActivateAfterVerify(
            statusFactoryCode = statusFactoryCode,
            persistedFactoryCode = persistedFactoryCode,
            preferPersistedFactoryOverBleStatus = false,
        )
    }

    /**
     * Activation-factor selection after post-verify reads.
     *
     * Priority when [preferPersistedFactoryOverBleStatus] is false:
     * 1) positive BLE status factory code from latest verify,
     * 2) [persistedFactoryCode] as-is.
     *
     * When [preferPersistedFactoryOverBleStatus] is true:
     * 1) positive [persistedFactoryCode],
     * 2) positive BLE status factory code,
     * 3) 0.
     */
    fun factoryCodeForActivateAfterVerify(
        statusFactoryCode: Int,
        persistedFactoryCode: Int,
        preferPersistedFactoryOverBleStatus: Boolean,
    ): Int {
        // The two branches differ on non-positive codes. Here both non-positive gives 0. Example:
        // status 3 and persisted 7 gives 7 here and 3 in the other branch.
        return if (preferPersistedFactoryOverBleStatus) {
            persistedFactoryCode.takeIf { it > 0 }
                ?: statusFactoryCode.takeIf { it > 0 }
                ?: 0
        } else {
            // A positive status code wins, otherwise the persisted value is used even when it is 0
            // or negative.
            statusFactoryCode.takeIf { it > 0 }
                ?: persistedFactoryCode
        }
    }

    /**
     * @param sessionStartCrcValid `true` iff [D3SessionStart.crcValid] from decoded `2AAA`; `false` or null otherwise.
     * @param runningStatus latest decoded `2AA9.runningStatus`.
     */
    fun evaluateActivateRecoveryAfter2AaaAnd2A9(
        sessionStartCrcValid: Boolean?,
        runningStatus: Int,
    ): ActivateRecoveryFromReads {
        // A null CRC result counts as no session, the same as an invalid CRC.
        val twoAaaIndicatesSession = sessionStartCrcValid == true
        // Only the codes 0 and 51 count as activated. 51 is also the code mapped to warmup in
        // D3BackendContractMapper.
        val twoA9 = if (runningStatus == 0 || runningStatus == 51) {
            true
        } else {
            false
        }
        // Either read alone is enough to keep streaming, so a bad `2AAA` CRC is covered by a 0 or
        // 51 status.
        val canContinueStreaming = twoAaaIndicatesSession || twoA9
        return ActivateRecoveryFromReads(
            canContinueStreaming = canContinueStreaming,
            twoAaaIndicatesSession = twoAaaIndicatesSession,
            twoAaa9IndicatesActivated = twoA9,
        )
    }

    /**
     * When a recent live measurement exists and the running status may be stale versus the live stream,
     * reports "Connected"; otherwise uses [D3ProtocolSupport.runningStatusLabel], falling back to "Connected".
     *
     * Uses the stale-status approximation in [runningStatusMayBeStaleVersusLiveStream].
     */
    fun runningStatusLabelForStoreUpdate(
        hasRecentLiveMeasurement: Boolean,
        runningStatus: Int,
    ): String {
        // A recent live measurement overrides a possibly stale status label.
        return if (hasRecentLiveMeasurement && runningStatusMayBeStaleVersusLiveStream(runningStatus)) {
            "Connected"
        } else {
            // Status codes with no label also show "Connected".
            D3ProtocolSupport.runningStatusLabel(runningStatus) ?: "Connected"
        }
    }

    private fun runningStatusMayBeStaleVersusLiveStream(runningStatus: Int): Boolean =
        D3PostVerifyStatusPolicy.runningStatusMayBeStaleVersusLiveStream(runningStatus)

    /**
     * While a command is pending (and not awaiting the activate-after-status read), advisory `2A9`
     * snapshots must be ignored.
     */
    fun shouldIgnoreAdvisory2A9WhilePendingCommand(
        pendingCommand: PendingCommand?,
        awaitingActivateAfterStatus: Boolean,
    ): Boolean {
        // With no pending command, advisory snapshots are never ignored.
        if (pendingCommand == null) return false
        // The status read awaited before activation must still be processed.
        return !awaitingActivateAfterStatus
    }
}

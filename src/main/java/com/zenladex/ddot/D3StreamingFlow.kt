/*
 * Pure, stateless decision helpers for a streaming sensor session over BLE. They judge whether
 * live data is recent, debounce subscription refreshes, map sensor and handshake state to status
 * labels, and pick a watchdog action. Callers pass in timestamps and flags. The measurement
 * watchdog turns a stage number and a context snapshot into a single effect for the caller to
 * carry out; stages 0 and 1 are handled first, and any other stage goes to the terminal checks.
 */
package com.zenladex.ddot

object D3StreamingFlow {
    fun hasRecentLiveMeasurementEvidence(
        lastLiveMeasurementReceivedAtMillis: Long?,
        sampleIntervalMinutes: Int,
        nowMillis: Long
    ): Boolean {
        val liveMeasurementReceivedAt = lastLiveMeasurementReceivedAtMillis ?: return false
        // The allowed age is twice the sample interval, so a 5-minute interval allows 600,000 ms;
        // a zero or negative interval falls back to 6 minutes.
        val maxLiveAgeMs = when {
            sampleIntervalMinutes > 0 -> sampleIntervalMinutes * 120_000L
            else -> 6 * 60_000L
        }
        // A receive time later than nowMillis gives a negative difference, so it still counts as
        // recent.
        return nowMillis - liveMeasurementReceivedAt <= maxLiveAgeMs
    }

    /**
     * Skips only when an earlier refresh exists and is under debounceMs old; with a refresh at
     * 1,000, now = 5,999 skips and now = 6,000 proceeds.
     */
    fun shouldSkipSubscriptionRefreshDueToDebounce(
        nowMillis: Long,
        lastSubscriptionRefreshAtMillis: Long?,
        debounceMs: Long = 5_000L
    ): Boolean = lastSubscriptionRefreshAtMillis != null && (nowMillis - lastSubscriptionRefreshAtMillis) < debounceMs

    /**
     * Any state not matched here, including an empty string, is labelled "Connected".
     */
    fun statusLabelForSensorState(sensorState: String): String = when (sensorState) {
        D3SensorState.Warmup.apiValue -> "Warming up"
        D3SensorState.Expired.apiValue -> "Expired"
        D3SensorState.Fault.apiValue -> "Fault"
        else -> "Connected"
    }

    fun statusLabelForStoreUpdate(
        sensorState: String,
        isHistory: Boolean,
        connectionState: BleConnectionState,
        handshakeStep: String?
    ): String {
        // History readings on a connected link in one of these steps report "Connected", so the
        // sensor state they carry does not replace the label.
        if (
            isHistory &&
            connectionState == BleConnectionState.Connected &&
            handshakeStep in setOf(
                "Streaming",
                "Syncing past data",
                "Connected, waiting for data",
                "Recovering stream"
            )
        ) {
            return "Connected"
        }
        return statusLabelForSensorState(sensorState)
    }

    fun handshakeStepForMeasurementReading(isHistory: Boolean, backfillInFlight: Boolean): String {
        if (backfillInFlight) return "Syncing past data"
        return "Streaming"
    }

    /**
     * Snapshot of session flags read by evaluateMeasurementWatchdog; isNotRunningStatus lets the
     * caller decide which status codes mean not running.
     */
    data class MeasurementWatchdogContext(
        val shouldBlockForMissingBackup: Boolean,
        val pendingCommand: PendingCommand?,
        val activationInFlight: Boolean,
        val secretRestoreInFlight: Boolean,
        val backfillInFlight: Boolean,
        val runningStatus: Int?,
        val sessionFactoryCodeForActivate: Int,
        val gattActive: Boolean,
        val hasRecentLiveMeasurement: Boolean,
        val lastMeasurementAt: String?,
        val shouldKeepWaitingForFirstLiveMeasurement: Boolean,
        val isNotRunningStatus: (Int) -> Boolean
    )

    sealed class MeasurementWatchdogEffect {
        data object NoOp : MeasurementWatchdogEffect()

        data object Blocked : MeasurementWatchdogEffect()

        data object Stage0EnqueueFeatureAndStatus : MeasurementWatchdogEffect()

        data object Stage1RescheduleOnly : MeasurementWatchdogEffect()

        data class Stage1SendActivateAndReschedule(val factoryCode: Int) : MeasurementWatchdogEffect()

        data object TerminalResetToZeroKeepFirstLiveGrace : MeasurementWatchdogEffect()

        data object TerminalNotRunningKeepAlive : MeasurementWatchdogEffect()

        data object TerminalForceReconnectStaleLive : MeasurementWatchdogEffect()

        data object TerminalKeepAliveWaitingData : MeasurementWatchdogEffect()

        data object TerminalScheduleReconnectInactive : MeasurementWatchdogEffect()
    }

    fun evaluateMeasurementWatchdog(
        stage: Int,
        ctx: MeasurementWatchdogContext
    ): MeasurementWatchdogEffect {
        if (stage == 0) {
            return if (ctx.shouldBlockForMissingBackup) MeasurementWatchdogEffect.Blocked
            else MeasurementWatchdogEffect.Stage0EnqueueFeatureAndStatus
        }
        if (stage == 1) {
            if (ctx.shouldBlockForMissingBackup) return MeasurementWatchdogEffect.Blocked
            val runningStatus = ctx.runningStatus
            // Activation is resent only when a status is known, means not running, and no command,
            // activation, secret restore or backfill is pending; otherwise the watchdog only
            // reschedules.
            if (runningStatus != null &&
                ctx.pendingCommand == null &&
                !ctx.shouldBlockForMissingBackup &&
                !ctx.activationInFlight &&
                !ctx.secretRestoreInFlight &&
                !ctx.backfillInFlight &&
                ctx.isNotRunningStatus(runningStatus)
            ) {
                return MeasurementWatchdogEffect.Stage1SendActivateAndReschedule(
                    factoryCode = ctx.sessionFactoryCodeForActivate
                )
            }
            return MeasurementWatchdogEffect.Stage1RescheduleOnly
        }

        // For any stage other than 0 or 1, an inactive GATT link takes precedence over every other
        // check.
        if (!ctx.gattActive) {
            return MeasurementWatchdogEffect.TerminalScheduleReconnectInactive
        }

        // Order matters: a session with a not-running status and stale data gets
        // TerminalNotRunningKeepAlive, not a forced reconnect, unless first-live grace applies
        // first.
        return when {
            ctx.shouldKeepWaitingForFirstLiveMeasurement -> {
                MeasurementWatchdogEffect.TerminalResetToZeroKeepFirstLiveGrace
            }

            ctx.runningStatus != null &&
                ctx.isNotRunningStatus(ctx.runningStatus) -> {
                MeasurementWatchdogEffect.TerminalNotRunningKeepAlive
            }

            !ctx.hasRecentLiveMeasurement -> {
                MeasurementWatchdogEffect.TerminalForceReconnectStaleLive
            }

            else -> MeasurementWatchdogEffect.TerminalKeepAliveWaitingData
        }
    }
}

/*
 * Actions a reconnect timer tick can yield: abort, abort because the stored sensor expired,
 * reconnect by address, scan, or schedule a backoff with a reason.
 */
package com.zenladex.ddot

sealed class ReconnectTimerTickResult {
    data object Abort : ReconnectTimerTickResult()
    data object AbortDueToExpired : ReconnectTimerTickResult()
    data object InvokeAddressReconnect : ReconnectTimerTickResult()
    data object StartScan : ReconnectTimerTickResult()
    data class NeedScheduleBackoff(val reason: String) : ReconnectTimerTickResult()
}

/*
 * The four outcomes a reconnect check can return; only a backoff carries a reason string.
 */
package com.zenladex.ddot

sealed class EnsureReconnectResult {
    data object StartScan : EnsureReconnectResult()
    data class ScheduleBackoff(val reason: String) : EnsureReconnectResult()
    data object RetryAfterGiveUp : EnsureReconnectResult()
    data object NoOp : EnsureReconnectResult()
}

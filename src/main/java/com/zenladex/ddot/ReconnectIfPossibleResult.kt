/*
 * Outcomes of a reconnect decision: do nothing, connect to an address with optional serial, or
 * scan.
 */
package com.zenladex.ddot

sealed class ReconnectIfPossibleResult {
    data object NoOp : ReconnectIfPossibleResult()
    data class Connect(val address: String, val serial: String?) : ReconnectIfPossibleResult()
    data object StartScan : ReconnectIfPossibleResult()
}

/*
 * Sealed set of three outcomes: None, NoMatch, or Connect carrying a device address, optional
 * name, rssi and rank.
 */
package com.zenladex.ddot

sealed class ScanTimeoutPickResult {
    data object None : ScanTimeoutPickResult()
    data class Connect(
        val address: String,
        val name: String?,
        val rssi: Int,
        val rank: ReconnectCandidateRank
    ) : ScanTimeoutPickResult()
    data object NoMatch : ScanTimeoutPickResult()
}

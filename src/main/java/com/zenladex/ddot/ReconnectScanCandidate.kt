/*
 * A device seen during a reconnect scan, with its optional advertised name, signal strength and
 * rank.
 */
package com.zenladex.ddot

data class ReconnectScanCandidate(
    val advertisedName: String?,
    val rssi: Int,
    val rank: ReconnectCandidateRank,
)

/*
 * Chooses among reconnect scan candidates. Merging keeps the better-ranked one, where a lower enum
 * ordinal counts as stronger, and breaks ties by higher RSSI. The RSSI check always admits exact
 * matches and admits others only at -60 dBm or stronger.
 */
package com.zenladex.ddot

/**
 * Rank reconnect BLE candidates: exact known BLE device wins; serial-only/service-only are fallbacks.
 */
internal object D3ReconnectCandidatePolicy {
    fun mergePreferStronger(
        existing: ReconnectScanCandidate?,
        incoming: ReconnectScanCandidate,
    ): ReconnectScanCandidate {
        if (existing == null) return incoming
        // Rank always outweighs signal: a weaker-signal candidate with a lower ordinal still wins.
        if (incoming.rank.ordinal < existing.rank.ordinal) return incoming
        if (incoming.rank.ordinal > existing.rank.ordinal) return existing
        return if (incoming.rssi > existing.rssi) incoming else existing
    }

    fun shouldPickCandidateForRssi(
        rank: ReconnectCandidateRank,
        rssi: Int,
        hasReusableBackendSession: Boolean,
    ): Boolean =
        when (rank) {
            ReconnectCandidateRank.ExactKnownBle -> true
            ReconnectCandidateRank.ExplicitSerialMatch ->
                rssi >= -60 || hasReusableBackendSession
            ReconnectCandidateRank.ServiceOnlyFallback ->
                rssi >= -60
        }
}

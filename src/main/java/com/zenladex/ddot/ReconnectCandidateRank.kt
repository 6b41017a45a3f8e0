/*
 * Ranks for reconnect candidates, declared from an exact known BLE match down to a match on
 * service alone.
 */
package com.zenladex.ddot

enum class ReconnectCandidateRank {
    ExactKnownBle,
    ExplicitSerialMatch,
    ServiceOnlyFallback,
}

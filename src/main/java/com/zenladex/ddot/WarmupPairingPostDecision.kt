/*
 * Pairs an integer sensor running status with a session start held as a string.
 */
package com.zenladex.ddot

data class WarmupPairingPostDecision(
    val sensorRunningStatus: Int,
    val sessionStartedAtIso: String,
)

/*
 * Holds everything D3SensorRouteResolver reads: the incoming serial, any owned backend selection,
 * saved pairing state, and the re-pair and guided-activation flags.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.DeviceSessionSelection

data class D3SensorRouteInput(
    val incomingSerialRaw: String,
    val incomingSerialIdentity: String,
    val ownedBackendSelection: DeviceSessionSelection?,
    val savedSerialRaw: String?,
    val savedSerialIdentity: String?,
    val savedDeviceId: String?,
    val savedSessionId: String?,
    val isRePairRequired: Boolean,
    val rePairSerialOrFactoryMatches: Boolean,
    val guidedActivationPending: Boolean,
)

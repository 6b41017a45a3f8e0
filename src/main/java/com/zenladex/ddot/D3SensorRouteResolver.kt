/*
 * Picks a route for an incoming sensor by checking rules in priority order and returning at the
 * first one that applies.
 */
package com.zenladex.ddot

object D3SensorRouteResolver {
    fun resolve(input: D3SensorRouteInput): D3SensorRoute {
        // An owned backend selection overrides every saved-state check.
        if (input.ownedBackendSelection != null) {
            return D3SensorRoute.ExistingOwnedSensor
        }

        if (input.isRePairRequired && input.rePairSerialOrFactoryMatches && !input.savedDeviceId.isNullOrBlank()) {
            return D3SensorRoute.Reconnect
        }

        // A pending guided activation is checked before the saved-session shortcut, so it wins
        // even when the serials match.
        if (input.guidedActivationPending) {
            return D3SensorRoute.NewSensorActivation
        }

        return if (savedSessionReconnectShortcutAllowed(input)) {
            D3SensorRoute.Reconnect
        } else {
            D3SensorRoute.NewSensorActivation
        }
    }

    private fun savedSessionReconnectShortcutAllowed(input: D3SensorRouteInput): Boolean {
        if (input.savedDeviceId.isNullOrBlank() || input.savedSessionId.isNullOrBlank()) return false
        if (input.incomingSerialIdentity.isBlank() || input.savedSerialIdentity.isNullOrBlank()) return false
        // After all ids and identities are known to be non-blank, either an exact identity match
        // or a likely raw-serial match is enough.
        val identityMatches = input.savedSerialIdentity == input.incomingSerialIdentity
        val serialsLikelyMatch = d3SerialsLikelyMatch(input.savedSerialRaw, input.incomingSerialRaw)
        return identityMatches || serialsLikelyMatch
    }
}

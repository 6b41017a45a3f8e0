/*
 * Plain mutable state for tracking live measurements, with no logic of its own; callers read and
 * update each field directly.
 */
package com.zenladex.ddot

import java.util.LinkedHashSet

class MeasurementRuntimeState {
    var measurementWatchdogStage = 0

    var lastLiveMeasurementReceivedAtMillis: Long? = null
    var lastMeasurementSubscriptionRefreshAtMillis: Long? = null

    var awaitingFirstLiveMeasurement = false
    var firstLiveMeasurementGraceUntilMillis: Long? = null

    var last2aa9ParsedAtMillis: Long? = null
    /**
     * A LinkedHashSet keeps insertion order, so iterating it starts at the oldest identity.
     */
    val recentMeasurementIdentities = LinkedHashSet<String>()
}

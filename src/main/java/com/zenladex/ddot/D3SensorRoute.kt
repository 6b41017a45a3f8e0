/*
 * Closed set of outcomes D3SensorRouteResolver picks for an incoming sensor.
 */
package com.zenladex.ddot

sealed class D3SensorRoute {
    data object ExistingOwnedSensor : D3SensorRoute()
    data object Reconnect : D3SensorRoute()
    data object NewSensorActivation : D3SensorRoute()
}

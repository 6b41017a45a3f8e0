/*
 * Sensor lifecycle states, each paired with its API string value.
 */
package com.zenladex.ddot

enum class D3SensorState(val apiValue: String) {
    Warmup("WARMUP"),
    Active("ACTIVE"),
    Expired("EXPIRED"),
    Fault("FAULT"),
}

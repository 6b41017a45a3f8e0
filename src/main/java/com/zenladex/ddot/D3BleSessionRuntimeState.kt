/*
 * Groups the connect, measurement, recovery, control point, handshake and warmup pairing states,
 * each created once.
 */
package com.zenladex.ddot

class D3BleSessionRuntimeState {
    val connect = ConnectRuntimeState()
    val measurement = MeasurementRuntimeState()
    val recovery = RecoveryRuntimeState()
    val controlPoint = ControlPointRuntimeState()
    val handshake = HandshakeRuntimeState()
    val warmupPairing = WarmupPairingStatusRuntimeState()
}

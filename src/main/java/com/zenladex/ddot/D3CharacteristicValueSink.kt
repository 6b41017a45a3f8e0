/*
 * Callbacks for CGM characteristics, each taking a raw payload. The dispatcher calls one of them
 * for each UUID it matches.
 */
package com.zenladex.ddot

/** Receives raw CGM characteristic payloads. */
internal interface D3CharacteristicValueSink {
    fun onCgmMeasurement(value: ByteArray)
    fun onRecordAccess(value: ByteArray)
    fun onCgmSpecificOps(value: ByteArray)
    fun onCgmFeature(value: ByteArray)
    fun onCgmStatus(value: ByteArray)
    fun onCgmSessionStartTime(value: ByteArray)
}

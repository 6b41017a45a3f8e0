/*
 * Maps a status code and CRC validity to a sensor state and a quality flag; an invalid CRC
 * overrides any code, and null or unlisted codes fall to Active or Ok.
 */
package com.zenladex.ddot

object D3BackendContractMapper {
    fun sensorState(
        statusCode: Int?,
        crcValid: Boolean,
    ): D3SensorState {
        if (!crcValid) return D3SensorState.Fault
        return when (statusCode) {
            8 -> D3SensorState.Expired
            51 -> D3SensorState.Warmup
            0x24, 0x25, 0x26, 0x41, 0x42, 0x43 -> D3SensorState.Fault
            else -> D3SensorState.Active
        }
    }

    fun qualityFlag(
        statusCode: Int?,
        crcValid: Boolean,
    ): D3QualityFlag {
        if (!crcValid) return D3QualityFlag.Error
        return when (statusCode) {
            51 -> D3QualityFlag.Calibration
            // 0x41 and 0x42 count as Fault in sensorState but only as Noise here.
            0x41, 0x42 -> D3QualityFlag.Noise
            0x24, 0x25, 0x26, 0x43 -> D3QualityFlag.Error
            else -> D3QualityFlag.Ok
        }
    }
}

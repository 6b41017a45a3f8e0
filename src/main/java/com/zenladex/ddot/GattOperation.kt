/*
 * Three GATT requests, each naming a characteristic by UUID string; only the write carries a byte
 * payload.
 */
package com.zenladex.ddot

sealed class GattOperation {
    data class WriteCharacteristic(val characteristicUuid: String, val payload: ByteArray) : GattOperation()
    data class ReadCharacteristic(val characteristicUuid: String) : GattOperation()
    data class EnableNotifications(val characteristicUuid: String) : GattOperation()
}

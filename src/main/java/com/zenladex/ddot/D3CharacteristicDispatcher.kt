/*
 * Maps a characteristic UUID string to the matching sink callback and passes the payload through
 * unchanged. It also turns a client-configuration descriptor value into a label.
 */
package com.zenladex.ddot

import android.bluetooth.BluetoothGattDescriptor
import java.util.Locale

/**
 * Routes characteristic payloads to CGM handlers by characteristic UUID.
 */
internal class D3CharacteristicDispatcher(
    private val sink: D3CharacteristicValueSink,
) {
    fun dispatchCharacteristicValue(uuid: String, value: ByteArray) {
        // Lowercasing with a fixed locale lets upper-case UUID strings match the lower-case keys.
        // A UUID with no match is dropped without a callback.
        when (uuid.lowercase(Locale.US)) {
            "00002aa7-0000-1000-8000-00805f9b34fb" -> sink.onCgmMeasurement(value)
            "00002a52-0000-1000-8000-00805f9b34fb" -> sink.onRecordAccess(value)
            "00002aac-0000-1000-8000-00805f9b34fb" -> sink.onCgmSpecificOps(value)
            "00002aa8-0000-1000-8000-00805f9b34fb" -> sink.onCgmFeature(value)
            "00002aa9-0000-1000-8000-00805f9b34fb" -> sink.onCgmStatus(value)
            "00002aaa-0000-1000-8000-00805f9b34fb" -> sink.onCgmSessionStartTime(value)
        }
    }

    companion object {
        /**
         * Only an exact byte match with the indication-enable value gives "indication". Any other
         * value, including a disable value, gives "notification".
         */
        fun modeLabelForCccd(cccdValue: ByteArray): String {
            return if (cccdValue.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                "indication"
            } else {
                "notification"
            }
        }
    }
}

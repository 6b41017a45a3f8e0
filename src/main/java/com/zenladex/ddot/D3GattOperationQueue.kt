/*
 * Runs GATT reads, no-response writes and notification or indication enables one at a time, since
 * Android accepts only one outstanding GATT request per connection. processNext pops operations
 * until one actually starts, marks it current and stops. Nothing here clears current when the
 * request finishes, so the owner must call completeCurrent and then processNext when the matching
 * GATT callback arrives; otherwise the queue stalls. The handle and the characteristic map come
 * from the providers on each pass.
 */
package com.zenladex.ddot

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import android.util.Log
import java.util.Locale
import java.util.UUID
import kotlin.collections.ArrayDeque

/**
 * Serial GATT operation queue for D3 reads, writes and notification enables.
 * Only one operation is in flight at a time; it is cleared by [completeCurrent] or [clear].
 */
class D3GattOperationQueue(
    private val gattProvider: () -> BluetoothGatt?,
    private val characteristics: () -> Map<String, BluetoothGattCharacteristic>,
    private val cccdValueFor: (BluetoothGattCharacteristic) -> ByteArray,
) {
    /**
     * Operations not yet started, oldest first; current holds the one started operation whose
     * callback is still outstanding.
     */
    private val deque = ArrayDeque<GattOperation>()
    private var current: GattOperation? = null

    val currentOperation: GattOperation?
        get() = current

    internal fun pendingQueuedCountForTest(): Int = deque.size

    internal fun hasPendingOperations(): Boolean = deque.isNotEmpty()

    fun enqueue(operation: GattOperation) {
        deque.addLast(operation)
        processNext()
    }

    /**
     * Forgets queued work and the in-flight marker without cancelling anything in the platform; a
     * callback arriving later for that operation finds current null.
     */
    fun clear() {
        deque.clear()
        current = null
    }

    fun completeCurrent() {
        current = null
    }

    @SuppressLint("MissingPermission")
    fun processNext() {
        // A request is already in flight, and starting another would overlap it.
        if (current != null) {
            return
        }
        // With no handle the deque is left intact, so work enqueued while disconnected starts on a
        // later processNext once a handle exists.
        val gatt = gattProvider() ?: return
        val characteristicMap = characteristics()
        // Failure paths discard their operation and continue, so one pass can consume several
        // entries. Example: for [read of unknown A, write B whose start returns false, read C], A
        // is dropped, B is logged and cleared, C starts, and the pass returns with current = C.
        while (deque.isNotEmpty()) {
            when (val operation = deque.removeFirst()) {
                is GattOperation.ReadCharacteristic -> {
                    // Map keys must be lowercase UUID strings, and Locale.US keeps the case
                    // mapping independent of the device language. An unknown UUID drops the
                    // operation silently.
                    val characteristic = characteristicMap[operation.characteristicUuid.lowercase(Locale.US)] ?: continue
                    current = operation
                    Log.d(
                        "D3Ble",
                        "read requested characteristic=${operation.characteristicUuid} ble=${gatt.device.address}",
                    )
                    val started = gatt.readCharacteristic(characteristic)
                    if (!started) {
                        Log.e("D3Ble", "Failed to start read for ${operation.characteristicUuid}")
                        completeCurrent()
                        continue
                    }
                    return
                }
                is GattOperation.WriteCharacteristic -> {
                    val characteristic = characteristicMap[operation.characteristicUuid.lowercase(Locale.US)] ?: continue
                    current = operation
                    Log.d(
                        "D3Ble",
                        "write requested characteristic=${operation.characteristicUuid} bytes=${operation.payload.size} ble=${gatt.device.address}",
                    )
                    // From API 33 the payload is passed in and success means the int status
                    // GATT_SUCCESS. Earlier releases take the bytes and the write type from the
                    // characteristic object, so that shared object is mutated first.
                    val started =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt.writeCharacteristic(
                                characteristic,
                                operation.payload,
                                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                            ) == BluetoothGatt.GATT_SUCCESS
                        } else {
                            @Suppress("DEPRECATION")
                            run {
                                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                                characteristic.value = operation.payload
                                gatt.writeCharacteristic(characteristic)
                            }
                        }
                    if (!started) {
                        Log.e("D3Ble", "Failed to start write for ${operation.characteristicUuid}")
                        completeCurrent()
                        continue
                    }
                    return
                }
                is GattOperation.EnableNotifications -> {
                    val characteristic = characteristicMap[operation.characteristicUuid.lowercase(Locale.US)] ?: continue
                    // This only enables local delivery; the peripheral is switched on by the
                    // descriptor write below, so a false result is logged but not fatal.
                    if (!gatt.setCharacteristicNotification(characteristic, true)) {
                        Log.w(
                            "D3Ble",
                            "setCharacteristicNotification returned false for ${operation.characteristicUuid} ble=${gatt.device.address}",
                        )
                    }
                    // Client Characteristic Configuration Descriptor
                    val descriptor =
                        characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) ?: continue
                    // current is set only once the 0x2902 descriptor is found, so a characteristic
                    // without that descriptor is dropped without ever becoming in flight.
                    val descriptorValue = cccdValueFor(characteristic)
                    current = operation
                    val descriptorStarted =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt.writeDescriptor(descriptor, descriptorValue) == BluetoothGatt.GATT_SUCCESS
                        } else {
                            @Suppress("DEPRECATION")
                            run {
                                descriptor.value = descriptorValue
                                gatt.writeDescriptor(descriptor)
                            }
                        }
                    if (!descriptorStarted) {
                        Log.e("D3Ble", "Failed to start descriptor write for ${operation.characteristicUuid}")
                        completeCurrent()
                        continue
                    }
                    // Used only in logs: a value exactly equal to ENABLE_INDICATION_VALUE reads as
                    // indication, and any other value from cccdValueFor reads as notification.
                    val modeLabel =
                        if (descriptorValue.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                            "indication"
                        } else {
                            "notification"
                        }
                    // This is a substring match on the UUID text, so any UUID containing those
                    // four characters gets the extra log line.
                    if (operation.characteristicUuid.lowercase(Locale.US).contains("2aa7")) {
                        Log.d("D3Ble", "2AA7 notification subscription requested mode=$modeLabel ble=${gatt.device.address}")
                    }
                    Log.d(
                        "D3Ble",
                        "descriptor enable requested characteristic=${operation.characteristicUuid} mode=$modeLabel properties=0x${characteristic.properties.toString(16)} ble=${gatt.device.address}",
                    )
                    return
                }
            }
        }
    }
}

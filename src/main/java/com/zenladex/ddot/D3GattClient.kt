/*
 * Owns the Android GATT handles for one BLE link. connectLe opens an LE connection, and every
 * platform callback for it goes unchanged to the Listener. connectLe overwrites the active slot
 * even when it fails, so during a reconnect markReplacingCurrent must run first to keep the old
 * handle reachable through replacingGatt. That parked handle is then closed and cleared by
 * identity. Refresh, discovery and close wrap platform calls so that exceptions become false
 * results or log lines.
 */
package com.zenladex.ddot

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.util.Log

/**
 * Android [BluetoothGatt] ownership for the D3 flow: one active link plus one replacement transition.
 */
class D3GattClient(
    private val appContext: Context,
    private val listener: Listener,
) {
    /** Delegate for [BluetoothGattCallback] bridging; forwarded from [BluetoothGattCallback] overrides. */
    interface Listener {
        fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int)
        fun onServicesDiscovered(gatt: BluetoothGatt, status: Int)
        fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        )

        /**
         * Pre-API-33 read callback; it carries no value argument, so the bytes must be taken from
         * the characteristic object itself.
         */
        @Suppress("DEPRECATION")
        fun onCharacteristicReadLegacy(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        )

        fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int)
        fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int)
        fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        )

        @Suppress("DEPRECATION")
        fun onCharacteristicChangedLegacy(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic)
    }

    /**
     * Handle stored by the latest connectLe; it is null after a failed connect or after
     * clearActiveGattIfMatches.
     */
    private var activeGatt: BluetoothGatt? = null
    /**
     * Earlier handle parked by markReplacingCurrent while a new link is set up; gattForForceClose
     * returns it ahead of the active handle.
     */
    internal var replacingGatt: BluetoothGatt? = null

    val gatt: BluetoothGatt?
        get() = activeGatt

    /**
     * Handle to force-close: prefers the handle being replaced over the active one.
     */
    fun gattForForceClose(): BluetoothGatt? = replacingGatt ?: activeGatt

    fun getReplacingGatt(): BluetoothGatt? = replacingGatt

    /**
     * Marks the current active handle, if any, as the one being replaced.
     */
    fun markReplacingCurrent() {
        // With no active handle there is nothing to park, so an existing replacingGatt is kept
        // rather than nulled.
        val cur = activeGatt ?: return
        replacingGatt = cur
    }

    fun clearReplacingIfMatches(gatt: BluetoothGatt) {
        // Reference identity: cleanup for an older handle cannot clear a different handle that now
        // occupies the slot.
        if (replacingGatt === gatt) {
            replacingGatt = null
        }
    }

    fun clearActiveGattIfMatches(gatt: BluetoothGatt) {
        if (activeGatt === gatt) {
            activeGatt = null
        }
    }

    fun disconnectCurrent() {
        // Only requests disconnection; the handle stays in activeGatt, still needs closeGatt, and
        // the outcome arrives later via onConnectionStateChange.
        activeGatt?.disconnect()
    }

    fun connectLe(device: BluetoothDevice): BluetoothGatt? {
        // Direct connect (autoConnect false) over LE transport; a thrown exception, such as a
        // SecurityException when Bluetooth permission is missing, is logged and becomes null.
        runCatching {
            device.connectGatt(
                appContext,
                false,
                androidCallback,
                BluetoothDevice.TRANSPORT_LE,
            )
        }.onFailure { t ->
            Log.e("D3Ble", "connectGatt failed address=${device.address}", t)
        }.getOrNull().also { activeGatt = it }
        // activeGatt is assigned in both outcomes, so a failed attempt returns null and also drops
        // the previous reference unless it was parked first.
        return activeGatt
    }

    fun clearReplacingGatt() {
        replacingGatt = null
    }

    fun refreshGattCache(gatt: BluetoothGatt): Boolean {
        val refreshed = runCatching {
            // refresh() is not public BluetoothGatt API, so it is looked up by reflection on each
            // call; a missing method or blocked access throws and is logged below, and a
            // non-Boolean result counts as false.
            val method = gatt.javaClass.getMethod("refresh")
            method.invoke(gatt) as? Boolean ?: false
        }
        refreshed.onFailure { t ->
            Log.w("D3Ble", "Failed to invoke hidden BluetoothGatt.refresh() address=${gatt.device.address}", t)
        }
        return refreshed.getOrNull() ?: false
    }

    fun discoverServices(gatt: BluetoothGatt): Boolean {
        // Returns false both when the platform refuses to start discovery and when the call
        // throws; results arrive later via onServicesDiscovered.
        return runCatching { gatt.discoverServices() }.getOrNull() ?: false
    }

    fun closeGatt(gatt: BluetoothGatt) {
        runCatching { gatt.close() }
            .onFailure { Log.w("D3Ble", "Gatt close failed address=${gatt.device.address}", it) }
    }

    /**
     * One callback instance is shared by every handle this client opens and adds no filtering, so
     * the listener must use the gatt argument to tell the active link from a replaced one.
     */
    private val androidCallback =
        object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                listener.onConnectionStateChange(gatt, status, newState)
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                listener.onServicesDiscovered(gatt, status)
            }

            // From API 33 the platform calls the value-bearing overloads and on earlier releases
            // the deprecated ones, so both pairs are overridden and routed to separate listener
            // methods.
            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
                status: Int,
            ) {
                listener.onCharacteristicRead(gatt, characteristic, value, status)
            }

            @Deprecated("Compat callback for API < 33")
            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                listener.onCharacteristicReadLegacy(gatt, characteristic, status)
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                listener.onCharacteristicWrite(gatt, characteristic, status)
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int,
            ) {
                listener.onDescriptorWrite(gatt, descriptor, status)
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                listener.onCharacteristicChanged(gatt, characteristic, value)
            }

            @Deprecated("Compat callback for API < 33")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
            ) {
                listener.onCharacteristicChangedLegacy(gatt, characteristic)
            }
        }
}

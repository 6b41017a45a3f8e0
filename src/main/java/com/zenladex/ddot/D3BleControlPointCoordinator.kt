/*
 * Holds each write to the 2AAC control-point characteristic until its subscription is marked ready
 * and a minimum lead time has passed since it was enabled. scheduleOrFlush2AacWrite stores a copy
 * of the packet in the shared controlPoint runtime state, and enqueues a subscription when the
 * characteristic is not ready. scheduleDeferred2AacWrite works out the remaining delay and posts a
 * runnable on the main handler. flushDeferred2AacWriteIfReady then takes the packet and enqueues
 * the GATT write with pipeline and diagnostic logging. The class also picks the CCCD value for
 * each characteristic and queues the post-verify subscriptions and status read.
 */
package com.zenladex.ddot

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import android.util.Log
import java.util.Locale

internal class D3BleControlPointCoordinator(
    private val core: D3BleSessionCore,
) {
    /**
     * This is one shared instance, so removeCallbacks can cancel a pending flush before a new one
     * is posted. Its flush reports the reason "scheduled".
     */
    private val flushDeferred2AacWriteRunnable = Runnable {
        flushDeferred2AacWriteIfReady("scheduled")
    }

    /**
     * A flush that still runs after this call returns early, because the packet is already null.
     */
    fun clearDeferred2AacWrite() {
        core.runtime.controlPoint.deferred2AacWritePacket = null
        core.mainHandler.removeCallbacks(flushDeferred2AacWriteRunnable)
    }

    /**
     * This does nothing when no packet is pending. When the indication is not ready, it only logs
     * and leaves the packet stored for a later call.
     */
    fun scheduleDeferred2AacWrite(reason: String) {
        if (core.runtime.controlPoint.deferred2AacWritePacket == null) return
        if (!core.runtime.controlPoint.is2AacIndicationReady) {
            Log.d("D3Ble", "Deferring 2AAC control write: indication not ready reason=$reason pendingCommand=${core.handshakeState.pendingCommand}")
            return
        }
        val nowMs = core.deviceCurrentTimeMillis()
        // An unknown enable time counts as now, so the full lead time applies.
        val indicationEnabledAtMs = core.runtime.controlPoint.last2AacIndicationEnabledAtMillis ?: nowMs
        // The lead time is 1500 ms in the strict 861 flow and 2000 ms for a notification-based
        // control point on Android 10 or lower. In every other case it is 1000 ms.
        val minimumLeadMs = when {
            core.shouldUseStrict861VerifyFlow() -> 1_500L
            shouldUseNotificationForControlPoint() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q -> 2_000L
            else -> 1_000L
        }
        // Example: a lead of 1500 with the indication enabled 400 ms ago gives 1100 ms. If it was
        // enabled 2000 ms ago, the result is -500, which is clamped to 0, so the write flushes
        // immediately.
        val delayRemainingMs = (minimumLeadMs - (nowMs - indicationEnabledAtMs)).coerceAtLeast(0L)
        // Only one flush stays posted at a time, and it uses the latest delay.
        core.mainHandler.removeCallbacks(flushDeferred2AacWriteRunnable)
        if (delayRemainingMs == 0L) {
            flushDeferred2AacWriteIfReady(reason)
            return
        }
        Log.d("D3Ble", "Scheduling deferred 2AAC control write in ${delayRemainingMs}ms reason=$reason pendingCommand=${core.handshakeState.pendingCommand}")
        core.mainHandler.postDelayed(flushDeferred2AacWriteRunnable, delayRemainingMs)
    }

    fun flushDeferred2AacWriteIfReady(reason: String) {
        val packet = core.runtime.controlPoint.deferred2AacWritePacket ?: return
        if (!core.runtime.controlPoint.is2AacIndicationReady) {
            Log.d("D3Ble", "Skipping deferred 2AAC control write flush: indication not ready reason=$reason")
            return
        }
        // The packet is cleared before the write is enqueued. A second flush, such as the runnable
        // following a direct call, therefore cannot send the same packet twice.
        core.runtime.controlPoint.deferred2AacWritePacket = null
        enqueueProtocolCommandWrite(packet = packet, reason = reason)
    }

    /**
     * This method does not check readiness itself. It logs, tags a pipeline step for the
     * authentication commands, records a diagnostic event and then enqueues the write.
     */
    fun enqueueProtocolCommandWrite(packet: ByteArray, reason: String) {
        val packetBytes = packet.size
        val command = core.handshakeState.pendingCommand
        val serial = core.currentSerialNumber()
        val ble = core.mutableSession.value.deviceAddress
        Log.d("D3Ble", "control write 2AAC bytes=$packetBytes pendingCommand=$command serial=$serial ble=$ble reason=$reason")
        // Only VerifyPassword, Activate and SetPassword produce a pipeline step. Any other
        // command, or null, skips it.
        when (core.handshakeState.pendingCommand) {
            PendingCommand.VerifyPassword -> {
                D3MeasurementPipelineLog.step(
                    "AUTH_03_VERIFY_WRITE",
                    D3MeasurementPipelineLog.Outcome.OK,
                    "2AAC_write VerifyPassword bytes=${packet.size} ble=${core.mutableSession.value.deviceAddress} serial=${core.currentSerialNumber()}",
                )
            }
            PendingCommand.Activate -> {
                D3MeasurementPipelineLog.step(
                    "AUTH_04_ACTIVATE_WRITE",
                    D3MeasurementPipelineLog.Outcome.OK,
                    "2AAC_write Activate bytes=${packet.size} ble=${core.mutableSession.value.deviceAddress} serial=${core.currentSerialNumber()}",
                )
            }
            PendingCommand.SetPassword -> {
                D3MeasurementPipelineLog.step(
                    "AUTH_02_SET_PASSWORD_WRITE",
                    D3MeasurementPipelineLog.Outcome.OK,
                    "2AAC_write SetPassword bytes=${packet.size} ble=${core.mutableSession.value.deviceAddress}",
                )
            }
            else -> {}
        }
        core.diagnosticLogger.info(
            "ble_control",
            "2aac_write_enqueued",
            mapOf(
                "command" to (core.handshakeState.pendingCommand?.name ?: "none"),
                "packetBytes" to packet.size.toString(),
                "ble" to core.mutableSession.value.deviceAddress.orEmpty(),
                "reason" to reason,
            ),
        )
        core.gattQueue.enqueue(
            GattOperation.WriteCharacteristic(
                "00002aac-0000-1000-8000-00805f9b34fb",
                packet,
            ),
        )
    }

    /**
     * For 2AA7 and unlisted UUIDs, notification is preferred when supported, then indication, and
     * notification is the fallback when neither property bit is set. For 2AAC and 2A52, the
     * properties are ignored and the device model decides.
     */
    fun cccdValueFor(characteristic: BluetoothGattCharacteristic): ByteArray {
        val uuid = characteristic.uuid.toString().lowercase(Locale.US)
        // The infix and binds tighter than !=, so this tests the masked property bit.
        val supportsNotify = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
        val supportsIndicate = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
        // The UUID is lowercased with a fixed locale so that it matches the lowercase literals
        // below.
        return when (uuid) {
            "00002aa7-0000-1000-8000-00805f9b34fb" ->
                when {
                    supportsNotify -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    supportsIndicate -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                }
            "00002aac-0000-1000-8000-00805f9b34fb", "00002a52-0000-1000-8000-00805f9b34fb" -> {
                if (shouldUseNotificationForControlPoint()) {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else {
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                }
            }
            else ->
                when {
                    supportsNotify -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    supportsIndicate -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                }
        }
    }

    /**
     * The label comes from the same CCCD choice, so the logged mode matches the value that is
     * written.
     */
    fun modeForCharacteristic(characteristic: BluetoothGattCharacteristic): String {
        return D3CharacteristicDispatcher.modeLabelForCccd(cccdValueFor(characteristic))
    }

    /**
     * Outside the strict flow, 2AA9 is read directly through core. In the strict flow, the 2A52
     * and 2AA7 subscriptions are queued ahead of the 2AA9 read, so the read runs after them in
     * queue order.
     */
    fun queuePostVerifySetupAndReadStatus(reason: String) {
        if (!core.shouldUseStrict861VerifyFlow()) {
            core.readCharacteristic("00002aa9-0000-1000-8000-00805f9b34fb")
            return
        }
        // The flag limits the subscriptions to one set. Later calls only add another 2AA9 read.
        if (!core.runtime.handshake.strictPostVerifySetupQueued) {
            core.runtime.handshake.strictPostVerifySetupQueued = true
            D3MeasurementPipelineLog.step(
                "MEAS_01B_2AA7_RESUBSCRIBE",
                D3MeasurementPipelineLog.Outcome.OK,
                "strict861 post-verify setup reason=$reason enqueue 2A52+2AA7 then 2AA9",
            )
            Log.d("D3Ble", "strict861 post-verify setup reason=$reason enqueue enable 2A52/2AA7 before status read")
            core.gattQueue.enqueue(GattOperation.EnableNotifications("00002a52-0000-1000-8000-00805f9b34fb"))
            core.gattQueue.enqueue(GattOperation.EnableNotifications("00002aa7-0000-1000-8000-00805f9b34fb"))
        }
        core.gattQueue.enqueue(GattOperation.ReadCharacteristic("00002aa9-0000-1000-8000-00805f9b34fb"))
    }

    /**
     * This returns silently when there is no GATT connection. If 2AAC was not discovered, it fails
     * the handshake instead.
     */
    fun scheduleOrFlush2AacWrite(packet: ByteArray, refreshIndicationBeforeWrite: Boolean = false) {
        if (core.gattClient.gatt == null) return
        if (core.discoveredCharacteristics["00002aac-0000-1000-8000-00805f9b34fb"] == null) {
            core.failHandshake("2AAC characteristic not available.")
            return
        }
        // Records which command this write belongs to. The value is null when no command is
        // pending.
        core.handshakeState.pending2AacStep = core.handshakeState.pendingCommand?.name
        Log.d("D3Ble", "pending2AacStep set to ${core.handshakeState.pending2AacStep} (from pendingCommand=${core.handshakeState.pendingCommand?.name})")
        // The copy keeps later changes to the caller's array from altering the stored packet.
        core.runtime.controlPoint.deferred2AacWritePacket = packet.copyOf()
        // A refresh marks the indication not ready and clears the enable time before subscribing
        // again. The write then waits for a later schedule or flush call, and the lead time counts
        // from the new enable time.
        if (refreshIndicationBeforeWrite) {
            core.runtime.controlPoint.is2AacIndicationReady = false
            core.runtime.controlPoint.last2AacIndicationEnabledAtMillis = null
            core.gattQueue.enqueue(GattOperation.EnableNotifications("00002aac-0000-1000-8000-00805f9b34fb"))
            Log.d(
                "D3Ble",
                "Queued 2AAC indication refresh before control write pendingCommand=${core.handshakeState.pendingCommand} serial=${core.currentSerialNumber()} ble=${core.mutableSession.value.deviceAddress}",
            )
            return
        }
        if (!core.runtime.controlPoint.is2AacIndicationReady) {
            Log.d("D3Ble", "Deferring 2AAC control write until indication ready pendingCommand=${core.handshakeState.pendingCommand} serial=${core.currentSerialNumber()} ble=${core.mutableSession.value.deviceAddress}")
            core.gattQueue.enqueue(GattOperation.EnableNotifications("00002aac-0000-1000-8000-00805f9b34fb"))
            return
        }
        // Even when the indication is already ready, the lead time since it was last enabled is
        // still enforced.
        scheduleDeferred2AacWrite("existing 2AAC indication ready")
    }

    /**
     * The decision depends only on the device model string.
     */
    private fun shouldUseNotificationForControlPoint(): Boolean = supportsNotificationControlPointForModel(Build.MODEL)
}

/*
 * Handles a broadcast that switches the app to another sensor, and only in debuggable builds.
 * onReceive turns the intent extras into a mode and a serial number, then calls goAsync and does
 * the work in an IO coroutine. In that coroutine it resets pairing, records the switch in
 * SensorStatusStore, activates the sensor in one of three ways, and starts the connection service
 * and reconnect. The pending result is finished in every outcome.
 */
package com.zenladex.ddot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import com.zenladex.ddot.api.DeviceActivationRepository
import com.zenladex.ddot.api.NetworkModule
import com.zenladex.ddot.api.models.DeviceActivateResponse
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DebugSensorSwitchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // This check runs before the action check, so a non-debuggable build logs and ignores
        // every broadcast it receives.
        if (!isDebuggableBuild(context.applicationContext)) {
            Log.w(TAG, "Ignoring debug sensor switch in non-debug build")
            return
        }
        if (intent.action != ACTION_SWITCH_SENSOR) return

        // The mode is normalised, so " QR " becomes "qr", and a missing or blank extra becomes
        // "serial". An unrecognised value also ends up on the serial path, because only "qr" and
        // "device" are tested for.
        val mode = intent.getStringExtra(EXTRA_MODE)?.trim()?.lowercase(Locale.ROOT).orEmpty().ifBlank { MODE_SERIAL }
        val explicitDeviceId = intent.getStringExtra(EXTRA_DEVICE_ID)?.trim()?.takeIf { it.isNotBlank() }
        val explicitSessionId = intent.getStringExtra(EXTRA_SESSION_ID)?.trim()?.takeIf { it.isNotBlank() }
        val explicitBleIdentifier = intent.getStringExtra(EXTRA_BLE_IDENTIFIER)?.trim()?.takeIf { it.isNotBlank() }
        // The status extra is used only in device mode, where it is copied into the store and into
        // the local response.
        val explicitStatus = intent.getStringExtra(EXTRA_STATUS)?.trim()?.takeIf { it.isNotBlank() } ?: "ACTIVE"
        val explicitQrPayload = intent.getStringExtra(EXTRA_QR_PAYLOAD)?.trim()?.takeIf { it.isNotBlank() }
        // An explicit serial extra takes priority. Otherwise the serial comes from the QR payload,
        // first through Gs1Parser's serialNumber and then through extractSerialFromQrPayload.
        val explicitSerial = intent.getStringExtra(EXTRA_SERIAL_NUMBER)?.trim()?.takeIf { it.isNotBlank() }
            ?: explicitQrPayload?.let { Gs1Parser.parse(it).serialNumber ?: extractSerialFromQrPayload(it) }

        // Without a serial the method returns before goAsync, so no pending result is left
        // unfinished.
        val serial = explicitSerial ?: run {
            Log.e(TAG, "Missing serial number for debug sensor switch mode=$mode")
            return
        }

        // goAsync lets the coroutine run after onReceive returns. The result must be finished
        // exactly once, which the finally block does.
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                NetworkModule.initialize(appContext)
                val sensorStatusStore = SensorStatusStore.get(appContext)
                val sessionManager = D3BleSessionManager.get(appContext)
                val repository = DeviceActivationRepository.get(appContext)
                Log.d(
                    TAG,
                    "debug sensor switch start mode=$mode serial=$serial previousDeviceId=${sensorStatusStore.deviceId} previousBle=${sensorStatusStore.bleIdentifier} previousSerial=${sensorStatusStore.bestKnownSerialNumber()}"
                )

                if (mode == MODE_DEVICE) {
                    // Device mode is checked before prepareForManualPairing and clear. An
                    // incomplete intent therefore throws into the catch block while the store is
                    // still untouched.
                    check(explicitDeviceId != null && explicitSessionId != null && explicitBleIdentifier != null) {
                        "device mode requires device_id, session_id, and ble_identifier"
                    }
                }
                sessionManager.prepareForManualPairing()
                if (mode == MODE_DEVICE) {
                    // Only device mode clears the store. It writes every activation field itself
                    // instead of asking the repository for them.
                    sensorStatusStore.clear()
                }
                // Serial mode, and any unknown mode, records the switch with the serial alone and
                // no QR payload.
                if (mode != MODE_QR && mode != MODE_DEVICE) {
                    sensorStatusStore.beginExplicitSensorSwitch(serial)
                } else {
                    // If no QR payload was sent, the serial itself is parsed as the payload.
                    val qrPayload = explicitQrPayload ?: serial
                    val parsed = Gs1Parser.parse(qrPayload)
                    sensorStatusStore.beginExplicitSensorSwitch(serial, qrPayload = qrPayload)
                    // A factory code is stored only when sensorCode parses to a positive integer.
                    // For example, "12" is stored, while "0" or "abc" is skipped.
                    parsed.sensorCode?.toIntOrNull()?.takeIf { it > 0 }?.let(sensorStatusStore::storeFactoryCode)
                }

                val activation = if (mode == MODE_DEVICE) {
                    // The required extras were already checked before the store was touched; this
                    // check repeats it so the values are known to be non-null here.
                    check(explicitDeviceId != null && explicitSessionId != null && explicitBleIdentifier != null) {
                        "device mode requires device_id, session_id, and ble_identifier"
                    }
                    // The warm-up and expiry fields are null because no server response supplies
                    // them in this mode.
                    sensorStatusStore.updateFromActivate(
                        deviceId = explicitDeviceId,
                        bleIdentifier = explicitBleIdentifier,
                        sessionId = explicitSessionId,
                        status = explicitStatus,
                        serialNumber = serial,
                        warmupStartAt = null,
                        warmupRemainingSeconds = null,
                        expiresAt = null
                    )
                    // The response is built locally so the log that follows reads the same fields
                    // as in the repository modes.
                    DeviceActivateResponse(
                        deviceId = explicitDeviceId,
                        sessionId = explicitSessionId,
                        status = explicitStatus
                    )
                } else if (mode == MODE_QR) {
                    repository.activateWithQrPayload(serial, explicitQrPayload ?: serial)
                } else {
                    repository.activateWithSerialNumber(serial)
                }

                Log.d(
                    TAG,
                    "debug sensor switch activated mode=$mode serial=$serial deviceId=${activation.deviceId} sessionId=${activation.sessionId} status=${activation.status} ble=${sensorStatusStore.bleIdentifier}"
                )
                // A failure to start the service is logged and swallowed, so
                // ensureReconnectIfNeeded still runs.
                try {
                    D3ConnectionForegroundService.start(appContext)
                } catch (t: Throwable) {
                    Log.w(TAG, "foreground service start skipped during debug sensor switch", t)
                }
                sessionManager.ensureReconnectIfNeeded()
            } catch (t: Throwable) {
                // Every failure ends here, including the device-mode checks. It is logged and not
                // rethrown, and the finally block still finishes the broadcast.
                Log.e(TAG, "debug sensor switch failed serial=$serial", t)
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val TAG = "DebugSensorSwitch"
        const val ACTION_SWITCH_SENSOR = "com.zenladex.ddot.DEBUG_SWITCH_SENSOR"

        const val EXTRA_BLE_IDENTIFIER = "ble_identifier"
        const val EXTRA_DEVICE_ID = "device_id"
        const val EXTRA_MODE = "mode"
        const val EXTRA_QR_PAYLOAD = "qr_payload"
        const val EXTRA_SERIAL_NUMBER = "serial_number"
        const val EXTRA_SESSION_ID = "session_id"
        const val EXTRA_STATUS = "status"

        const val MODE_DEVICE = "device"
        const val MODE_QR = "qr"
        const val MODE_SERIAL = "serial"

        private fun isDebuggableBuild(context: Context): Boolean {
            // The result is true when the FLAG_DEBUGGABLE bit is set in the application's flags.
            return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }
    }
}

/*
 * Writes business audit events to Logcat at info level, as lines of the form "event=NAME
 * key=value". Most events are logged on every call. The sensor-data event is gated by a per-event
 * flag, which a BLE connection re-arms, so it logs at most once per connection.
 */
package com.zenladex.ddot.logging

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** Logcat-only business audit trail under [TAG]. */
object DDotAuditLogger {
    const val TAG = "DDotAudit"

    /**
     * Maps an event name to a flag that turns true once that event has been logged; emitOnce sets
     * these flags and bleConnected resets one.
     */
    private val onceFlags = ConcurrentHashMap<String, AtomicBoolean>()

    fun appLaunch() = emit("APP_LAUNCH", "status=success")

    fun loginSuccess() = emit("LOGIN_SUCCESS", "status=success")

    fun bleScanStarted() = emit("BLE_SCAN_STARTED", "status=success")

    fun bleConnected() {
        // Putting a fresh false flag in place re-arms SENSOR_DATA_RECEIVED, so the next realtime
        // frame is logged again.
        onceFlags["SENSOR_DATA_RECEIVED"] = AtomicBoolean(false)
        emit("BLE_CONNECTED", "status=success")
    }

    /** Logs the first realtime sensor frame after each BLE connection; history frames are skipped. */
    fun sensorDataReceived(glucoseMgdl: Int? = null, isHistory: Boolean = false) {
        if (isHistory) return
        emitOnce("SENSOR_DATA_RECEIVED") {
            "status=success${glucoseMgdl?.let { " glucoseMgdl=$it" }.orEmpty()}"
        }
    }

    fun glucoseSynced(insertedCount: Int, receivedCount: Int) {
        emit(
            "GLUCOSE_SYNCED",
            "status=success receivedCount=$receivedCount insertedCount=$insertedCount",
        )
    }

    fun apiSuccess(endpoint: String) = emit("API_SUCCESS", "status=success endpoint=$endpoint")

    fun ocrCompleted(source: String = "medical_record_upload") =
        emit("OCR_COMPLETED", "status=success source=$source")

    fun aiReportGenerated() = emit("AI_REPORT_GENERATED", "status=success")

    fun notificationReceived(kind: String) =
        emit("NOTIFICATION_RECEIVED", "status=success kind=$kind")

    fun backgroundSync(reason: String) =
        emit("BACKGROUND_SYNC", "status=success reason=$reason")

    fun healthConnectSync(todaySteps: Int) =
        emit("HEALTH_CONNECT_SYNC", "status=success todaySteps=$todaySteps")

    private fun emitOnce(event: String, detail: () -> String) {
        val flag = onceFlags.getOrPut(event) { AtomicBoolean(false) }
        // compareAndSet lets only the first caller switch the flag, so only that caller builds the
        // detail string and logs it.
        if (flag.compareAndSet(false, true)) {
            emit(event, detail())
        }
    }

    private fun emit(event: String, detail: String) {
        Log.i(TAG, "event=$event $detail")
    }
}

/*
 * Writes one-line Logcat entries, each prefixed step=<code>, so a reading can be traced from the
 * BLE callback through decrypt, parse, local queue and server upload. step chooses the log level
 * from the outcome or an attached throwable. debug logs without an outcome field. The constants
 * supply the step codes, grouped by phase.
 */
package com.zenladex.ddot

import android.util.Log

/**
 * Structured BLE→upload trace for D3 sensors. Observe only — uses [Log].
 * Filter Logcat with tag `D3Pipeline` or prefix `step=`.
 */
object D3MeasurementPipelineLog {
    const val TAG = "D3Pipeline"

    /**
     * step maps FAIL to error, WARN and SKIP to warning, and OK to info.
     */
    enum class Outcome { OK, SKIP, FAIL, WARN }

    /**
     * Builds lines such as step=AUTH_03_VERIFY_WRITE outcome=OK followed by detail. Detail is
     * appended verbatim after a space, so an empty detail leaves a trailing space.
     */
    fun step(stepCode: String, outcome: Outcome, detail: String, throwable: Throwable? = null) {
        val line = "step=$stepCode outcome=${outcome.name} $detail"
        // Any attached throwable is logged at error level regardless of outcome
        if (throwable != null) {
            Log.e(TAG, line, throwable)
            return
        }
        when (outcome) {
            Outcome.FAIL -> Log.e(TAG, line)
            Outcome.WARN, Outcome.SKIP -> Log.w(TAG, line)
            Outcome.OK -> Log.i(TAG, line)
        }
    }

    /**
     * Omits the outcome= field, so a Logcat filter that matches on outcome will not show these
     * lines.
     */
    fun debug(stepCode: String, detail: String) {
        Log.d(TAG, "step=$stepCode $detail")
    }

    // Connect / GATT
    const val CONN_STATE = "CONN_01_STATE"
    const val CONN_SERVICES = "CONN_02_SERVICES"
    const val CONN_FEATURE_SEQ = "CONN_03_FEATURE_READ_SEQ"

    // Auth / handshake
    const val HANDSHAKE_START = "AUTH_01_HANDSHAKE"
    const val SET_PASSWORD_SENT = "AUTH_02_SET_PASSWORD_WRITE"
    const val VERIFY_SENT = "AUTH_03_VERIFY_WRITE"
    const val ACTIVATE_SENT = "AUTH_04_ACTIVATE_WRITE"
    const val AAC_IND = "AUTH_05_2AAC_INDICATION"
    const val AAC_TIMEOUT = "AUTH_06_2AAC_TIMEOUT"

    // Measurement
    const val MEAS_NOTIFY = "MEAS_01_2AA7_BLE_CALLBACK"
    /**
     * Codes carry a phase prefix and an ordinal, MEAS_01 through MEAS_09, so sorting or filtering
     * by prefix lists one phase in order; the 01B resubscribe step sorts between 01 and 02.
     */
    const val MEAS_SUB_REFRESH = "MEAS_01B_2AA7_RESUBSCRIBE"
    const val MEAS_PIPELINE = "MEAS_02_HANDLER_ENTER"
    const val MEAS_DECRYPT = "MEAS_03_DECRYPT"
    const val MEAS_PARSE = "MEAS_04_PARSE"
    const val MEAS_UI = "MEAS_05_SESSION_UI"
    const val MEAS_QUEUE = "MEAS_06_LOCAL_QUEUE"
    const val MEAS_UPLOAD = "MEAS_07_SERVER_UPLOAD"
    const val MEAS_ALERT = "MEAS_08_ALERTS"
    const val MEAS_WATCHDOG = "MEAS_09_WATCHDOG"

    // FEAT_2AA8
    const val FEAT_READ = "FEAT_01_2AA8"

    // Backfill
    const val BFILL_TRIGGER = "BFILL_01_TRIGGER"
    const val BFILL_REQ = "BFILL_02_REQUEST"
    const val BFILL_END = "BFILL_03_END"

    // Sync
    const val SYNC_ENTER = "SYNC_01_UPLOAD_ENTER"
    const val SYNC_EMPTY = "SYNC_02_QUEUE_EMPTY"
    const val SYNC_BATCH = "SYNC_03_BATCH"
    const val SYNC_OK = "SYNC_04_RESPONSE"
    const val SYNC_ERR = "SYNC_05_ERROR"
}

/*
 * Reads the persisted diagnostic lines and the sensor status, then renders them as one plain-text
 * report. Each line is parsed into a D3LogEntry, and lines that fail to parse are dropped. The
 * report has app and device facts, a sensor summary, the parsed entries and every raw line.
 * Messages and raw lines pass through D3LogSanitizer.sanitizeMessage before they are written.
 * writeExportFile saves the report under the cache directory so that D3LogShareHelper can share
 * it.
 */
package com.zenladex.ddot.logging

import android.content.Context
import com.zenladex.ddot.SensorStatusStore
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.io.File

/**
 * Builds a single plain-text diagnostic export for sharing (sanitized where applicable).
 */
object D3LogExporter {

    private val gsonPretty = GsonBuilder().setPrettyPrinting().create()
    private val gsonCompact = Gson()

    fun buildExportText(context: Context): String {
        // The application context is used for the store lookups and the package queries, so an
        // Activity context passed in is not held by them.
        val app = context.applicationContext
        val store = D3LogStore.get(app)
        val status = SensorStatusStore.get(app)
        val rawLines = store.readAllLines()
        // Entries can be fewer than rawLines, because a malformed line is dropped here but is
        // still printed in the raw section below.
        val entries = parseJsonLines(rawLines)
        // A null versionName falls back to the numeric versionCode. Any exception from the lookup
        // yields "unknown".
        val versionName =
            runCatching {
                val pi = app.packageManager.getPackageInfo(app.packageName, 0)
                pi.versionName ?: pi.versionCode.toString()
            }.getOrDefault("unknown")

        val generatedAt = D3LogStore.utcIsoNow()

        return buildString {
            appendLine("D Dot — D3 diagnostic export")
            appendLine("Generated (UTC): $generatedAt")
            appendLine()
            appendLine("=== App / device ===")
            appendLine("App version: $versionName")
            appendLine("Package: ${app.packageName}")
            appendLine("Device: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
            appendLine("Android: ${android.os.Build.VERSION.RELEASE} (SDK ${android.os.Build.VERSION.SDK_INT})")
            appendLine()
            appendLine("=== Sensor summary (non-secret) ===")
            appendLine("serial: ${status.serialNumber ?: "--"}")
            appendLine("device_id: ${status.deviceId ?: "--"}")
            appendLine("session_id: ${status.sessionId ?: "--"}")
            appendLine("ble_identifier: ${status.bleIdentifier ?: "--"}")
            appendLine("status: ${status.status ?: "--"}")
            appendLine("warmup_start_at: ${status.warmupStartAt ?: "--"}")
            appendLine("session_start_at: ${status.sessionStartAt ?: "--"}")
            appendLine("warmup_remaining_s: ${status.warmupRemainingSeconds?.toString() ?: "--"}")
            appendLine("expires_at: ${status.expiresAt ?: "--"}")
            appendLine("work_time_days: ${status.workTimeDays?.toString() ?: "--"}")
            appendLine("pairing_in_progress: ${status.isPairingInProgress}")
            appendLine("stored_sensor_expired: ${status.isStoredSensorExpired()}")
            appendLine("last_qr_payload: ${truncateQr(status.lastQrPayload)}")
            appendLine()
            appendLine("=== D3 diagnostic log (${entries.size} entries) ===")
            if (entries.isEmpty()) {
                appendLine("(no persisted diagnostic entries yet)")
            } else {
                entries.forEach { entry ->
                    val metaSuffix =
                        entry.meta?.takeIf { it.isNotEmpty() }?.let { " | " + gsonPretty.toJson(it) } ?: ""
                    val msg = D3LogSanitizer.sanitizeMessage(entry.message)
                    appendLine(
                        "${entry.tsIsoUtc} [${entry.level}] [${entry.category}] $msg$metaSuffix"
                    )
                }
            }
            appendLine()
            appendLine("=== Raw JSONL (sanitized at capture; re-sanitized above) ===")
            if (rawLines.isEmpty()) {
                appendLine("(empty)")
            } else {
                // Each raw line is sanitized as a whole string, so the regexes run across its JSON
                // keys as well as its values.
                rawLines.forEach { line ->
                    appendLine(D3LogSanitizer.sanitizeMessage(line))
                }
            }
        }
    }

    fun writeExportFile(context: Context): File {
        val app = context.applicationContext
        val dir = File(app.cacheDir, "ddot-debug")
        // The return value of mkdirs is ignored, so an existing directory is fine.
        dir.mkdirs()
        // The name is fixed, so each export overwrites the previous file.
        val file = File(dir, "d3-diagnostics-export.txt")
        file.writeText(buildExportText(app), Charsets.UTF_8)
        return file
    }

    /**
     * Only JsonSyntaxException is caught. A blank line or a literal null comes back from Gson as
     * null, and mapNotNull drops it.
     */
    private fun parseJsonLines(lines: List<String>): List<D3LogEntry> =
        lines.mapNotNull { line ->
            try {
                gsonCompact.fromJson(line, D3LogEntry::class.java)
            } catch (_: JsonSyntaxException) {
                null
            }
        }

    /**
     * The payload is trimmed before measuring. A 60-character payload becomes its first 24
     * characters plus "…[len=60]", and one of 48 characters or fewer is kept whole.
     */
    private fun truncateQr(payload: String?): String {
        if (payload.isNullOrBlank()) return "--"
        val p = payload.trim()
        if (p.length <= 48) return p
        return p.take(24) + "…[len=${p.length}]"
    }
}

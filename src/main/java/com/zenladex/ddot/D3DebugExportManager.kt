/*
 * Builds a plain-text diagnostic report from the app's local stores and wraps it in a share
 * Intent. buildShareIntent writes the output of buildDebugReport into a fixed cache file, exposes
 * that file through FileProvider and returns an ACTION_SEND intent carrying the content URI. The
 * report covers the current user, sensor status fields, alert settings, recent readings, the
 * pending upload queue and the sensor inventory, with structured parts printed as pretty JSON.
 * Callers obtain the one shared instance through get.
 */
package com.zenladex.ddot

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.zenladex.ddot.api.AlertSettingsStore
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.ServerTimeProvider
import com.google.gson.GsonBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class D3DebugExportManager private constructor(context: Context) {
    /**
     * The singleton holds the application context, not the caller's context, so it never keeps an
     * Activity alive.
     */
    private val appContext = context.applicationContext
    private val authRepository = AuthRepository.get(appContext)
    private val sensorStatusStore = SensorStatusStore.get(appContext)
    private val sensorInventoryStore = D3SensorInventoryStore.get(appContext)
    private val syncManager = D3SyncManager.get(appContext)
    private val alertSettingsStore = AlertSettingsStore.get(appContext)
    private val gson = GsonBuilder().setPrettyPrinting().create()

    suspend fun buildShareIntent(): Intent {
        // Every export uses the same path, so each call overwrites the previous report.
        val outputFile = File(appContext.cacheDir, "ddot-debug/d3-debug-export.txt")
        // Creates the ddot-debug folder on first use, because writeText fails if the parent
        // directory is missing.
        outputFile.parentFile?.mkdirs()
        outputFile.writeText(buildDebugReport())

        // The authority must match a FileProvider declared for this package, and that provider's
        // paths must cover this cache folder. Otherwise getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.fileprovider",
            outputFile
        )

        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "D Dot debug export")
            putExtra(Intent.EXTRA_TEXT, "D Dot local debug export")
            // Lets the receiving app read the content URI without needing any storage permission
            // of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private suspend fun buildDebugReport(): String {
        val pending = syncManager.pendingReadings()
        // Only the last 40 queue entries go into the report. A shorter queue is included in full.
        val recentPending = pending.takeLast(40)
        val recentSnapshot = syncManager.recentReadingsSnapshot(40)
        val inventoryState = sensorInventoryStore.exportSnapshot()
        // If the profile lookup fails, profileId stays null and the report prints "--" instead of
        // aborting the whole export.
        val profileId = runCatching { authRepository.getPrimaryProfileId() }.getOrNull()
        val currentUserName = authRepository.getCachedCurrentUserName()
        val alertSettings = alertSettingsStore.load()
        // The current time is first rendered as an ISO-8601 UTC string. It is then reformatted
        // with a 12-hour pattern that has an AM/PM marker.
        val generatedAt = AppDateTime.formatApiUtc(
            isoUtc(ServerTimeProvider.now().time),
            "yyyy-MM-dd hh:mm:ss a"
        )

        return buildString {
            appendLine("D Dot Debug Export")
            appendLine("Generated At: $generatedAt")
            appendLine()
            appendLine("[Current User]")
            appendLine("Name: ${currentUserName ?: "--"}")
            appendLine("Profile Id: ${profileId ?: "--"}")
            appendLine()
            appendLine("[Sensor Status Store]")
            appendLine("Device Id: ${sensorStatusStore.deviceId ?: "--"}")
            appendLine("Serial Number: ${sensorStatusStore.serialNumber ?: "--"}")
            appendLine("BLE Identifier: ${sensorStatusStore.bleIdentifier ?: "--"}")
            appendLine("Session Id: ${sensorStatusStore.sessionId ?: "--"}")
            appendLine("Status: ${sensorStatusStore.status ?: "--"}")
            appendLine("Warmup Start: ${sensorStatusStore.warmupStartAt ?: "--"}")
            appendLine("Session Start: ${sensorStatusStore.sessionStartAt ?: "--"}")
            appendLine("Resolved Warmup Anchor: ${sensorStatusStore.resolvedWarmupAnchor() ?: "--"}")
            appendLine("Warmup Remaining Seconds: ${sensorStatusStore.warmupRemainingSeconds ?: "--"}")
            appendLine("Expires At: ${sensorStatusStore.expiresAt ?: "--"}")
            appendLine("Work Time Days: ${sensorStatusStore.workTimeDays ?: "--"}")
            appendLine("Factory Code: ${sensorStatusStore.factoryCode ?: "--"}")
            appendLine("Last QR Payload: ${sensorStatusStore.lastQrPayload ?: "--"}")
            appendLine()
            appendLine("[Alert Settings]")
            appendLine(gson.toJson(alertSettings))
            appendLine()
            appendLine("[Recent Readings Snapshot]")
            appendLine(gson.toJson(recentSnapshot))
            appendLine()
            appendLine("[Pending Upload Queue]")
            appendLine(gson.toJson(recentPending))
            appendLine()
            appendLine("[Local Sensor Inventory]")
            appendLine(gson.toJson(inventoryState))
        }
    }

    companion object {
        @Volatile
        private var instance: D3DebugExportManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from both constructing one.
         */
        fun get(context: Context): D3DebugExportManager {
            return instance ?: synchronized(this) {
                instance ?: D3DebugExportManager(context).also { instance = it }
            }
        }

        /**
         * Creates a new formatter on each call because SimpleDateFormat is not thread-safe. For
         * example, 0 millis yields 1970-01-01T00:00:00.000Z.
         */
        private fun isoUtc(timeMillis: Long): String {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            return formatter.format(Date(timeMillis))
        }
    }
}

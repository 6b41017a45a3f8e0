/*
 * Keeps two stores of sensor readings in shared preferences: an upload queue, and a
 * recent-readings cache trimmed to a 24-hour window. queueReading adds a reading to both stores.
 * uploadQueuedReadings sends one device and session's queued rows in batches of up to 100, then
 * removes only the rows the server response confirms. After each batch it raises a
 * per-device/session upload watermark. Every queue change runs under one Mutex. The cache is
 * deduplicated by identity and pruned around trusted server time before it is saved, and each save
 * is also published through a StateFlow.
 */
package com.zenladex.ddot

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.ServerTimeProvider
import com.zenladex.ddot.api.models.FailedBulkReading
import com.zenladex.ddot.api.models.GlucoseBulkUploadResponse
import com.zenladex.ddot.api.models.GlucoseReading
import com.zenladex.ddot.api.models.RejectedBulkReading
import com.zenladex.ddot.logging.DDotAuditLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val D3SyncTag = "D3Sync"

/**
 * Reached only through get(), so one instance holds the mutex and the flow for the whole process.
 */
class D3SyncManager private constructor(context: Context) {

    private val appContext = context.applicationContext
    /**
     * This one preferences file holds the queue JSON, the recent-readings JSON, and the
     * per-device/session watermark integers.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val glucoseRepository = GlucoseRepository.get(appContext)

    /**
     * Each load-modify-save of the queue or recent list runs under this lock. Two unguarded
     * writers could each save their own copy of the JSON and lose the other's change.
     */
    private val uploadMutex = Mutex()
    /**
     * Seeded from storage already pruned and deduplicated, so collectors start with a cleaned
     * list. After that it changes only in saveRecentReadings.
     */
    private val recentReadingsState = MutableStateFlow(
        dedupeByIdentity(pruneRecentWindow(loadRecentReadings()))
    )
    val recentReadingsFlow: StateFlow<List<D3QueuedReading>> = recentReadingsState.asStateFlow()

    /**
     * Duplicate check compares deviceId, sessionId and sequenceNo exactly, case included, whereas
     * identityKey lowercases the ids. The reading still enters the recent cache even when it is a
     * duplicate.
     */
    suspend fun queueReading(reading: D3QueuedReading) {
        uploadMutex.withLock {
            rememberRecentReading(reading)
            val queue = loadQueue().toMutableList()
            val alreadyQueued = queue.any {
                it.deviceId == reading.deviceId && it.sessionId == reading.sessionId && it.sequenceNo == reading.sequenceNo
            }
            if (alreadyQueued) {
                D3MeasurementPipelineLog.debug(
                    "MEAS_06_LOCAL_QUEUE",
                    "queue_skip_duplicate seq=${reading.sequenceNo} deviceId=${reading.deviceId} recordedAt=${reading.recordedAt}"
                )
            } else {
                queue.add(reading)
                saveQueue(queue)
            }
        }
        // Runs after the lock is released, on every call, including when the reading was a
        // duplicate.
        D3GlucoseWidgetRenderer.requestUpdate(appContext)
        GlucoseLiveActivityManager.get(appContext).refreshFromLocalReadings()
    }

    /**
     * Batches are processed in order, and each one saves the queue and watermark as it finishes.
     * If the API throws, the exception propagates: batches already done stay removed, while the
     * current batch and later ones stay queued.
     */
    suspend fun uploadQueuedReadings(deviceId: String, sessionId: String) {
        D3MeasurementPipelineLog.step(
            "SYNC_01_UPLOAD_ENTER",
            D3MeasurementPipelineLog.Outcome.OK,
            "uploadQueuedReadings_enter deviceId=$deviceId sessionId=$sessionId"
        )
        uploadMutex.withLock {
            var queue = loadQueue()
            val pending = selectPendingForUpload(queue, deviceId, sessionId)
            if (pending.isEmpty()) {
                D3MeasurementPipelineLog.step(
                    "SYNC_02_QUEUE_EMPTY",
                    D3MeasurementPipelineLog.Outcome.SKIP,
                    "no_pending_rows_for_device_session queueSize=${queue.size} deviceId=$deviceId"
                )
                // Saves the queue as it was loaded, even though nothing changed.
                saveQueue(queue)
                return
            }

            // Pending rows are in ascending sequence order, so 250 rows become batches of 100, 100
            // and 50, lowest sequences first.
            pending.chunked(BATCH_SIZE).forEach { batch ->
                val sanitizedBatch = batch.map(::sanitizeQueuedReadingTimestamp)
                D3MeasurementPipelineLog.step(
                    "SYNC_03_BATCH",
                    D3MeasurementPipelineLog.Outcome.OK,
                    "batch_size=${sanitizedBatch.size} seqRange=${sanitizedBatch.minOfOrNull { it.sequenceNo }?.let { a -> "$a..${sanitizedBatch.maxOf { it.sequenceNo }}" } ?: "?"} firstRecordedAt=${sanitizedBatch.firstOrNull()?.recordedAt}"
                )
                sanitizedBatch.forEach { reading ->
                    Log.d(
                        "D3Sync",
                        "Bulk upload audit seq=${reading.sequenceNo} recordedAt=${reading.recordedAt} isHistory=${reading.isHistory} glucose=${reading.glucoseMgdl} deviceId=${reading.deviceId} sessionId=${reading.sessionId}"
                    )
                }
                val response = try {
                    glucoseRepository.uploadBleReadings(
                        deviceId = deviceId,
                        sessionId = sessionId,
                        readings = sanitizedBatch.map { it.toBulkItem() },
                    )
                } catch (e: Exception) {
                    D3MeasurementPipelineLog.step(
                        "SYNC_05_ERROR",
                        D3MeasurementPipelineLog.Outcome.FAIL,
                        "api_upload_threw batch_size=${sanitizedBatch.size} seqRange=${sanitizedBatch.minOfOrNull { it.sequenceNo }?.let { a -> "$a..${sanitizedBatch.maxOf { it.sequenceNo }}" } ?: "?"} deviceId=$deviceId",
                        e
                    )
                    // Rethrown after logging, so the caller sees the failure and no rows of this
                    // batch are removed.
                    throw e
                }
                D3MeasurementPipelineLog.step(
                    "SYNC_04_RESPONSE",
                    D3MeasurementPipelineLog.Outcome.OK,
                    "api_response received=${response.receivedCount} inserted=${response.insertedCount} deduped=${response.dedupedCount} rejected=${response.rejectedCount} failed=${response.failedCount}"
                )

                // Missing counts are logged as 0.
                DDotAuditLogger.glucoseSynced(response.insertedCount ?: 0, response.receivedCount ?: 0)
                DDotAuditLogger.apiSuccess("glucose/bulk-upload")

                // Duplicate sequence numbers within a batch collapse into one entry.
                val submittedSequenceNos = sanitizedBatch.map { it.sequenceNo }.toSet()
                val resolution = resolveBulkUpload(submittedSequenceNos, response)
                logBulkIssues("rejected", resolution.rejectedSequenceNos, response.rejected.orEmpty().map { it.toBulkIssue() })
                logBulkIssues("failed", resolution.failedSequenceNos, response.failed.orEmpty().map { it.toBulkIssue() })
                // An ambiguous resolution accepts nothing, so the whole batch stays queued, the
                // watermark cannot move, and the rows are resent on the next call.
                if (resolution.ambiguous) {
                    D3MeasurementPipelineLog.step(
                        "SYNC_04_RESPONSE",
                        D3MeasurementPipelineLog.Outcome.WARN,
                        "response_ambiguous keeping_rows_pending received=${response.receivedCount} inserted=${response.insertedCount} deduped=${response.dedupedCount} rejected=${response.rejectedCount} failed=${response.failedCount}"
                    )
                    Log.w(
                        "D3Sync",
                        "Bulk upload response ambiguous for deviceId=$deviceId sessionId=$sessionId received=${response.receivedCount} inserted=${response.insertedCount} deduped=${response.dedupedCount} rejected=${response.rejectedCount} failed=${response.failedCount}; keeping unresolved rows pending"
                    )
                }
                val acceptedSequenceNos = resolution.acceptedSequenceNos
                D3MeasurementPipelineLog.step(
                    "SYNC_04_RESPONSE",
                    if (acceptedSequenceNos.isNotEmpty()) D3MeasurementPipelineLog.Outcome.OK else D3MeasurementPipelineLog.Outcome.WARN,
                    "resolution accepted=${acceptedSequenceNos.size} rejected=${resolution.rejectedSequenceNos.size} failed=${resolution.failedSequenceNos.size} acceptedMax=${acceptedSequenceNos.maxOrNull()}"
                )

                // Only accepted rows are dropped. Rejected and failed rows stay queued and will be
                // sent again next time.
                queue = queue.filterNot { item ->
                    item.deviceId == deviceId && item.sessionId == sessionId && acceptedSequenceNos.contains(item.sequenceNo)
                }
                // Example: watermark -1, batch 1..100, seq 5 failed. Seq 5 stays queued and is
                // below the accepted maximum 100, so the watermark stays -1.
                val prevWm = getLastUploadedSequence(deviceId, sessionId)
                val wm = computeUploadWatermark(
                    currentWatermark = prevWm,
                    remainingQueue = queue,
                    deviceId = deviceId,
                    sessionId = sessionId,
                    acceptedSequenceNos = acceptedSequenceNos,
                )
                setLastUploadedSequence(deviceId, sessionId, wm)
                saveQueue(queue)
            }
        }
    }

    /**
     * Deduplicating also reorders rows newest first, and the result overwrites the stored queue.
     */
    suspend fun pendingReadings(): List<D3QueuedReading> = uploadMutex.withLock {
        dedupeByIdentity(loadQueue()).also(::saveQueue)
    }

    /** Clears persisted upload queue rows for [deviceId]. */
    suspend fun discardPendingUploadsForDevice(deviceId: String) {
        // Matches deviceId exactly, so every session of that device is cleared.
        uploadMutex.withLock {
            val newQueue = loadQueue().filter { it.deviceId != deviceId }
            saveQueue(newQueue)
            D3MeasurementPipelineLog.step(
                "SYNC_02_QUEUE_EMPTY",
                D3MeasurementPipelineLog.Outcome.OK,
                "discardPendingUploadsForDevice deviceId=$deviceId remainingQueue=${newQueue.size}"
            )
        }
    }

    /**
     * Saving the pruned list also pushes it to recentReadingsFlow.
     */
    suspend fun recentReadings(): List<D3QueuedReading> = uploadMutex.withLock {
        dedupeByIdentity(pruneRecentWindow(loadRecentReadings())).also(::saveRecentReadings)
    }

    /**
     * Reads without the lock and saves nothing. Rows with isHistory set are skipped, and the
     * newest remaining row by recordedAt is returned.
     */
    fun latestRecentLiveReadingSnapshot(): D3QueuedReading? {
        return dedupeByIdentity(pruneRecentWindow(loadRecentReadings()))
            .filterNot { it.isHistory }
            .maxByOrNull { parseRecordedAt(it.recordedAt)?.time ?: Long.MIN_VALUE }
    }

    /**
     * Merges server readings into the recent cache. Where identities match, dedupe keeps the
     * higher-priority row; the result is pruned to the window before saving. The widget and live
     * activity refresh after the lock is released.
     */
    suspend fun cacheRecent24HourReadings(readings: List<GlucoseReading>) {
        uploadMutex.withLock {
            val merged = dedupeByIdentity(
                loadRecentReadings() + readings.map { reading ->
                    D3QueuedReading(
                        reading.deviceId,
                        reading.sessionId ?: "",
                        -1,
                        reading.recordedAt,
                        reading.glucoseMgdl,
                        reading.qualityFlag ?: "OK",
                        reading.sensorState ?: "ACTIVE",
                        null,
                        false,
                        null,
                        true,
                    )
                },
            )
            saveRecentReadings(pruneRecentWindow(merged))
        }
        D3GlucoseWidgetRenderer.requestUpdate(appContext)
        GlucoseLiveActivityManager.get(appContext).refreshFromLocalReadings()
    }

    /**
     * Newest first, at most limit rows; reads without locking and writes nothing back.
     */
    fun recentReadingsSnapshot(limit: Int = 24): List<D3QueuedReading> {
        return dedupeByIdentity(pruneRecentWindow(loadRecentReadings()))
            .sortedByDescending { parseRecordedAt(it.recordedAt)?.time ?: Long.MIN_VALUE }
            .take(limit)
    }

    /**
     * -1 when no upload has been recorded for this device and session.
     */
    private fun getLastUploadedSequence(deviceId: String, sessionId: String): Int {
        return prefs.getInt(lastUploadedKey(deviceId, sessionId), -1)
    }

    private fun setLastUploadedSequence(deviceId: String, sessionId: String, sequenceNo: Int) {
        prefs.edit().putInt(lastUploadedKey(deviceId, sessionId), sequenceNo).apply()
    }

    /**
     * -1 when nothing has been recorded for this device and session.
     */
    fun lastProcessedSequence(deviceId: String, sessionId: String): Int {
        return prefs.getInt(lastProcessedKey(deviceId, sessionId), -1)
    }

    /**
     * Returns [lastProcessedSequence]; if it is above [maxValidSequence], it is treated as stale,
     * reset to -1 and saved.
     *
     * @param maxValidSequence highest valid sequence number, or -1 if unknown
     */
    fun validatedLastProcessedSequence(
        deviceId: String,
        sessionId: String,
        readingCountFrom2AA9: Int,
        maxValidSequence: Int,
    ): Int {
        // Example: stored 50, maxValidSequence 30, so the value is reset and saved as -1. When
        // maxValidSequence is -1, the stored value is returned unchecked.
        var lp = lastProcessedSequence(deviceId, sessionId)
        if (maxValidSequence >= 0 && lp > maxValidSequence) {
            lp = -1
            saveLastProcessedSequence(deviceId, sessionId, -1)
        }
        return lp
    }

    fun saveLastProcessedSequence(deviceId: String, sessionId: String, sequenceNo: Int) {
        prefs.edit().putInt(lastProcessedKey(deviceId, sessionId), sequenceNo).apply()
    }

    /**
     * A missing or blank value, or any parse error, yields an empty list rather than an exception.
     */
    private fun loadQueue(): List<D3QueuedReading> {
        val json = prefs.getString(KEY_QUEUE, null).orEmpty()
        if (json.isBlank()) return emptyList()

        val type = object : TypeToken<List<D3QueuedReading>>() {}.type
        return try {
            gson.fromJson<List<D3QueuedReading>>(json, type)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Same empty-list fallback as loadQueue, applied to the recent cache.
     */
    private fun loadRecentReadings(): List<D3QueuedReading> {
        val json = prefs.getString(KEY_RECENT_READINGS, null).orEmpty()
        if (json.isBlank()) return emptyList()

        val type = object : TypeToken<List<D3QueuedReading>>() {}.type
        return try {
            gson.fromJson<List<D3QueuedReading>>(json, type)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun saveQueue(queue: List<D3QueuedReading>) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // the next loadQueue sees this list.
        prefs.edit().putString(KEY_QUEUE, gson.toJson(queue)).apply()
    }

    private fun saveRecentReadings(readings: List<D3QueuedReading>) {
        prefs.edit().putString(KEY_RECENT_READINGS, gson.toJson(readings)).apply()
        // The flow receives a deduplicated copy, even if the caller passed an undeduplicated list.
        recentReadingsState.value = dedupeByIdentity(readings)
    }

    /**
     * Called only from queueReading, inside uploadMutex.
     */
    private fun rememberRecentReading(reading: D3QueuedReading) {
        val merged = dedupeByIdentity(loadRecentReadings() + reading)
        saveRecentReadings(pruneRecentWindow(merged))
    }

    /**
     * Ids are lowercased, so ids differing only in letter case share one watermark.
     */
    private fun lastUploadedKey(deviceId: String, sessionId: String): String =
        "d3_last_uploaded_${deviceId.lowercase(Locale.ROOT)}_${sessionId.lowercase(Locale.ROOT)}"

    private fun lastProcessedKey(deviceId: String, sessionId: String): String =
        "d3_last_processed_${deviceId.lowercase(Locale.ROOT)}_${sessionId.lowercase(Locale.ROOT)}"

    companion object {
        private const val PREFS_NAME = "d3_sync_store"
        private const val KEY_QUEUE = "queue"
        private const val KEY_RECENT_READINGS = "recent_readings"
        /**
         * 24 h = 86,400,000 ms.
         */
        private const val RECENT_WINDOW_MS = 24L * 60L * 60L * 1000L
        /**
         * Maximum number of readings sent in one bulk-upload request.
         */
        private const val BATCH_SIZE = 100

        @Volatile
        private var instance: D3SyncManager? = null

        fun get(context: Context): D3SyncManager =
            instance ?: synchronized(this) {
                instance ?: D3SyncManager(context).also { instance = it }
            }

        private fun isoDateTime(date: Date): String {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe.
            // Output is UTC with milliseconds and a literal Z.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            return formatter.format(date)
        }

        /**
         * Works out which attempted sequence numbers the response confirms, so their queue rows can be removed.
         *
         * Rejected and failed rows count only when the response names their sequenceNo among the attempted ones.
         * If counts or identities are inconsistent, the result is ambiguous and nothing is accepted.
         */
        internal fun resolveBulkUpload(
            attemptedSequenceNos: Set<Int>,
            response: GlucoseBulkUploadResponse,
        ): BulkUploadResolution {
            // Missing counts are treated as 0, so a response that lists rejected rows but reports
            // no count is ambiguous.
            val rejectedCount = response.rejectedCount ?: 0
            val failedCount = response.failedCount ?: 0
            val rejectedSequenceNos = extractRejectedSequenceNos(response.rejected, attemptedSequenceNos)
            val failedSequenceNos = extractFailedSequenceNos(response.failed, attemptedSequenceNos)
            // Example: attempted {1,2,3,4}, rejected [3], failed [4], so the candidate accepted
            // set is {1,2}.
            val acceptedSequenceNos = attemptedSequenceNos - rejectedSequenceNos - failedSequenceNos
            // Listed entries with null or unattempted sequence numbers are dropped before
            // counting, so such entries also make the count differ.
            val missingRejectionDetail = rejectedCount != rejectedSequenceNos.size
            val missingFailureDetail = failedCount != failedSequenceNos.size
            val overlappingDispositions = rejectedSequenceNos.intersect(failedSequenceNos).isNotEmpty()
            // Sum of every disposition, compared against receivedCount. Example: received 4,
            // inserted 2, deduped 0, rejected 1, failed 1 gives 4, which is consistent.
            val impliedAcceptedCount = if (response.receivedCount != null) {
                (response.insertedCount ?: 0) + (response.dedupedCount ?: 0) + rejectedCount + failedCount
            } else {
                null
            }
            // When receivedCount is null the count check is skipped, and only the detail and
            // overlap checks apply.
            val inconsistentCounts = impliedAcceptedCount?.let { it != response.receivedCount } ?: false
            val ambiguous = missingRejectionDetail || missingFailureDetail || overlappingDispositions || inconsistentCounts

            // Rejected and failed sets are returned even when ambiguous, so they can still be
            // logged.
            return BulkUploadResolution(
                acceptedSequenceNos = if (ambiguous) emptySet() else acceptedSequenceNos,
                rejectedSequenceNos = rejectedSequenceNos,
                failedSequenceNos = failedSequenceNos,
                ambiguous = ambiguous,
            )
        }

        /**
         * Keeps rows from now minus 24 h through now plus 60 s. Example: a reading 30 s ahead is
         * kept, one 2 min ahead is dropped. Unparsable timestamps are dropped, and the result is
         * newest first.
         */
        private fun pruneRecentWindow(readings: List<D3QueuedReading>): List<D3QueuedReading> {
            val now = ServerTimeProvider.trustedCurrentTimeMillis()
            val minMs = now - RECENT_WINDOW_MS
            val maxMs = now + 60_000L
            return readings
                .filter { reading ->
                    val time = parseRecordedAt(reading.recordedAt)?.time ?: return@filter false
                    time in minMs..maxMs
                }
                .sortedByDescending { parseRecordedAt(it.recordedAt)?.time ?: Long.MIN_VALUE }
        }

        /**
         * Rows are visited newest first. The first row seen for an identity is kept unless a
         * later, older row scores strictly higher. Output follows each identity's first
         * appearance, so it is newest first.
         */
        private fun dedupeByIdentity(readings: List<D3QueuedReading>): List<D3QueuedReading> {
            val bestByIdentity = linkedMapOf<String, D3QueuedReading>()
            readings
                .sortedByDescending { parseRecordedAt(it.recordedAt)?.time ?: Long.MIN_VALUE }
                .forEach { reading ->
                    val identity = identityKey(reading)
                    val existing = bestByIdentity[identity]
                    if (existing == null || priorityScore(reading) > priorityScore(existing)) {
                        bestByIdentity[identity] = reading
                    }
                }
            return bestByIdentity.values.toList()
        }

        private fun identityKey(reading: D3QueuedReading): String {
            // Sequence identity includes sessionId, so equal device and sequence from different
            // sessions count as different readings. Device and session ids compare case-insensitively.
            return if (reading.sequenceNo >= 0) {
                "seq|${reading.deviceId.lowercase(Locale.ROOT)}|${reading.sessionId.lowercase(Locale.ROOT)}|${reading.sequenceNo}"
            } else {
                // Truncating to seconds makes rows in the same second with equal glucose collapse.
                // Every unparsable timestamp yields the same seconds value.
                val seconds = (parseRecordedAt(reading.recordedAt)?.time ?: Long.MIN_VALUE) / 1000L
                "ts|${reading.deviceId.lowercase(Locale.ROOT)}|$seconds|${reading.glucoseMgdl}"
            }
        }

        /**
         * Tries the millisecond format first, then the seconds-only form, both in UTC. Returns
         * null if neither parses.
         */
        private fun parseRecordedAt(value: String): Date? {
            val formats = listOf(
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
            ).onEach { it.timeZone = TimeZone.getTimeZone("UTC") }

            return formats.firstNotNullOfOrNull { fmt ->
                runCatching { fmt.parse(value) }.getOrNull()
            }
        }

        /**
         * When two rows share the same logical identity, the one with the higher score is kept.
         */
        private fun priorityScore(reading: D3QueuedReading): Int {
            // Any row with sequenceNo ≥ 0 scores at least 100, which is more than the 18 all other
            // traits can add. Example: seq, session, CRC valid and live gives 113; a history row
            // without seq or session but with a payload gives 5.
            var score = 0
            if (reading.sequenceNo >= 0) {
                score += 100
            }
            if (reading.sessionId.isNotBlank()) {
                score += 10
            }
            if (reading.rawPayload != null) {
                score += 5
            }
            if (reading.crcValid) {
                score += 2
            }
            if (!reading.isHistory) {
                score += 1
            }
            return score
        }

        /**
         * Unlike dedupeByIdentity, this sorts by the raw recordedAt string, leaves sessionId out
         * of the sequence key, and uses the raw timestamp text instead of parsed seconds.
         */
        internal fun dedupeRecentReadingsForTest(readings: List<D3QueuedReading>): List<D3QueuedReading> {
            val bestByIdentity = linkedMapOf<String, D3QueuedReading>()
            readings
                .sortedByDescending { it.recordedAt }
                .forEach { reading ->
                    val identity = if (reading.sequenceNo >= 0) {
                        "seq|${reading.deviceId.lowercase(Locale.ROOT)}|${reading.sequenceNo}"
                    } else {
                        "ts|${reading.deviceId.lowercase(Locale.ROOT)}|${reading.recordedAt}|${reading.glucoseMgdl}"
                    }
                    val existing = bestByIdentity[identity]
                    if (existing == null || priorityScore(reading) > priorityScore(existing)) {
                        bestByIdentity[identity] = reading
                    }
                }
            return bestByIdentity.values.toList()
        }

        /**
         * Readings pending upload for this device and session, in sequence order.
         */
        internal fun selectPendingForUpload(
            queue: List<D3QueuedReading>,
            deviceId: String,
            sessionId: String,
        ): List<D3QueuedReading> {
            // Ids match exactly, case included. sortedBy is stable, so equal sequence numbers keep
            // their queue order.
            return queue
                .filter { it.deviceId == deviceId && it.sessionId == sessionId }
                .sortedBy { it.sequenceNo }
        }

        /**
         * Raises the watermark to the highest accepted sequence, but only when no reading at or below
         * that sequence remains queued for this device and session.
         */
        internal fun computeUploadWatermark(
            currentWatermark: Int,
            remainingQueue: List<D3QueuedReading>,
            deviceId: String,
            sessionId: String,
            acceptedSequenceNos: Set<Int>,
        ): Int {
            // Example: current 10, accepted {11..20}. If seq 15 is still queued the watermark
            // stays 10; if only seq 25 remains it becomes 20. maxOf means it never goes down.
            if (acceptedSequenceNos.isEmpty()) return currentWatermark
            val batchMax = acceptedSequenceNos.maxOrNull() ?: return currentWatermark
            val anyLowerRemaining = remainingQueue.any {
                it.deviceId == deviceId &&
                    it.sessionId == sessionId &&
                    it.sequenceNo <= batchMax
            }
            if (anyLowerRemaining) return currentWatermark
            return maxOf(currentWatermark, batchMax)
        }

        private fun extractRejectedSequenceNos(
            rejected: List<RejectedBulkReading>?,
            attemptedSequenceNos: Set<Int>,
        ): Set<Int> {
            // A null list gives an empty set. Entries with a null sequenceNo, or one not
            // attempted, are dropped, and repeats collapse.
            return rejected
                .orEmpty()
                .mapNotNull { it.sequenceNo }
                .filter(attemptedSequenceNos::contains)
                .toSet()
        }

        private fun extractFailedSequenceNos(
            failed: List<FailedBulkReading>?,
            attemptedSequenceNos: Set<Int>,
        ): Set<Int> {
            // Same filtering as for rejected entries, applied to failed ones.
            return failed
                .orEmpty()
                .mapNotNull { it.sequenceNo }
                .filter(attemptedSequenceNos::contains)
                .toSet()
        }
    }

    /**
     * Logs nothing when the set is empty. The details come from the full response list, including
     * entries outside the attempted set.
     */
    private fun logBulkIssues(label: String, sequenceNos: Set<Int>, details: List<BulkIssue>) {
        if (sequenceNos.isEmpty()) return
        val detailMessage = details.joinToString { issue ->
            "seq=${issue.sequenceNo ?: -1} recordedAt=${issue.recordedAt ?: "?"} reason=${issue.reason ?: "unknown"}"
        }.ifBlank { "details unavailable" }
        Log.w("D3Sync", "Bulk upload $label ${sequenceNos.size} reading(s): $detailMessage")
    }

    /**
     * Unparsable timestamps pass through unchanged. Only times more than 60 s past trusted now are
     * rewritten to now; for example, a reading at now plus 5 min becomes now.
     */
    private fun sanitizeQueuedReadingTimestamp(reading: D3QueuedReading): D3QueuedReading {
        val parsedOriginal = parseRecordedAt(reading.recordedAt) ?: return reading
        val now = ServerTimeProvider.trustedCurrentTimeMillis()
        if (parsedOriginal.time <= now + 60_000L) return reading

        val corrected = isoDateTime(Date(now))

        Log.w(
            "D3Sync",
            "Clamped queued future reading seq=${reading.sequenceNo} original=${reading.recordedAt} corrected=$corrected"
        )
        return reading.copy(recordedAt = corrected)
    }

    /**
     * Both response types map into BulkIssue so logBulkIssues can format them the same way.
     */
    private fun RejectedBulkReading.toBulkIssue(): BulkIssue = BulkIssue(sequenceNo, recordedAt, reason)

    private fun FailedBulkReading.toBulkIssue(): BulkIssue = BulkIssue(sequenceNo, recordedAt, reason)
}

/*
 * Keeps a process-wide diagnostic log in an app-private file, with one JSON object per line. Each
 * entry's message and meta are sanitized before the entry is written. Every read, append and
 * delete goes through one lock. Each append may then compact the file by dropping its oldest
 * lines.
 */
package com.zenladex.ddot.logging

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class D3LogStore private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val file: File = File(appContext.filesDir, "d3-diagnostics/events.jsonl")
    private val gson = Gson()
    private val lock = ReentrantLock()

    fun append(entry: D3LogEntry) {
        // Sanitizing and serializing happen outside the lock, so the lock covers only the file
        // work.
        val sanitized =
            entry.copy(
                message = D3LogSanitizer.sanitizeMessage(entry.message),
                meta = D3LogSanitizer.sanitizeMetaMap(entry.meta),
            )
        val line = gson.toJson(sanitized) + "\n"
        // Directory creation, the append and compaction share one critical section, so a reader
        // holding the same lock never sees a partly rewritten file.
        lock.withLock {
            file.parentFile?.mkdirs()
            file.appendText(line, Charsets.UTF_8)
            compactIfNeeded()
        }
    }

    fun readAllLines(): List<String> =
        lock.withLock {
            // Before the first append or after clear, this returns an empty list; blank lines are
            // dropped.
            if (!file.exists()) return emptyList()
            file.readLines(Charsets.UTF_8).filter { it.isNotBlank() }
        }

    fun clear() {
        lock.withLock {
            if (file.exists()) file.delete()
        }
    }

    private fun compactIfNeeded() {
        if (!file.exists()) return
        // Compaction starts only once the file passes 512 KiB, and then trims toward 384 KiB.
        if (file.length() <= ROLL_THRESHOLD_BYTES) return
        val lines = file.readLines(Charsets.UTF_8).filter { it.isNotBlank() }
        if (lines.size <= MIN_KEEP_LINES) return
        val mutable = lines.toMutableList()
        // Each pass drops up to 100 of the oldest lines and rewrites the file, always keeping at
        // least 50. With 120 lines, one pass removes min(100, 70) = 70 lines and the loop stops at
        // 50.
        while (file.length() > TARGET_BYTES && mutable.size > MIN_KEEP_LINES) {
            repeat(minOf(100, mutable.size - MIN_KEEP_LINES)) {
                if (mutable.isNotEmpty()) mutable.removeAt(0)
            }
            file.writeText(mutable.joinToString(separator = "\n", postfix = "\n"))
        }
    }

    companion object {
        private const val ROLL_THRESHOLD_BYTES = 512L * 1024L
        private const val TARGET_BYTES = 384L * 1024L
        private const val MIN_KEEP_LINES = 50

        @Volatile
        private var instance: D3LogStore? = null

        fun get(context: Context): D3LogStore =
            instance ?: synchronized(this) {
                instance ?: D3LogStore(context.applicationContext).also { instance = it }
            }

        fun utcIsoNow(): String {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format.format(Date())
        }
    }
}

/*
 * Records each diagnostic message twice: it builds a timestamped entry and appends it to the
 * shared D3LogStore, then writes a formatted line to Logcat at the matching priority. There is one
 * instance per process, obtained through get, which binds it to the application context. The four
 * public level methods all pass through log, and only error accepts a throwable.
 */
package com.zenladex.ddot.logging

import android.content.Context
import android.util.Log

class D3DiagnosticLogger private constructor(
    context: Context
) {
    private val store: D3LogStore = D3LogStore.get(context)

    fun debug(category: String, message: String, meta: Map<String, String>? = null) {
        log(D3DiagLevel.DEBUG, category, message, meta)
    }
    fun info (category: String, message: String, meta: Map<String, String>? = null) {
        log(D3DiagLevel.INFO, category, message, meta)
    }
    fun warn (category: String, message: String, meta: Map<String, String>? = null) {
        log(D3DiagLevel.WARN, category, message, meta)
    }
    fun error(category: String, message: String, meta: Map<String, String>? = null, throwable: Throwable? = null) {
        log(D3DiagLevel.ERROR, category, message, meta, throwable)
    }

    private fun log(
        level: D3DiagLevel,
        category: String,
        message: String,
        meta: Map<String, String>?,
        throwable: Throwable? = null
    ) {
        val entry = D3LogEntry(
            tsIsoUtc = D3LogStore.utcIsoNow(),
            level = level.name,
            category = category,
            message = message,
            meta = meta
        )
        // A store failure is reported to Logcat and not rethrown, so the Logcat line below is
        // still written.
        runCatching { store.append(entry) }
            .onFailure { t -> Log.w(LOG_TAG, "D3LogStore append failed", t) }

        // Example: category "sync", message "done" and meta {n=2} give "[sync] done {n=2}". The
        // throwable's message appears only in Logcat, not in the stored entry.
        val line = buildString {
            append('[').append(category).append("] ").append(message)
            if (!meta.isNullOrEmpty()) append(' ').append(meta)
            if (throwable != null) append(" — ").append(throwable.message)
        }
        when (level) {
            D3DiagLevel.DEBUG -> Log.d(LOG_TAG, line, throwable)
            D3DiagLevel.INFO  -> Log.i(LOG_TAG, line, throwable)
            D3DiagLevel.WARN  -> Log.w(LOG_TAG, line, throwable)
            D3DiagLevel.ERROR -> Log.e(LOG_TAG, line, throwable)
        }
    }

    companion object {
        private const val LOG_TAG = "D3Diag"

        @Volatile private var instance: D3DiagnosticLogger? = null

        fun get(context: Context): D3DiagnosticLogger {
            val appCtx = context.applicationContext
            // Double-checked locking: once the instance exists, the volatile read skips the lock.
            return instance ?: synchronized(this) {
                instance ?: D3DiagnosticLogger(appCtx).also { instance = it }
            }
        }
    }
}

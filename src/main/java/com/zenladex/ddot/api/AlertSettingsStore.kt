/*
 * Caches alert settings as Gson JSON in a private SharedPreferences file, along with the time of
 * the last save. One instance is shared per process. Readers never get an error: missing or
 * unreadable data yields a default AlertSettingsDto.
 */
package com.zenladex.ddot.api

import android.content.Context
import android.content.SharedPreferences
import com.zenladex.ddot.api.models.AlertSettingsDto
import com.google.gson.Gson

/**
 * Local-first cache for alert settings.
 */
class AlertSettingsStore private constructor(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val gson = Gson()

    /** Last saved settings; defaults if none were saved or they cannot be parsed. */
    fun load(): AlertSettingsDto {
        // A missing key becomes an empty string, so one blank check covers both a missing value
        // and a blank one.
        val json = prefs.getString(KEY_SETTINGS_JSON, null).orEmpty()
        if (json.isBlank()) return AlertSettingsDto()
        // Malformed JSON is caught here instead of being thrown to callers.
        return runCatching { gson.fromJson(json, AlertSettingsDto::class.java) }
            .getOrElse { AlertSettingsDto() }
    }

    fun save(settings: AlertSettingsDto) {
        // Both keys go into one edit. apply updates the in-memory values at once and writes to
        // disk in the background.
        prefs.edit()
            .putString(KEY_SETTINGS_JSON, gson.toJson(settings))
            .putLong(KEY_LAST_SYNC_MS, System.currentTimeMillis())
            .apply()
    }

    /**
     * Zero means nothing has been saved yet.
     */
    fun lastSyncMs(): Long = prefs.getLong(KEY_LAST_SYNC_MS, 0L)

    companion object {
        private const val PREFS_NAME = "alert_settings_store"
        private const val KEY_SETTINGS_JSON = "settings_json"
        private const val KEY_LAST_SYNC_MS = "last_sync_ms"

        @Volatile
        private var instance: AlertSettingsStore? = null

        fun get(context: Context): AlertSettingsStore {
            return instance ?: synchronized(this) {
                instance ?: AlertSettingsStore(context).also { instance = it }
            }
        }
    }
}
